/*
 * An immutable value for a programmatic fill, built either directly or from the exchange's
 * per-network JSON by taking its markup field.
 */
package com.fyber.fairbid.sdk.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A programmatic fill from the exchange: the network that won (its canonical name), the ad markup
 * it loads, and the price.
 */
public class PMNAd {

    private final String pmnId;
    private final String markup;
    public final double pricingValue;

    public PMNAd(String pmnId, String markup, double pricingValue) {
        this.pmnId = pmnId;
        this.markup = markup;
        this.pricingValue = pricingValue;
    }

    public static PMNAd fromPmnDataResponse(String pmnId, JSONObject pmnJson, double pricingValue) throws JSONException {
        // getString throws JSONException when markup is missing, so such a response yields no ad
        // rather than one with absent markup.
        return new PMNAd(pmnId, pmnJson.getString("markup"), pricingValue);
    }

    public String getPmnId() {
        return pmnId;
    }

    public String getMarkup() {
        return markup;
    }

    @Override
    public String toString() {
        return "PMNAd{" + pmnId + ", price=" + pricingValue + "}";
    }
}
