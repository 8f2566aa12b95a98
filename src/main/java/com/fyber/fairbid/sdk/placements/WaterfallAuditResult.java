/*
 * Built after a waterfall finishes; the constructor picks the first network result flagged as
 * winner. The mediate parser caches these results by ad type and placement id, and drops them when
 * the winner's fetch state machine is gone. winner and auctionResponse are volatile and writable
 * after construction, so other threads see replacements.
 */
package com.fyber.fairbid.sdk.placements;

import app.auction.AuctionResponse;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.List;

/**
 * The outcome of one request's waterfall, and of the auction that may follow it: the placement
 * the request, every network's result, the winner, the exchange's answer, and the times.
 */
public class WaterfallAuditResult {

    public final Placement placement;
    public final MediationRequest mediationRequest;
    private final List<NetworkResult> networkResults;
    public volatile NetworkResult winner;
    public volatile AuctionResponse auctionResponse;
    /**
     * When the show of this result started.
     */
    public volatile long startTime;
    /**
     * When this result was produced.
     */
    public final long creationTime = System.currentTimeMillis();

    public WaterfallAuditResult(Placement placement, MediationRequest mediationRequest,
                                List<NetworkResult> networkResults) {
        this.placement = placement;
        this.mediationRequest = mediationRequest;
        this.networkResults = networkResults;
        // Only the first winner counts; with none, winner stays null and hasFill returns false.
        for (NetworkResult result : networkResults) {
            if (result.winner) {
                this.winner = result;
                break;
            }
        }
    }

    public Constants.AdType getAdType() {
        return placement.getAdType();
    }

    public int getPlacementId() {
        // Taken from the request, while getAdType comes from the placement.
        return mediationRequest.getPlacementId();
    }

    /**
     * Every network's result.
     */
    public List<NetworkResult> getNetworkResults() {
        return networkResults;
    }

    public boolean hasFill() {
        // Reads the volatile field once, so the null check and the fetch result come from the same
        // winner even if the field is replaced meanwhile.
        NetworkResult result = winner;
        return result != null && result.fetchResult.isSuccess();
    }

    @Override
    public String toString() {
        return "WaterfallAuditResult{" + placement + ", winner=" + winner + ", results=" + networkResults + "}";
    }
}
