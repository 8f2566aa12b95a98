package com.fyber.fairbid.mediation.display;

import app.mediation.config.FrequencyLimit;
import app.sdk.core.mediation.settings.JsonConfigParser;

import com.fyber.fairbid.internal.Constants;

import java.util.List;
import java.util.Map;

/**
 * One network entry of an ad unit's waterfall: a network name, its network id, its demand type
 * (h), the ad unit, the network's placement id, frequency limits (e), instance data (d), pricing
 * value (i), settings and position in the waterfall (k).
 */
public class NetworkModel {

    public final String a;
    public final int networkId;
    public final Constants.AdType adType;
    public final a_2 h;
    public final int adUnitId;
    private final String placementId;
    public final List<FrequencyLimit> e;
    public final Map<String, Object> d;
    public final double i;
    private final JsonConfigParser settings;
    public final int k;

    public NetworkModel(String name, int networkId, Constants.AdType adType, a_2 tag, int adUnitId,
                        String placementId, List<FrequencyLimit> frequencyLimits, Map<String, Object> instanceData,
                        double pricingValue, JsonConfigParser settings, int position) {
        this.a = name;
        this.networkId = networkId;
        this.adType = adType;
        this.h = tag;
        this.adUnitId = adUnitId;
        this.placementId = placementId;
        this.e = frequencyLimits;
        this.d = instanceData;
        this.i = pricingValue;
        this.settings = settings;
        this.k = position;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * The network's fetch timeout in seconds, 10 unless its settings give one.
     */
    public int a() {
        return settings.getValue("timeout", 10);
    }

    @Override
    public String toString() {
        return "NetworkModel{" + a + ", id=" + networkId + ", placement=" + placementId + ", " + h + "}";
    }

    /**
     * The demand type of an entry.
     */
    public enum a_2 {
        PROGRAMMATIC_MEDIATION,
        TRADITIONAL_MEDIATION,
        FYBER_MARKET_PLACE
    }
}
