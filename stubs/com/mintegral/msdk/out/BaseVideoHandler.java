// Stand-in for the Mintegral SDK: the load and show logic shared by the stand-in video handlers.
package com.mintegral.msdk.out;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Video ad for one unit id whose callbacks go to a listener of type L. A load is answered later on the main looper:
 * a unit id starting with "nofill" (or, for a bid load, an empty bid token) answers a load
 * failure, anything else becomes ready. A show of a ready ad reports shown, clicked and closed,
 * each posted in that order; a show of an ad that is not ready reports a show failure.
 */
public abstract class BaseVideoHandler<L> {

    private final Handler main = new Handler(Looper.getMainLooper());
    protected final String unitId;
    private volatile L listener;
    private volatile boolean ready;

    protected BaseVideoHandler(String unitId) {
        this.unitId = unitId;
    }

    /** 1 = muted, 2 = with sound; accepted, the stand-in plays no sound. */
    public void playVideoMute(int muteMode) {
    }

    protected void setListener(L listener) {
        this.listener = listener;
    }

    /** A plain load when fromBid is false; otherwise a load from bidToken. */
    protected void startLoad(boolean fromBid, String bidToken) {
        ready = false;
        main.post(() -> {
            String error = unitId == null || unitId.startsWith("nofill") ? "No fill for unit " + unitId
                    : fromBid && (bidToken == null || bidToken.isEmpty()) ? "Empty bid token" : null;
            ready = error == null;
            L l = listener;
            if (l == null) {
                return;
            }
            if (error != null) {
                onLoadFail(l, error);
            } else {
                onLoadSuccess(l);
            }
        });
    }

    protected boolean ready() {
        return ready;
    }

    protected void startShow() {
        if (!ready) {
            report(l -> onShowFail(l, "No ad ready for unit " + unitId));
            return;
        }
        ready = false;
        report(this::onShow);
        // Every show posts a click, whereas the real SDK reports a click only when the user taps
        // the ad.
        report(this::onClick);
        report(this::onClose);
    }

    private void report(Consumer<L> callback) {
        main.post(() -> {
            L l = listener;
            if (l != null) {
                callback.accept(l);
            }
        });
    }

    protected abstract void onLoadSuccess(L l);

    protected abstract void onLoadFail(L l, String error);

    protected abstract void onShowFail(L l, String error);

    protected abstract void onShow(L l);

    protected abstract void onClick(L l);

    protected abstract void onClose(L l);
}
