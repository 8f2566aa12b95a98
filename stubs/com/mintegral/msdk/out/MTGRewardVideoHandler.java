// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.out;

import android.content.Context;

/**
 * Rewarded video for one unit id. A load is answered later on the main looper: a unit id starting
 * with "nofill" answers onVideoLoadFail, anything else becomes ready. A show of a ready ad reports
 * onAdShow, onVideoAdClicked and onAdClose, each posted in that order; a show of an ad that is not
 * ready reports onShowFail.
 */
public class MTGRewardVideoHandler extends BaseVideoHandler<RewardVideoListener> {

    /** The reward granted for a completed view. */
    private static final String REWARD_NAME = "reward";
    private static final float REWARD_AMOUNT = 1f;

    /** placementId may be null. */
    public MTGRewardVideoHandler(Context context, String placementId, String unitId) {
        // The context and placementId are dropped, unlike the real handler, which uses them for
        // its requests.
        super(unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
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
    protected void onLoadSuccess(RewardVideoListener l) {
        l.onVideoLoadSuccess(unitId);
    }

    @Override
    protected void onLoadFail(RewardVideoListener l, String error) {
        l.onVideoLoadFail(error);
    }

    @Override
    protected void onShowFail(RewardVideoListener l, String error) {
        l.onShowFail(error);
    }

    @Override
    protected void onShow(RewardVideoListener l) {
        l.onAdShow();
    }

    @Override
    protected void onClick(RewardVideoListener l) {
        l.onVideoAdClicked(unitId);
    }

    @Override
    protected void onClose(RewardVideoListener l) {
        // Every close reports a complete view with the fixed reward, whatever was actually
        // watched.
        l.onAdClose(true, REWARD_NAME, REWARD_AMOUNT);
    }
}
