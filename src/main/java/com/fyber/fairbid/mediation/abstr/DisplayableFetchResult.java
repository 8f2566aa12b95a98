/*
 * Pairs a fetch outcome with the loaded ad, so the adapter can store the ad in its state machine
 * when the fetch succeeds.
 */
package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;

/**
 * A network fetch result that carries the loaded ad on success.
 */
public class DisplayableFetchResult extends FetchResult {

    private final CachedAd cachedAd;

    public DisplayableFetchResult(CachedAd cachedAd) {
        this.cachedAd = cachedAd;
    }

    /**
     * A failed result never holds an ad, so getCachedAd returns null for it.
     */
    public DisplayableFetchResult(FetchFailure fetchFailure) {
        super(fetchFailure);
        this.cachedAd = null;
    }

    public CachedAd getCachedAd() {
        return cachedAd;
    }
}
