/*
 * Loads an InMobi interstitial for one ad id. It keeps one InMobiInterstitial per id in the
 * adapter's shared interstitials map and reuses it on later loads. On each run it reapplies the
 * adapter's current extras and the given listener before calling load.
 */
package app.network.adapters;

import android.content.Context;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

public final class InterstitialLoader implements Runnable {
    public final InMobiAdapter adapter;
    public final long adId;
    public final InMobiAdapter.InterstitialEventListener listener;

    public InterstitialLoader(InMobiAdapter adapter, long adId, InMobiAdapter.InterstitialEventListener listener) {
        this.adapter = adapter;
        this.adId = adId;
        this.listener = listener;
    }

    @Override
    public final void run() {
        Map<Long, InMobiInterstitial> interstitials = adapter.interstitials;
        InMobiInterstitial interstitial = interstitials.get(adId);
        // The first load for an id creates the interstitial with the application context and
        // caches it; later runs take the cached instance instead.
        if (interstitial == null) {
            ContextReference contextReference = adapter.getContextReference();
            Context context = contextReference.getApp();
            interstitial = new InMobiInterstitial(context, adId, listener);
            interstitials.put(adId, interstitial);
        }
        interstitial.setExtras(adapter.extras);
        // The listener is set on every run, so a reused interstitial reports to the listener of
        // the latest load rather than the one it was built with.
        interstitial.setListener(listener);

        Logger.debug("InMobi: loading ad");
        interstitial.load();
    }
}
