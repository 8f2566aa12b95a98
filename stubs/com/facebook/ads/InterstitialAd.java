// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

import android.content.Context;

/**
 * Full-screen interstitial for one placement. A load (plain or from a bid markup) is answered
 * later on the main looper; a show of a loaded ad reports displayed, impression, click and
 * dismissed, each posted in that order.
 */
public class InterstitialAd extends FullScreenAd<InterstitialAdListener> {

    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialAdLoadConfig config) {
        load(config);
    }

    @Override
    void showEvents() {
        report(l -> l.onInterstitialDisplayed(this));
        report(l -> l.onLoggingImpression(this));
        // The click and the dismissal come without any user action, while the real interstitial
        // reports them only when the user taps or closes it.
        report(l -> l.onAdClicked(this));
        report(l -> l.onInterstitialDismissed(this));
    }

    public static final class InterstitialAdLoadConfigBuilder {

        private InterstitialAdListener listener;
        private String bid;

        InterstitialAdLoadConfigBuilder() {
        }

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted; the stand-in has no media to pre-cache. */
        public InterstitialAdLoadConfigBuilder withCacheFlags(CacheFlag cacheFlag) {
            return this;
        }

        /** Loads from this bid markup instead of requesting the placement. */
        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialAdLoadConfig build() {
            return new InterstitialAdLoadConfig(listener, bid);
        }
    }

    public static final class InterstitialAdLoadConfig extends LoadConfig<InterstitialAdListener> {

        InterstitialAdLoadConfig(InterstitialAdListener listener, String bid) {
            super(listener, bid);
        }
    }
}
