/*
 * Interstitial callbacks keyed by placement id. They cover availability changes, request start,
 * show, click, hide and show failures; onShow and onShowFailure carry impression data.
 */
package com.fyber.fairbid.ads.interstitial;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * The publisher's interstitial callbacks, by placement id.
 */
public interface InterstitialListener {
    void onShow(String placementId, ImpressionData impressionData);

    void onClick(String placementId);

    void onHide(String placementId);

    void onShowFailure(String placementId, ImpressionData impressionData);

    void onAvailable(String placementId);

    void onUnavailable(String placementId);

    void onRequestStart(String placementId);
}
