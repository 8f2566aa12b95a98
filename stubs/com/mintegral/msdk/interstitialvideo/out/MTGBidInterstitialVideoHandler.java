// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.interstitialvideo.out;

import android.content.Context;

/**
 * Interstitial video loaded from a bid token for one unit id. It behaves as
 * MTGInterstitialVideoHandler, except that an empty bid token also answers onVideoLoadFail.
 */
public class MTGBidInterstitialVideoHandler extends MTGInterstitialVideoHandler {

    /** placementId may be null. */
    public MTGBidInterstitialVideoHandler(Context context, String placementId, String unitId) {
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
