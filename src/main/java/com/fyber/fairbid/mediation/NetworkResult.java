/*
 * Holds one network's outcome in a waterfall or auction: the fetch result, the network's model and
 * adapter, the price, the demand source, the winner flag and creative details. Callers set values
 * on the nested Builder, and build copies them once into a new result. Every field is final except
 * the tracking URLs and the impression id, which may change after building and are read across
 * threads.
 */
package com.fyber.fairbid.mediation;

import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import mediation.events.TrackingEvents;

/**
 * One network's outcome in a waterfall or an auction.
 */
public class NetworkResult {

    public final FetchResult fetchResult;
    private final NetworkModel networkModel;
    private final NetworkAdapter networkAdapter;
    /**
     * Stays 0.0 when the builder never calls setPricingValue.
     */
    private final double pricingValue;
    public final String demandSource;
    /**
     * True only when setAsWinner was called on the builder; there is no way to clear it.
     */
    public final boolean winner;
    /**
     * Not final because it may be replaced after building; the synchronized getter and setter
     * share the instance lock, so a reader sees the latest set.
     */
    private TrackingEvents trackingUrls;
    /**
     * Volatile because setImpressionId may run on a different thread from the readers of this
     * public field.
     */
    public volatile String impressionId;
    public final String advertiserDomain;
    public final String creativeId;
    public final String campaignId;

    private NetworkResult(Builder builder) {
        this.fetchResult = builder.fetchResult;
        this.networkModel = builder.networkModel;
        this.networkAdapter = builder.networkAdapter;
        this.pricingValue = builder.pricingValue;
        this.demandSource = builder.demandSource;
        this.winner = builder.winner;
        this.trackingUrls = builder.trackingUrls;
        this.impressionId = builder.impressionId;
        this.advertiserDomain = builder.advertiserDomain;
        this.creativeId = builder.creativeId;
        this.campaignId = builder.campaignId;
    }

    public NetworkAdapter getNetworkAdapter() {
        return networkAdapter;
    }

    public NetworkModel getNetworkModel() {
        return networkModel;
    }

    public double getPricingValue() {
        return pricingValue;
    }

    public synchronized TrackingEvents getTrackingUrls() {
        return trackingUrls;
    }

    public synchronized void setTrackingUrls(TrackingEvents trackingUrls) {
        this.trackingUrls = trackingUrls;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    @Override
    public String toString() {
        // Prints null in place of the name when there is no network model, and adds ", winner"
        // only for the winning result.
        return "NetworkResult{" + (networkModel != null ? networkModel.name : null) + ", " + fetchResult
                + (winner ? ", winner" : "") + "}";
    }

    public static class Builder {
        private final FetchResult fetchResult;
        private final NetworkModel networkModel;
        private final NetworkAdapter networkAdapter;
        private double pricingValue;
        private String demandSource;
        private boolean winner;
        /**
         * Starts as TrackingEvents.EMPTY, so unless a caller passes another value the built result
         * holds EMPTY rather than null.
         */
        private TrackingEvents trackingUrls = TrackingEvents.EMPTY;
        private String impressionId;
        private String advertiserDomain;
        private String creativeId;
        private String campaignId;

        /**
         * The fetch result, model and adapter are the only required values; nothing here checks
         * them for null.
         */
        public Builder(FetchResult fetchResult, NetworkModel networkModel, NetworkAdapter networkAdapter) {
            this.fetchResult = fetchResult;
            this.networkModel = networkModel;
            this.networkAdapter = networkAdapter;
        }

        public Builder setPricingValue(double pricingValue) {
            this.pricingValue = pricingValue;
            return this;
        }

        public Builder setDemandSource(String demandSource) {
            this.demandSource = demandSource;
            return this;
        }

        public Builder setAsWinner() {
            this.winner = true;
            return this;
        }

        public Builder setTrackingUrls(TrackingEvents trackingUrls) {
            this.trackingUrls = trackingUrls;
            return this;
        }

        public Builder setImpressionId(String impressionId) {
            this.impressionId = impressionId;
            return this;
        }

        public Builder setAdvertiserDomain(String advertiserDomain) {
            this.advertiserDomain = advertiserDomain;
            return this;
        }

        public Builder setCreativeId(String creativeId) {
            this.creativeId = creativeId;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        /**
         * Each call makes a new result from the builder's current values, so later setter calls
         * affect only results built after them.
         */
        public NetworkResult build() {
            return new NetworkResult(this);
        }
    }
}
