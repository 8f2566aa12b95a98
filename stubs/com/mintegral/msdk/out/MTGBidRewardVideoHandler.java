// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.out;

import android.content.Context;

/**
 * Rewarded video loaded from a bid token for one unit id. It behaves as MTGRewardVideoHandler,
 * except that an empty bid token also answers onVideoLoadFail.
 */
public class MTGBidRewardVideoHandler extends MTGRewardVideoHandler {

    /** placementId may be null. */
    public MTGBidRewardVideoHandler(Context context, String placementId, String unitId) {
        super(context, placementId, unitId);
    }

    public void loadFromBid(String bidToken) {
        startLoad(true, bidToken);
    }

    public boolean isBidReady() {
        return ready();
    }

    public void showFromBid() {
        startShow();
    }
}
