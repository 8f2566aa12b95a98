/*
 * Holds one request's fixed identity, with a fresh random id per instance, and state filled in
 * while the ad is displayed. Displays accumulate in a copy-on-write list, and the failure and
 * rewarded options sit in volatile fields, so display callbacks on other threads can write while
 * others read. The impression-store future is completed through setImpressionStoreUpdated and
 * notifies listeners added through addImpressionStoreUpdatedListener on their own executors.
 */
package com.fyber.fairbid.mediation.request;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * One ad request for a placement: its identity, its flags, and what came of it (its displays,
 * a display failure, and whether its impression was stored).
 */
public class MediationRequest {

    private final Constants.AdType adType;
    private final int placementId;
    /**
     * A random UUID string per instance, so two requests for the same placement and session still
     * differ.
     */
    private final String requestId = UUID.randomUUID().toString();
    private final String mediationSessionId;
    private final boolean refresh;
    private final Integer bannerRefreshInterval;
    /**
     * Completed with the stored flag by setImpressionStoreUpdated; listeners registered through
     * addImpressionStoreUpdatedListener run on the executor given with them.
     */
    private final SettableFuture<Boolean> impressionStoreUpdated = SettableFuture.create();
    /**
     * Copy-on-write, so iterating while display callbacks add entries sees a snapshot and never
     * throws ConcurrentModificationException.
     */
    public final List<AdDisplay> displays = new CopyOnWriteArrayList<>();
    public volatile DisplayResult displayFailure;
    public volatile RewardedOptions rewardedOptions;

    public MediationRequest(Constants.AdType adType, int placementId, String mediationSessionId) {
        // A plain request: not a refresh, and with a null banner refresh interval.
        this(adType, placementId, mediationSessionId, false, null);
    }

    /**
     * A refresh is a banner's automatic reload after its refresh interval.
     */
    public MediationRequest(Constants.AdType adType, int placementId, String mediationSessionId,
                            boolean refresh, Integer bannerRefreshInterval) {
        this.adType = adType;
        this.placementId = placementId;
        this.mediationSessionId = mediationSessionId;
        this.refresh = refresh;
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    public int getPlacementId() {
        return placementId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMediationSessionId() {
        return mediationSessionId;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public Integer getBannerRefreshInterval() {
        // Null when the request was built with the three-argument constructor.
        return bannerRefreshInterval;
    }

    /**
     * Banner options of the request; none are defined.
     */
    public Object getInternalBannerOptions() {
        return null;
    }

    /**
     * No caller cancels a request.
     */
    public boolean isCancelled() {
        return false;
    }

    public void setRewardedOptions(RewardedOptions rewardedOptions) {
        this.rewardedOptions = rewardedOptions;
    }

    public void addDisplay(AdDisplay adDisplay) {
        displays.add(adDisplay);
    }

    public void sendDisplayFailed(DisplayResult displayResult) {
        // Only the last failure is kept; a later call replaces an earlier one.
        this.displayFailure = displayResult;
    }

    public void setImpressionStoreUpdated(boolean stored) {
        impressionStoreUpdated.set(stored);
    }

    public void addImpressionStoreUpdatedListener(SettableFuture.Listener<Boolean> listener, Executor executor) {
        impressionStoreUpdated.addListener(listener, executor);
    }

    @Override
    public String toString() {
        return "MediationRequest{" + adType + ", placement=" + placementId + ", id=" + requestId
                + (refresh ? ", refresh" : "") + "}";
    }
}
