// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {

    public static volatile boolean hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        // Ignores the context; keeps the flag statically.
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }
}
