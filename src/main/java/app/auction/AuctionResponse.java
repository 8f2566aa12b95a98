/*
 * Holds an exchange answer in one shape for every response type. Each public constructor fills the
 * fields its path uses and passes the rest as null, false or 0 to the single private constructor.
 * The no-argument constructor yields an UNKNOWN answer with empty tracking events and empty
 * headers. validate() checks that the fields required by the answer's type are present. It returns
 * the shared VALID instance, or a Validation carrying the reason.
 */
package app.auction;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

import mediation.events.TrackingEvents;

/**
 * The exchange's answer to an auction: a traditional network fill (TMN), an exchange fill (FMP),
 * a programmatic fill (PMN), or an unknown answer.
 */
public class AuctionResponse {

    public final ResponseType responseType;
    public final TrackingEvents trackingEvents;
    public final String impressionId;
    public final TrackingEvents fallbackTrackingEvents;
    public final JSONObject pmnJson;
    public final String pmnId;
    public final String demandSource;
    public final double pricingValue;
    public final String advertiserDomain;
    public final String creativeId;
    public final String campaignId;
    public final boolean hasAdTag;
    public final JSONObject bidJson;
    public final String markup;
    public final Map<String, String> responseHeaders;

    public AuctionResponse(String auctionId, TrackingEvents trackingEvents, double price, ResponseType responseType,
                           Map<String, String> headers) {
        // A price-only answer with no ad tag, markup, pmn data or fallback events. Its
        // responseType decides validate(): TMN passes, FMP fails.
        this(responseType, auctionId, trackingEvents, null, null, null, null, null, null, price, false, null, null,
                headers);
    }

    public AuctionResponse(String auctionId, TrackingEvents trackingEvents, String advertiserDomain, String creativeId,
                           String campaignId, String pmnId, double price, boolean hasAdTag, JSONObject bidJson,
                           ResponseType responseType, TrackingEvents fallbackTrackingEvents, String markup,
                           Map<String, String> headers) {
        // pmnId lands in both pmnId and demandSource. pmnJson stays null, so an answer built this
        // way fails validate() as PMN.
        this(responseType, auctionId, trackingEvents, fallbackTrackingEvents, null, pmnId, advertiserDomain,
                creativeId, campaignId, price, hasAdTag, bidJson, markup, headers);
    }

    public AuctionResponse(String auctionId, TrackingEvents trackingEvents, JSONObject pmnJson, double price,
                           boolean hasAdTag, JSONObject bidJson, ResponseType responseType,
                           TrackingEvents fallbackTrackingEvents, String markup, Map<String, String> headers) {
        // The network comes from the X-IA-AdNetwork header rather than a parameter, so headers
        // must be non-null. The lookup ignores case only if the map does, as the TreeMap built in
        // ErrorResponse does.
        this(responseType, auctionId, trackingEvents, fallbackTrackingEvents, pmnJson, headers.get("X-IA-AdNetwork"),
                null, null, null, price, hasAdTag, bidJson, markup, headers);
    }

    public AuctionResponse() {
        // No auction id, a price of 0 and no ad tag; validate() rejects it as an unknown type.
        this(ResponseType.UNKNOWN, null, TrackingEvents.EMPTY, null, null, null, null, null, null, 0, false, null,
                null, Collections.emptyMap());
    }

    private AuctionResponse(ResponseType responseType, String auctionId, TrackingEvents trackingEvents,
                            TrackingEvents fallbackTrackingEvents, JSONObject pmnJson, String pmnId,
                            String advertiserDomain, String creativeId, String campaignId, double price,
                            boolean hasAdTag, JSONObject bidJson, String markup, Map<String, String> headers) {
        this.responseType = responseType;
        // The auction id doubles as the impression id.
        this.impressionId = auctionId;
        this.trackingEvents = trackingEvents;
        this.fallbackTrackingEvents = fallbackTrackingEvents;
        this.pmnJson = pmnJson;
        this.pmnId = pmnId;
        // demandSource always equals pmnId.
        this.demandSource = pmnId;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.pricingValue = price;
        this.hasAdTag = hasAdTag;
        this.bidJson = bidJson;
        this.markup = markup;
        this.responseHeaders = headers;
    }

    /**
     * Whether the answer holds what its path needs: FMP an ad with markup, PMN pmn data and the
     * network it comes from.
     */
    public Validation validate() {
        switch (responseType) {
            case FMP:
                // Needs hasAdTag true and non-null markup; an empty markup string still passes.
                return hasAdTag && markup != null ? Validation.VALID : new Validation("The exchange fill has no ad markup");
            case PMN:
                // pmnJson must have at least one key and pmnId must be non-empty: {} with a
                // network named fails, as does full pmn data with a null network.
                return pmnJson != null && pmnJson.length() > 0 && !TextUtils.isEmpty(pmnId)
                        ? Validation.VALID : new Validation("The programmatic fill has no pmn data or network");
            case TMN:
                // A traditional network fill needs nothing beyond its type.
                return Validation.VALID;
            default:
                // UNKNOWN, including the no-argument answer, never validates.
                return new Validation("Unknown response type");
        }
    }

    /**
     * The kind of answer: programmatic, local fill, exchange fill or unknown.
     */
    public enum ResponseType {
        PMN,
        TMN,
        FMP,
        UNKNOWN
    }

    public static class Validation {
        /**
         * Validity is decided only by a null message, so any Validation built with null counts as
         * valid, not just this instance.
         */
        static final Validation VALID = new Validation(null);

        private final String errorMessage;

        Validation(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public boolean isValid() {
            return errorMessage == null;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
