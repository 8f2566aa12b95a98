// Stand-in for the Tapjoy SDK: only the members the adapter calls, answering connects, loads and shows locally.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.UUID;

/** Static entry point: connect once, then get placements by name. */
public final class Tapjoy {
    private static final TJPrivacyPolicy privacyPolicy = new TJPrivacyPolicy();
    private static volatile boolean connected;
    private static volatile String userToken;

    private Tapjoy() {
    }

    /** Version of this stand-in; the adapter needs 12.6.0 or later for consent. */
    public static String getVersion() {
        // A fixed string, whereas the real SDK reports the version actually bundled.
        return "12.7.0";
    }

    /** Accepted; the stand-in has no log output of its own. */
    public static void setDebugEnabled(boolean enabled) {
    }

    /**
     * Answers later on the main looper: onConnectFailure for an empty sdk key, otherwise marks
     * the SDK connected (with a fresh user token) and calls onConnectSuccess.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                               TJConnectListener listener) {
        // The context and flags are ignored here, whereas the real SDK uses them to configure the
        // connection.
        post(() -> {
            if (TextUtils.isEmpty(sdkKey)) {
                if (listener != null) {
                    listener.onConnectFailure();
                }
                return;
            }
            if (!connected) {
                userToken = UUID.randomUUID().toString();
                connected = true;
            }
            if (listener != null) {
                listener.onConnectSuccess();
            }
        });
    }

    public static boolean isConnected() {
        return connected;
    }

    /** The token made on connect, or null before a successful connect. */
    public static String getUserToken() {
        return userToken;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static TJPrivacyPolicy getPrivacyPolicy() {
        return privacyPolicy;
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
