// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Builds the bidder token sent with programmatic requests. */
public final class BidderTokenProvider {

    private BidderTokenProvider() {
    }

    /** Encodes the device id hash, the app package and the current time. */
    public static String getBidderToken(Context context) {
        // The real SDK returns an opaque token, while this one is only Base64 of the joined
        // fields.
        String raw = AudienceNetworkAds.deviceIdHash(context) + ":" + context.getPackageName() + ":"
                + System.currentTimeMillis();
        return Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
