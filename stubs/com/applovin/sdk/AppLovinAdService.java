// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Answers ad loads for a zone, later on the main looper. A zone id starting with "nofill" gets
 * failedToReceiveAd(NO_FILL); any other zone gets adReceived with a new ad for that zone.
 */
public final class AppLovinAdService {

    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId != null && zoneId.startsWith("nofill")) {
                listener.failedToReceiveAd(AppLovinErrorCodes.NO_FILL);
            } else {
                listener.adReceived(new AppLovinAd(zoneId));
            }
        });
    }
}
