// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

import android.content.Context;

/**
 * Rewarded video for one placement. A load (plain or from a bid markup) is answered later on the
 * main looper; a show of a loaded ad reports impression, click, completed and closed, each posted
 * in that order.
 */
public class RewardedVideoAd extends FullScreenAd<RewardedVideoAdListener> {

    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoAdLoadConfig config) {
        load(config);
    }

    @Override
    void showEvents() {
        report(l -> l.onLoggingImpression(this));
        report(l -> l.onAdClicked(this));
        // Completion is reported right after show, while the real SDK reports it only when the
        // video has actually finished playing.
        report(RewardedVideoAdListener::onRewardedVideoCompleted);
        report(RewardedVideoAdListener::onRewardedVideoClosed);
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

    public static final class RewardedVideoAdLoadConfig extends LoadConfig<RewardedVideoAdListener> {

        RewardedVideoAdLoadConfig(RewardedVideoAdListener listener, String bid) {
            super(listener, bid);
        }
    }
}
