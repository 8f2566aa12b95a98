// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.function.Consumer;

/**
 * Banner view. A load is answered later on the main looper; once loaded, every time the view is
 * attached to a window it reports an impression and then a click.
 */
public class AdView extends View implements Ad {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private volatile AdListener listener;
    private volatile boolean loaded;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight(Math.round(adSize.heightDp * context.getResources().getDisplayMetrics().density));
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        listener = config.listener;
        loaded = false;
        // The load is answered locally from the placement id alone, unlike the real AdView, which
        // requests an ad over the network.
        main.post(() -> {
            AdError error = AdError.checkLoad(placementId, null);
            loaded = error == null;
            AdListener l = listener;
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

    /** Drops the listener, the loaded state and any callback not yet delivered. */
    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach reports an impression and a click with no user tap, unlike Audience
        // Network, which reports a click only when the user taps the banner.
        if (loaded && listener != null) {
            report(l -> l.onLoggingImpression(this));
            report(l -> l.onAdClicked(this));
        }
    }

    private void report(Consumer<AdListener> callback) {
        main.post(() -> {
            AdListener l = listener;
            if (l != null) {
                callback.accept(l);
            }
        });
    }

    public static final class AdViewLoadConfigBuilder {

        private AdListener listener;

        AdViewLoadConfigBuilder() {
        }

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }

    public static final class AdViewLoadConfig {

        final AdListener listener;

        AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }
}
