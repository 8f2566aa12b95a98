// Stand-in for the com.vungle.warren SDK: the callback Vungle.playAd and Banners.getBanner report to.
package com.vungle.warren;

public interface PlayAdCallback {
    /** The ad started showing. */
    void onAdStart(String placementId);

    /** The ad ended; {@code completed} means watched to the end, {@code isCTAClicked} that it was clicked. */
    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    /** The ad could not be shown, e.g. because the placement was not loaded. */
    void onError(String placementId, Throwable cause);
}
