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

    public FetchOptions(a_2 builder) {
        this.networkName = builder.a;
        this.adType = builder.c;
        this.networkInstanceId = builder.e;
        this.placement = builder.b;
        this.discardCache = builder.g;
        this.pmnAd = builder.f;
        this.exchangeBid = builder.h;
        this.bannerOptions = builder.i;
    }

    public static a_2 builder(String networkName, Constants.AdType adType) {
        return new a_2(networkName, adType);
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
        return exchangeBid;
    }

    public boolean shouldDiscardCache() {
        return discardCache;
    }

    @Override
    public String toString() {
        return "FetchOptions{network=" + networkName + ", adType=" + adType + ", instance=" + networkInstanceId
                + ", placement=" + (placement != null ? placement.getId() : null) + ", discardCache=" + discardCache
                + ", pmnAd=" + pmnAd + ", exchangeBid=" + exchangeBid + ", bannerOptions=" + bannerOptions + "}";
    }

    /**
     * Builder: a network name, c ad type, e network instance id, b placement, g discard cache,
     * f PMN ad, h exchange bid, i banner options.
     */
    public static class a_2 {
        public final String a;
        public final Constants.AdType c;
        public String e;
        public Placement b;
        public boolean g;
        public PMNAd f;
        public ExchangeBid h;
        public Object i;

        public a_2(String networkName, Constants.AdType adType) {
            this.a = networkName;
            this.c = adType;
        }
    }
}
