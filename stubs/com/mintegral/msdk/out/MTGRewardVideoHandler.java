// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Rewarded video for one unit id. A load is answered later on the main looper: a unit id starting
 * with "nofill" answers onVideoLoadFail, anything else becomes ready. A show of a ready ad reports
 * onAdShow, onVideoAdClicked and onAdClose, each posted in that order; a show of an ad that is not
 * ready reports onShowFail.
 */
public class MTGRewardVideoHandler {

    /** The reward granted for a completed view. */
    private static final String REWARD_NAME = "reward";
    private static final float REWARD_AMOUNT = 1f;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String unitId;
    private volatile RewardVideoListener listener;
    private volatile boolean ready;

    /** placementId may be null. */
    public MTGRewardVideoHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
    }

    /** 1 = muted, 2 = with sound; accepted, the stand-in plays no sound. */
    public void playVideoMute(int muteMode) {
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        ready = false;
        main.post(() -> {
            String error = unitId == null || unitId.startsWith("nofill") ? "No fill for unit " + unitId : null;
            ready = error == null;
            RewardVideoListener l = listener;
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

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            report(l -> l.onShowFail("No ad ready for unit " + unitId));
            return;
        }
        ready = false;
        report(RewardVideoListener::onAdShow);
        report(l -> l.onVideoAdClicked(unitId));
        report(l -> l.onAdClose(true, REWARD_NAME, REWARD_AMOUNT));
    }

    private void report(Consumer<RewardVideoListener> callback) {
        main.post(() -> {
            RewardVideoListener l = listener;
            if (l != null) {
                callback.accept(l);
            }
        });
    }
}
