// Stand-in for the IronSource SDK: only the members the adapter calls, answering loads and shows locally.
package com.ironsource.sdk.utils;

public final class SDKUtils {
    private SDKUtils() {
    }

    /** Version of this stand-in; the adapter needs 6.7.9 or later for consent. */
    public static String getSDKVersion() {
        // A fixed string, whereas the real SDK reports the version actually bundled.
        return "7.1.0";
    }
}
