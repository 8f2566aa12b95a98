/*
 * An immutable waterfall entry whose public fields are read directly, while the placement id and
 * settings go through methods. The mediate response parser reads these entries from each
 * placement's default ad unit. It registers each entry's placement id with the adapter
 * configuration of the entry's network, and marks programmatic entries as such.
 */
package com.fyber.fairbid.mediation.display;

import app.mediation.config.FrequencyLimit;
import app.sdk.core.mediation.settings.JsonConfigParser;

import com.fyber.fairbid.internal.Constants;

import java.util.List;
import java.util.Map;

/**
 * One network entry of an ad unit's waterfall: a network name, its network id, its demand type,
 * the ad unit, the network's placement id, frequency limits, instance data, pricing value,
 * settings and position in the waterfall.
 */
public class NetworkModel {

    public final String name;
    public final int networkId;
    public final Constants.AdType adType;
    public final DemandType demandType;
    public final int adUnitId;
    /**
     * Read through getPlacementId, which is used in two places: the parser registers adapter
     * configurations with it, and fill invalidation uses it to look up the winner's fetch state
     * machine.
     */
    private final String placementId;
    public final List<FrequencyLimit> frequencyLimits;
    public final Map<String, Object> instanceData;
    public final double pricingValue;
    private final JsonConfigParser settings;
    public final int position;

    public NetworkModel(String name, int networkId, Constants.AdType adType, DemandType demandType, int adUnitId,
                        String placementId, List<FrequencyLimit> frequencyLimits, Map<String, Object> instanceData,
                        double pricingValue, JsonConfigParser settings, int position) {
        this.name = name;
        this.networkId = networkId;
        this.adType = adType;
        this.demandType = demandType;
        this.adUnitId = adUnitId;
        this.placementId = placementId;
        this.frequencyLimits = frequencyLimits;
        this.instanceData = instanceData;
        this.pricingValue = pricingValue;
        this.settings = settings;
        this.position = position;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * The network's fetch timeout in seconds, 10 unless its settings give one.
     */
    public int getTimeout() {
        return settings.getValue("timeout", 10);
    }

    @Override
    public String toString() {
        // Leaves out ad type, pricing, limits and settings, so two entries of one network and
        // placement print alike.
        return "NetworkModel{" + name + ", id=" + networkId + ", placement=" + placementId + ", " + demandType + "}";
    }

    /**
     * The demand type of an entry.
     */
    public enum DemandType {
        /**
         * Only this value makes the parser register an entry's placement as programmatic in its
         * adapter configuration.
         */
        PROGRAMMATIC_MEDIATION,
        TRADITIONAL_MEDIATION,
        FYBER_MARKET_PLACE
    }
}
