// Stand-in for the com.inmobi.ads SDK: the events an InMobiInterstitial reports; every method is a no-op to override.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

public abstract class InterstitialAdEventListener {
    /** The load succeeded; isReady() is now true (posted on the main looper after load). */
    public void onAdLoadSucceeded(InMobiInterstitial ad) {
    }

    /** The load failed (posted; a negative placement id is "no fill"). */
    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
    }

    /** show() of a ready ad: first event. */
    public void onAdDisplayed(InMobiInterstitial ad) {
    }

    /** show() of an ad that is not ready. */
    public void onAdDisplayFailed(InMobiInterstitial ad) {
    }

    /** show() of a ready ad: after onAdDisplayed. */
    public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> params) {
    }

    /** show() of a ready ad: after onAdClicked. */
    public void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> rewards) {
    }

    /** show() of a ready ad: last event. */
    public void onAdDismissed(InMobiInterstitial ad) {
    }
}
