/*
 * Turns a JSON array of ad unit objects into AdUnitConfig values with final fields, one for each
 * entry that is a JSON object. For each unit, parseAdUnits collects three timing keys into a
 * GlobalConfig and fills in defaults from the parse context. It then reads the unit's frequency
 * limits and builds one NetworkModel per waterfall entry, whose settings take defaults from the
 * adapter's provider in the NetworkRegistry. Missing keys fall back to org.json defaults instead
 * of failing, and a failing defaults provider only logs. getAuctionTimeout and getTimeToAd later
 * read the unit's settings with their own fallbacks.
 */
package app.mediation.config;

import app.sdk.core.mediation.settings.ConfigDefaults;
import app.sdk.core.mediation.settings.GlobalConfig;
import app.sdk.core.mediation.settings.JsonConfigParser;
import app.sdk.core.mediation.settings.NetworkRegistry;
import app.sdk.core.mediation.settings.ParseContext;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdUnitConfig {

    /**
     * Placeholder unit with an empty name, id -1, no limits and no networks, using the shared
     * default GlobalConfig instead of a parsed one.
     */
    public static final AdUnitConfig EMPTY =
        new AdUnitConfig(
            "",
            -1,
            Collections.emptyList(),
            Collections.emptyList(),
            "",
            GlobalConfig.DEFAULT
        );

    public final String name;
    public final int id;
    public final List<NetworkModel> networks;
    public final List<FrequencyLimit> frequencyLimits;
    public final String exchangeUrl;
    public final GlobalConfig settings;

    /**
     * Stores the arguments as given. The parameter order puts frequency limits before networks,
     * which differs from the field order, so callers must pass the lists in that order.
     */
    public AdUnitConfig(
        String name,
        int id,
        List<FrequencyLimit> frequencyLimits,
        List<NetworkModel> networks,
        String exchangeUrl,
        GlobalConfig settings
    ) {
        this.name = name;
        this.id = id;
        this.frequencyLimits = frequencyLimits;
        this.networks = networks;
        this.exchangeUrl = exchangeUrl;
        this.settings = settings;
    }

    public static List<AdUnitConfig> parseAdUnits(
        JSONArray adUnits,
        Constants.AdType adType,
        ParseContext parseContext,
        NetworkRegistry networkRegistry
    ) {
        // A null array yields the immutable empty list, while any other input returns a new
        // ArrayList, so only the second kind can be added to.
        if (adUnits == null) {
            return Collections.emptyList();
        }

        List<AdUnitConfig> list = new ArrayList<>();

        for (int i = 0, length = adUnits.length(); i < length; ++i) {
            JSONObject jsonAdUnit = adUnits.optJSONObject(i);

            // Entries that are not JSON objects are skipped without a log, so the result can be
            // shorter than the input array.
            if (jsonAdUnit == null) {
                continue;
            }

            // optString gives an empty string and optInt gives 0 when a key is absent or
            // unparsable, so a unit without an id gets id 0, not the -1 used by EMPTY.
            String name = jsonAdUnit.optString("name");
            int id = jsonAdUnit.optInt("id");
            List<NetworkModel> networkModels;

            GlobalConfig globalConfig = new GlobalConfig();
            // opt returns null for an absent key, so all three keys are put even when the JSON
            // lacks them, and applyDefaults below receives them in that state.
            globalConfig.values.put("tta", jsonAdUnit.opt("tta"));
            globalConfig.values.put("auction_timeout", jsonAdUnit.opt("auction_timeout"));
            globalConfig.values.put("fill_cooldown_time", jsonAdUnit.opt("fill_cooldown_time"));

            try {
                globalConfig.applyDefaults(parseContext);
            } catch (ConfigDefaults.FallbackProviderException fallbackException) {
                Logger.error("Default values for this adunit will not be provided by the global configurations object");
            }

            // Ad unit limits pass 1 as the second argument and network limits below pass 2; a
            // missing array reaches the parser as null.
            List<FrequencyLimit> frequencyLimits =
                    FrequencyLimitParser.parse(jsonAdUnit.optJSONArray("frequency_limits"), 1);

            JSONArray jsonArray = jsonAdUnit.optJSONArray("waterfall");
            // A unit without a waterfall array gets an immutable empty network list.
            if (jsonArray == null) {
                networkModels = Collections.emptyList();
            } else {
                networkModels = new ArrayList<>();
                // Counts only traditional entries and is reset for each ad unit, so positions
                // restart at 1 in every unit.
                int advertiser = 0;

                for (int j = 0, l = jsonArray.length(); j < l; j++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(j);

                    if (jsonObject != null) {
                        String adapterName = jsonObject.optString("network");
                        int networkId = jsonObject.optInt("id");
                        String placementId = jsonObject.optString("placement_id");
                        boolean isProgrammatic = jsonObject.optBoolean("programmatic");
                        NetworkModel.DemandType demandType = (isProgrammatic)
                                ? NetworkModel.DemandType.PROGRAMMATIC_MEDIATION
                                : NetworkModel.DemandType.TRADITIONAL_MEDIATION;
                        // A missing or unparsable pricing_value becomes 0.
                        double pricingValue = jsonObject.optDouble("pricing_value", 0);
                        List<FrequencyLimit> networkFrequencyLimits =
                                FrequencyLimitParser.parse(jsonObject.optJSONArray("frequency_limits"), 2);
                        Map<String, Object> instanceData =
                                Utils.createMapFromJsonObject(jsonObject.optJSONObject("instance_data"));
                        // The whole waterfall entry is handed to the parser, not a nested object,
                        // so settings can come from any key of the entry.
                        JsonConfigParser settings = JsonConfigParser.parse(jsonObject);
                        try {
                            // Passes the registry's fallback to lookup along with the adapter
                            // name, then asks the returned provider for the defaults of this ad
                            // type.
                            settings.applyDefaults(networkRegistry.lookup(adapterName, networkRegistry.fallback).defaultsFor(adType));
                        } catch (ConfigDefaults.FallbackProviderException fallbackException) {
                            Logger.format("Default values for this network model - %s instance %s -  will not be provided by the ad unit configurations object",adapterName, placementId);
                        }
                        // programmatic entries get position 0; traditional ones are numbered in order
                        int position;
                        if (isProgrammatic) {
                            position = 0;
                        } else {
                            // For a waterfall of traditional, programmatic, traditional entries,
                            // the positions come out as 1, 0, 2.
                            advertiser++;
                            position = advertiser;
                        }
                        // Each model records the parent unit's id, which links it back to this ad
                        // unit.
                        networkModels.add(
                                new NetworkModel(
                                        adapterName,
                                        networkId,
                                        adType,
                                        demandType,
                                        id,
                                        placementId,
                                        networkFrequencyLimits,
                                        instanceData,
                                        pricingValue,
                                        settings,
                                        position
                                )
                        );
                    }
                }
            }
            // A missing exchange_url yields an empty string, as in EMPTY.
            String exchangeUrl = jsonAdUnit.optString("exchange_url");

            list.add(
                new AdUnitConfig(
                    name,
                    id,
                    frequencyLimits,
                    networkModels,
                    exchangeUrl,
                    globalConfig
                )
            );
        }

        return list;
    }

    public int getAuctionTimeout() {
        return settings.getValue("auction_timeout", 10);
    }

    public int getTimeToAd() {
        return settings.getValue("tta", 60);
    }
}
