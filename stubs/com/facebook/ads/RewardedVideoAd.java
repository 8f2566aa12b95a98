// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Rewarded video for one placement. A load (plain or from a bid markup) is answered later on the
 * main looper; a show of a loaded ad reports impression, click, completed and closed, each posted
 * in that order.
 */
public class RewardedVideoAd implements Ad {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private volatile RewardedVideoAdListener listener;
    private volatile boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoAdLoadConfig config) {
        listener = config.listener;
        loaded = false;
        main.post(() -> {
            AdError error = AdError.checkLoad(placementId, config.bid);
            loaded = error == null;
            RewardedVideoAdListener l = listener;
            if (l == null) {
                return;
            }
            if (error != null) {
                l.onError(this, error);
            } else {
                l.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Returns false, reporting nothing, when no ad is loaded. */
    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        report(l -> l.onLoggingImpression(this));
        report(l -> l.onAdClicked(this));
        report(RewardedVideoAdListener::onRewardedVideoCompleted);
        report(RewardedVideoAdListener::onRewardedVideoClosed);
        return true;
    }

    /** Drops the listener, the loaded state and any callback not yet delivered. */
    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }

    private void report(Consumer<RewardedVideoAdListener> callback) {
        main.post(() -> {
            RewardedVideoAdListener l = listener;
            if (l != null) {
                callback.accept(l);
            }
        });
    }

    public static final class RewardedVideoAdLoadConfigBuilder {

        private RewardedVideoAdListener listener;
        private String bid;

        RewardedVideoAdLoadConfigBuilder() {
        }

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted; the stand-in has no media cache that could fail. */
        public RewardedVideoAdLoadConfigBuilder withFailOnCacheFailureEnabled(boolean enabled) {
            return this;
        }

        /** Loads from this bid markup instead of requesting the placement. */
        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedVideoAdLoadConfig build() {
            return new RewardedVideoAdLoadConfig(listener, bid);
        }
    }

    public static final class RewardedVideoAdLoadConfig {

        final RewardedVideoAdListener listener;
        final String bid;

        RewardedVideoAdLoadConfig(RewardedVideoAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
