// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

/** Creates the presenter that shows an interstitial loaded through the ad service. */
public final class AppLovinInterstitialAd {

    private AppLovinInterstitialAd() {
    }

    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        // Ignores both arguments.
        return new AppLovinInterstitialAdDialog();
    }
}
