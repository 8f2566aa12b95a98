/*
 * Immutable request for one network fetch. The caller fills a Builder's public fields, starting
 * from the network name and ad type, and passes it to the constructor. The constructor copies
 * every field, so later changes to the builder do not affect it. Adapters read the request through
 * getters; MarketplaceAdapter, for instance, takes its ad from getExchangeBid.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.sdk.placements.Placement;

import sdk.core.internal.marketplace.ExchangeBid;

/**
 * What one network fetch asks for. Options bound to a bid (an exchange bid or a PMN ad) discard
 * any cached ad.
 */
public class FetchOptions {

    private final String networkName;
    private final Constants.AdType adType;
    private final String networkInstanceId;
    private final Placement placement;
    private final boolean discardCache;
    private final PMNAd pmnAd;
    private final ExchangeBid exchangeBid;
    private final Object bannerOptions;

    /**
     * The copy happens once, so one builder can be changed and reused to make differing options.
     */
    public FetchOptions(Builder builder) {
        this.networkName = builder.networkName;
        this.adType = builder.adType;
        this.networkInstanceId = builder.networkInstanceId;
        this.placement = builder.placement;
        this.discardCache = builder.discardCache;
        this.pmnAd = builder.pmnAd;
        this.exchangeBid = builder.exchangeBid;
        this.bannerOptions = builder.bannerOptions;
    }

    public static Builder builder(String networkName, Constants.AdType adType) {
        return new Builder(networkName, adType);
    }

    public String getNetworkName() {
        return networkName;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    public String getNetworkInstanceId() {
        return networkInstanceId;
    }

    public PMNAd getPMNAd() {
        return pmnAd;
    }

    public ExchangeBid getExchangeBid() {
        // Null when the fetch is not tied to an exchange bid; MarketplaceAdapter then reports a
        // CONFIGURATION_ERROR.
        return exchangeBid;
    }

    public boolean shouldDiscardCache() {
        // Returns the builder's flag exactly as set; nothing here derives it from pmnAd or
        // exchangeBid.
        return discardCache;
    }

    @Override
    public String toString() {
        // A null placement prints as "placement=null" instead of throwing.
        return "FetchOptions{network=" + networkName + ", adType=" + adType + ", instance=" + networkInstanceId
                + ", placement=" + (placement != null ? placement.getId() : null) + ", discardCache=" + discardCache
                + ", pmnAd=" + pmnAd + ", exchangeBid=" + exchangeBid + ", bannerOptions=" + bannerOptions + "}";
    }

    /**
     * Builder: network name, ad type, network instance id, placement, discard cache, PMN ad,
     * exchange bid, banner options.
     */
    public static class Builder {
        public final String networkName;
        public final Constants.AdType adType;
        /**
         * Fields not set on the builder stay null, and discardCache stays false.
         */
        public String networkInstanceId;
        public Placement placement;
        public boolean discardCache;
        public PMNAd pmnAd;
        public ExchangeBid exchangeBid;
        public Object bannerOptions;

        /**
         * Only the network name and ad type are required, and they are fixed at construction.
         */
        public Builder(String networkName, Constants.AdType adType) {
            this.networkName = networkName;
            this.adType = adType;
        }
    }
}
