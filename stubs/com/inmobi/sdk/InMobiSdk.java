// Stand-in for the com.inmobi.sdk SDK: init and GDPR consent, answered locally. init answers its listener
// later on the main looper: null when given a Context and a non-empty account id, an Error otherwise.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

public final class InMobiSdk {
    private static volatile Context appContext;
    private static volatile String accountId;
    public static volatile JSONObject gdprConsent;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        Error error = null;
        if (context == null || TextUtils.isEmpty(accountId)) {
            error = new Error("A Context and a non-empty account id are required");
        } else {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            InMobiSdk.accountId = accountId;
            if (consent != null) {
                gdprConsent = consent;
            }
        }
        Error result = error;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(result));
        }
    }

    public static String getVersion() {
        // This is a fixed string, while the real getVersion returns the version of the SDK built
        // into the app.
        return "9.2.1";
    }

    public static void updateGDPRConsent(JSONObject consent) {
        gdprConsent = consent;
    }
}
