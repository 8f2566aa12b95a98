/*
 * Defines a loaded ad as the adapter keeps it between fetch and show.
 */
package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * One loaded ad: whether it can still be shown, and its show, whose AdDisplay reports the outcome.
 */
public interface CachedAd {
    AdDisplay show(MediationRequest mediationRequest);

    boolean isAvailable();
}
