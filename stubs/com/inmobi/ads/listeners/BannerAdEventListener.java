// Stand-in for the com.inmobi.ads SDK: the events an InMobiBanner reports; every method is a no-op to override.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.util.Map;

public abstract class BannerAdEventListener {
    /** The load succeeded (posted on the main looper after load). */
    public void onAdLoadSucceeded(InMobiBanner ad) {
    }

    /** The load failed (posted; a negative placement id is "no fill"). */
    public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {
    }

    /** A loaded banner was attached to a window (posted). */
    public void onAdDisplayed(InMobiBanner ad) {
    }

    /** The shown banner was clicked (posted right after onAdDisplayed). */
    public void onAdClicked(InMobiBanner ad, Map<Object, Object> params) {
    }

    /** A displayed banner was detached from its window. */
    public void onAdDismissed(InMobiBanner ad) {
    }
}
