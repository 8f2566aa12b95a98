/*
 * Copies five exchange header values into one object and serializes them under snake_case keys.
 * Each null value removes its key, so an answer carrying only a session header yields an object
 * with just "session". Values are kept as given, with no trimming or checks.
 */
package app.analytics.events.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The identifying headers of the exchange's answer; any of them may be null.
 */
public class WaterfallHeaders {

    public final String adNetwork;
    public final String advertiserDomain;
    public final String campaignId;
    public final String creativeId;
    public final String session;

    public WaterfallHeaders(String adNetwork, String advertiserDomain, String campaignId, String creativeId,
                            String session) {
        this.adNetwork = adNetwork;
        this.advertiserDomain = advertiserDomain;
        this.campaignId = campaignId;
        this.creativeId = creativeId;
        this.session = session;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("ad_network", adNetwork)
                .put("advertiser_domain", advertiserDomain)
                .put("campaign_id", campaignId)
                .put("creative_id", creativeId)
                .put("session", session);
    }
}
