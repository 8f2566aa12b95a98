// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Interstitial video loaded from a bid token for one unit id. A load is answered later on the main
 * looper: a unit id starting with "nofill" (or an empty bid token) answers onVideoLoadFail,
 * anything else becomes ready. A show of a ready ad reports onAdShow, onVideoAdClicked and
 * onAdClose, each posted in that order; a show of an ad that is not ready reports onShowFail.
 */
public class MTGBidInterstitialVideoHandler {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String unitId;
    private volatile InterstitialVideoListener listener;
    private volatile boolean ready;

    /** placementId may be null. */
    public MTGBidInterstitialVideoHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
    }

    /** 1 = muted, 2 = with sound; accepted, the stand-in plays no sound. */
    public void playVideoMute(int muteMode) {
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String bidToken) {
        ready = false;
        main.post(() -> {
            String error = unitId == null || unitId.startsWith("nofill") ? "No fill for unit " + unitId
                    : bidToken == null || bidToken.isEmpty() ? "Empty bid token" : null;
            ready = error == null;
            InterstitialVideoListener l = listener;
            if (l == null) {
                return;
            }
            if (error != null) {
                l.onVideoLoadFail(error);
            } else {
                l.onVideoLoadSuccess(unitId);
            }
        });
    }

    public boolean isBidReady() {
        return ready;
    }

    public void showFromBid() {
        if (!ready) {
            report(l -> l.onShowFail("No ad ready for unit " + unitId));
            return;
        }
        ready = false;
        report(InterstitialVideoListener::onAdShow);
        report(l -> l.onVideoAdClicked(unitId));
        report(l -> l.onAdClose(true));
    }

    private void report(Consumer<InterstitialVideoListener> callback) {
        main.post(() -> {
            InterstitialVideoListener l = listener;
            if (l != null) {
                callback.accept(l);
            }
        });
    }
}
