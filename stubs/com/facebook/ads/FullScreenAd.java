// Stand-in for the Audience Network SDK: the load and show logic shared by the stand-in full-screen ads.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Full-screen ad for one placement whose callbacks go to a listener of type L. A load (plain or
 * from a bid markup) is answered later on the main looper; a show of a loaded ad posts the events
 * of showEvents(), each separately and in that order.
 */
abstract class FullScreenAd<L extends AdListener> implements Ad {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private volatile L listener;
    private volatile boolean loaded;

    FullScreenAd(String placementId) {
        this.placementId = placementId;
    }

    void load(LoadConfig<L> config) {
        listener = config.listener;
        loaded = false;
        main.post(() -> {
            // The load is decided locally, and the bid markup is only checked for being empty,
            // never parsed as the real SDK does.
            AdError error = AdError.checkLoad(placementId, config.bid);
            loaded = error == null;
            L l = listener;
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
        // Every show reports a click with no user tap, unlike the real full-screen ads, which
        // report one only on a tap.
        showEvents();
        return true;
    }

    /** Reports the events of a show, each through report(). */
    abstract void showEvents();

    /** Drops the listener, the loaded state and any callback not yet delivered. */
    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
        loaded = false;
    }

    void report(Consumer<L> callback) {
        main.post(() -> {
            L l = listener;
            if (l != null) {
                callback.accept(l);
            }
        });
    }

    /** What a load needs: the listener and the bid markup (null for a plain load). */
    static class LoadConfig<L> {

        final L listener;
        final String bid;

        LoadConfig(L listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }
}
