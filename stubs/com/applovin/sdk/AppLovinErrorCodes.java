// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.sdk;

/** Codes passed to AppLovinAdLoadListener.failedToReceiveAd. */
public final class AppLovinErrorCodes {

    /** No ad is available for the zone. */
    public static final int NO_FILL = 204;

    private AppLovinErrorCodes() {
    }
}
