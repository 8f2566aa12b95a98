// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.mtgbid.out;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Supplies the buyer uid sent with programmatic requests. */
public final class BidManager {

    private BidManager() {
    }

    /** Encodes the app package and an install id kept in the app's preferences (created once). */
    public static synchronized String getBuyerUid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mtg_bid", Context.MODE_PRIVATE);
        String installId = prefs.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("installId", installId).commit();
        }
        String raw = context.getPackageName() + ":" + installId;
        return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
