// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Full-screen interstitial for one placement. A load (plain or from a bid markup) is answered
 * later on the main looper; a show of a loaded ad reports displayed, impression, click and
 * dismissed, each posted in that order.
 */
public class InterstitialAd implements Ad {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private volatile InterstitialAdListener listener;
    private volatile boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialAdLoadConfig config) {
        listener = config.listener;
        loaded = false;
        main.post(() -> {
            AdError error = AdError.checkLoad(placementId, config.bid);
            loaded = error == null;
            InterstitialAdListener l = listener;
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
        report(l -> l.onInterstitialDisplayed(this));
        report(l -> l.onLoggingImpression(this));
        report(l -> l.onAdClicked(this));
        report(l -> l.onInterstitialDismissed(this));
        return true;
    }

    /** Drops the listener, the loaded state and any callback not yet delivered. */
    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }

    private void report(Consumer<InterstitialAdListener> callback) {
        main.post(() -> {
            InterstitialAdListener l = listener;
            if (l != null) {
                callback.accept(l);
            }
        });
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

    public static final class InterstitialAdLoadConfig {

        final InterstitialAdListener listener;
        final String bid;

        InterstitialAdLoadConfig(InterstitialAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
