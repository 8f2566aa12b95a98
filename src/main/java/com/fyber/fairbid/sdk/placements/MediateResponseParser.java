/*
 * parse fills the public maps from one mediate response: globals first, then one adapter
 * configuration and one defaults entry per network, then the placements. Placements are parsed
 * against those defaults and then registered back into each network's configuration. parse adds to
 * the maps without clearing them, so a second parse overwrites matching keys and keeps the rest.
 * Separately, a synchronized cache keeps waterfall results by ad type and placement until shown.
 * removeInvalidatedFills drops cached results whose winning network no longer has a fetch state
 * machine for the winner's placement.
 */
package com.fyber.fairbid.sdk.placements;

import app.sdk.core.mediation.settings.GlobalConfig;
import app.sdk.core.mediation.settings.NetworkRegistry;
import app.sdk.core.mediation.settings.ParseContext;
import app.mediation.fetch.FetchKey;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.display.NetworkModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the mediate endpoint's answer: the global settings, the networks with their settings and
 * defaults, and the placements. It also keeps the requested fills waiting to be shown, by ad type
 * and placement.
 */
public class MediateResponseParser {

    public final GlobalConfig globalConfig = new GlobalConfig();
    /**
     * Keyed by placement id; a later placement with the same id replaces the earlier one.
     */
    public final Map<Integer, Placement> placements = new ConcurrentHashMap<>();
    /**
     * A LinkedHashMap keeps networks in response order; a repeated name replaces the configuration
     * but keeps its first position.
     */
    public final Map<String, AdapterConfiguration> adapterConfigurations = new LinkedHashMap<>();
    /**
     * Only placements whose JSON has auto_request get an entry, so a missing key means no entry
     * rather than false.
     */
    public final Map<Integer, Boolean> autoRequest = new HashMap<>();
    public final Map<Integer, Integer> bannerRefreshIntervals = new HashMap<>();
    public String eventsUrl;
    public boolean testMode;
    public Map<String, Object> exchangeData = new HashMap<>();
    /**
     * Guarded by the instance lock of the three cache methods; each inner map is a plain HashMap
     * created on the first put for its ad type.
     */
    private final Map<Constants.AdType, Map<Integer, WaterfallAuditResult>> cachedPlacements = new HashMap<>();

    public void parse(JSONObject config) {
        // optString with a null fallback leaves eventsUrl null when the key is absent.
        eventsUrl = config.optString("events_url", null);
        // A missing test_mode gives false.
        testMode = config.optBoolean("test_mode");
        exchangeData = Utils.createMapFromJsonObject(config.optJSONObject("exchange_data"));
        for (String key : new String[]{"tta", "auction_timeout", "fill_cooldown_time"}) {
            // opt returns null for absent keys, so each of the three keys gets an entry, null when
            // the response lacks it.
            globalConfig.values.put(key, config.opt(key));
        }
        Map<String, NetworkRegistry.Entry> defaults = new HashMap<>();
        JSONArray networks = config.optJSONArray("networks");
        // The null check in the loop condition makes a missing networks array skip the loop.
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            String name = network.optString("name");
            Map<String, String> settings = new HashMap<>();
            JSONObject settingsJson = network.optJSONObject("settings");
            // The iterator is null when settings is absent, so the loop runs zero times and the
            // network gets an empty map; each value is stored as a string via optString.
            for (Iterator<String> keys = settingsJson != null ? settingsJson.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                settings.put(key, settingsJson.optString(key));
            }
            adapterConfigurations.put(name, new AdapterConfiguration(name, settings));
            // A network without a defaults object gets an empty one, so the registry has an entry
            // for every listed network name.
            defaults.put(name, new NetworkRegistry.Entry(network.optJSONObject("defaults") != null
                    ? network.optJSONObject("defaults") : new JSONObject()));
        }
        // Built only after all networks are read, so every placement is parsed with the complete
        // network defaults and the globals set above.
        ParseContext parseContext = new ParseContext(globalConfig);
        NetworkRegistry registry = new NetworkRegistry(defaults);
        JSONArray placementsJson = config.optJSONArray("placements");
        for (int i = 0; placementsJson != null && i < placementsJson.length(); i++) {
            JSONObject json = placementsJson.optJSONObject(i);
            Placement placement = Placement.fromJson(json, parseContext, registry);
            placements.put(placement.getId(), placement);
            // has() tells an absent key from false, which optBoolean alone would give either way;
            // refresh_interval is handled the same way.
            if (json.has("auto_request")) {
                autoRequest.put(placement.getId(), json.optBoolean("auto_request"));
            }
            if (json.has("refresh_interval")) {
                bannerRefreshIntervals.put(placement.getId(), json.optInt("refresh_interval"));
            }
            // Only the default ad unit's entries are registered; entries of other ad units never
            // reach the adapter configurations.
            for (NetworkModel model : placement.getDefaultAdUnit().networks) {
                AdapterConfiguration configuration = adapterConfigurations.get(model.name);
                // Entries naming a network missing from the networks array are skipped.
                if (configuration != null) {
                    configuration.addPlacement(placement.getAdType(), model.getPlacementId(),
                            model.demandType == NetworkModel.DemandType.PROGRAMMATIC_MEDIATION);
                }
            }
        }
    }

    /**
     * Keeps a placement's fill until it is shown.
     */
    public synchronized void putCachedPlacement(WaterfallAuditResult result) {
        // One cached result per ad type and placement: a newer result for the same pair replaces
        // the older one.
        cachedPlacements.computeIfAbsent(result.getAdType(), type -> new HashMap<>()).put(result.getPlacementId(), result);
    }

    public synchronized void removeCachedPlacement(int placementId, Constants.AdType adType) {
        // An unknown ad type or placement leaves the cache unchanged.
        Map<Integer, WaterfallAuditResult> cached = cachedPlacements.get(adType);
        if (cached != null) {
            cached.remove(placementId);
        }
    }

    /**
     * Removes and returns the placements of the ad type whose waiting fill can no longer be shown,
     * because its network ad was shown or is gone.
     */
    public synchronized Set<Integer> removeInvalidatedFills(Constants.AdType adType) {
        Set<Integer> invalidated = new HashSet<>();
        Map<Integer, WaterfallAuditResult> cached = cachedPlacements.get(adType);
        if (cached == null) {
            // A fresh empty set, so callers can modify the result.
            return invalidated;
        }
        // An explicit iterator, so entries can be removed during the pass through it.remove().
        for (Iterator<Map.Entry<Integer, WaterfallAuditResult>> it = cached.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, WaterfallAuditResult> entry = it.next();
            NetworkResult winner = entry.getValue().winner;
            // A fill is kept only when there is a winner, and its adapter still has a fetch state
            // machine keyed by the given ad type and the winner's placement id. For example, once
            // the winner's banner state machine for placement p1 is gone, the cached banner fill
            // is dropped and its placement id returned.
            if (winner == null || winner.getNetworkAdapter() == null || !winner.getNetworkAdapter().fetchStateMachineStore
                    .stateMachines.containsKey(new FetchKey(adType, winner.getNetworkModel().getPlacementId()))) {
                invalidated.add(entry.getKey());
                it.remove();
            }
        }
        return invalidated;
    }
}
