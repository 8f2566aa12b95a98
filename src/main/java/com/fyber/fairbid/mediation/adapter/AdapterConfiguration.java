/*
 * Holds one network's settings map and the placement ids it serves, grouped by ad type, and
 * records which of those ids are programmatic. The adapter reads settings through getValue, for
 * example in NetworkAdapter.isConfigEmpty.
 */
package com.fyber.fairbid.mediation.adapter;

import app.mediation.adtypes.AdTypeNetworkSets;

import com.fyber.fairbid.internal.Constants;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One network's configuration: its settings (credentials and such), and its placement ids by
 * ad type, some of them programmatic.
 */
public class AdapterConfiguration {

    public final String networkName;
    /**
     * Kept as passed in; lookups read the caller's map directly.
     */
    private final Map<String, String> settings;
    private final AdTypeNetworkSets placementIds = new AdTypeNetworkSets();
    /**
     * Keyed by placement id alone, so an id marked programmatic for one ad type counts as
     * programmatic for every ad type.
     */
    private final Set<String> programmaticIds = new HashSet<>();

    public AdapterConfiguration(String networkName, Map<String, String> settings) {
        this.networkName = networkName;
        this.settings = settings;
    }

    /**
     * Null when the setting is absent.
     */
    public String getValue(String key) {
        return settings.get(key);
    }

    public AdTypeNetworkSets getPlacementIds() {
        return placementIds;
    }

    /**
     * Shares the instance lock with addPlacement, so a check never sees the two sets halfway
     * through an update.
     */
    public synchronized boolean isProgrammatic(String placementId) {
        return programmaticIds.contains(placementId);
    }

    public synchronized void addPlacement(Constants.AdType adType, String placementId, boolean programmatic) {
        placementIds.getSetForType(adType).add(placementId);
        if (programmatic) {
            // Marks are only ever added: adding the same id again as not programmatic leaves an
            // earlier mark in place.
            programmaticIds.add(placementId);
        }
    }
}
