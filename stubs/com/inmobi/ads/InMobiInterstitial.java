// Stand-in for the com.inmobi.ads SDK: an interstitial that loads and shows locally. Placement ids are longs,
// so a negative placement id stands for "no fill" (there is no string id to start with "nofill"). Callbacks
// are posted on the main looper: a load answers onAdLoadSucceeded (isReady() becomes true) or onAdLoadFailed;
// show() of a ready ad reports onAdDisplayed, onAdClicked, onRewardsUnlocked, onAdDismissed, and show() of
// an ad that is not ready reports onAdDisplayFailed.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private final long placementId;
    private Map<String, String> extras = new HashMap<>();
    private InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        // The extras are kept but never read by load, unlike the real SDK, which sends them with
        // the ad request.
        this.extras = extras == null ? new HashMap<>() : new HashMap<>(extras);
    }

    public void setListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        InterstitialAdEventListener l = listener;
        post(() -> {
            if (placementId < 0) {
                if (l != null) {
                    l.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill for placement " + placementId));
                }
                return;
            }
            ready = true;
            if (l != null) {
                l.onAdLoadSucceeded(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        InterstitialAdEventListener l = listener;
        if (!ready) {
            if (l != null) {
                post(() -> l.onAdDisplayFailed(this));
            }
            return;
        }
        ready = false;
        if (l != null) {
            post(() -> l.onAdDisplayed(this));
            post(() -> l.onAdClicked(this, new HashMap<>()));
            // This is reported for every shown ad, along with the click, while the real SDK
            // reports clicks only on a tap and rewards only for rewarded placements.
            post(() -> l.onRewardsUnlocked(this, new HashMap<>()));
            post(() -> l.onAdDismissed(this));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
