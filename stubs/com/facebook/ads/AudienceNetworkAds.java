// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** SDK start-up: makes sure the device id hash exists in the "FBAdPrefs" preferences. */
public final class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        // This only creates the stored hash, whereas the real initialize starts the SDK itself.
        deviceIdHash(context);
    }

    /** The device id hash kept in "FBAdPrefs"/"deviceIdHash", created on first use. */
    static synchronized String deviceIdHash(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE);
        String hash = prefs.getString("deviceIdHash", null);
        if (hash == null) {
            hash = UUID.randomUUID().toString();
            prefs.edit().putString("deviceIdHash", hash).commit();
        }
        return hash;
    }
}
