/*
 * An immutable placement read from one JSON object of the mediate response; the ad type is parsed
 * first because the ad unit parser takes it. The mediate parser registers network placements from
 * its default ad unit.
 */
package com.fyber.fairbid.sdk.placements;

import app.mediation.config.AdUnitConfig;
import app.sdk.core.mediation.settings.NetworkRegistry;
import app.sdk.core.mediation.settings.ParseContext;

import com.fyber.fairbid.internal.Constants;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * A publisher placement: its id, name, ad type and ad units.
 */
public class Placement {

    private final int id;
    private final String name;
    private final Constants.AdType adType;
    public final List<AdUnitConfig> adUnits;

    public Placement(int id, String name, Constants.AdType adType, List<AdUnitConfig> adUnits) {
        this.id = id;
        this.name = name;
        this.adType = adType;
        this.adUnits = adUnits;
    }

    /**
     * Reads {"id", "name", "ad_type": "interstitial"|"rewarded"|"banner", "ad_units": [...]}.
     */
    public static Placement fromJson(JSONObject json, ParseContext parseContext, NetworkRegistry networkRegistry) {
        // valueOf throws IllegalArgumentException when ad_type names no AdType constant;
        // Locale.ENGLISH makes upper-casing independent of the device locale, so interstitial
        // always becomes INTERSTITIAL.
        Constants.AdType adType = Constants.AdType.valueOf(json.optString("ad_type").toUpperCase(Locale.ENGLISH));
        // A missing id gives 0.
        return new Placement(json.optInt("id"), json.optString("name"), adType,
                AdUnitConfig.parseAdUnits(json.optJSONArray("ad_units"), adType, parseContext, networkRegistry));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Constants.AdType getAdType() {
        return adType;
    }

    /**
     * The first ad unit, or the empty one.
     */
    public AdUnitConfig getDefaultAdUnit() {
        // An empty ad unit list yields the shared EMPTY config, so callers can iterate its
        // networks without a size check.
        return adUnits.isEmpty() ? AdUnitConfig.EMPTY : adUnits.get(0);
    }

    @Override
    public String toString() {
        return "Placement{" + id + ", " + name + ", " + adType + "}";
    }
}
