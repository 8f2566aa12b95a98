// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;

import com.mintegral.msdk.out.BaseVideoHandler;

/**
 * Interstitial video for one unit id. A load is answered later on the main looper: a unit id
 * starting with "nofill" answers onVideoLoadFail, anything else becomes ready. A show of a ready
 * ad reports onAdShow, onVideoAdClicked and onAdClose, each posted in that order; a show of an ad
 * that is not ready reports onShowFail.
 */
public class MTGInterstitialVideoHandler extends BaseVideoHandler<InterstitialVideoListener> {

    /** placementId may be null. */
    public MTGInterstitialVideoHandler(Context context, String placementId, String unitId) {
        // The context and placementId are dropped, unlike the real handler, which uses them for
        // its requests.
        super(unitId);
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        setListener(listener);
    }

    public void load() {
        startLoad(false, null);
    }

    public boolean isReady() {
        return ready();
    }

    public void show() {
        startShow();
    }

    @Override
    protected void onLoadSuccess(InterstitialVideoListener l) {
        l.onVideoLoadSuccess(unitId);
    }

    @Override
    protected void onLoadFail(InterstitialVideoListener l, String error) {
        l.onVideoLoadFail(error);
    }

    @Override
    protected void onShowFail(InterstitialVideoListener l, String error) {
        l.onShowFail(error);
    }

    @Override
    protected void onShow(InterstitialVideoListener l) {
        l.onAdShow();
    }

    @Override
    protected void onClick(InterstitialVideoListener l) {
        l.onVideoAdClicked(unitId);
    }

    @Override
    protected void onClose(InterstitialVideoListener l) {
        // Always reports a complete view, whereas the real SDK reports whether the viewer watched
        // to the end.
        l.onAdClose(true);
    }
}
