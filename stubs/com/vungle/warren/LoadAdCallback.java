// Stand-in for the com.vungle.warren SDK: the callback Vungle.loadAd and Banners.loadBanner answer.
package com.vungle.warren;

public interface LoadAdCallback {
    /** The placement is loaded and can be played (or fetched as a banner). */
    void onAdLoad(String placementId);

    /** The load failed; for a placement id starting with "nofill" the cause says "No fill". */
    void onError(String placementId, Throwable cause);
}
