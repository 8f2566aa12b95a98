/*
 * Holds an event's request fields and serializes them under snake_case keys. AdTypeMapper gives
 * the short ad type codes that can fill adType.
 */
package app.analytics.events.model;

import com.fyber.fairbid.internal.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request an event is about: request id, mediation session id, ad type and placement id.
 */
public class AnalyticsEventFactory {

    public final String requestId;
    public final String mediationSessionId;
    public final String adType;
    /**
     * An int, so placement_id is always written, while a null string field drops its key from the
     * JSON.
     */
    public final int placementId;

    public AnalyticsEventFactory(String requestId, String mediationSessionId, String adType, int placementId) {
        this.requestId = requestId;
        this.mediationSessionId = mediationSessionId;
        this.adType = adType;
        this.placementId = placementId;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("request_id", requestId)
                .put("mediation_session_id", mediationSessionId)
                .put("ad_type", adType)
                .put("placement_id", placementId);
    }

    public static final class AdTypeMapper {
        private AdTypeMapper() {
        }

        /**
         * INT, RW or BAN; null for any other type.
         */
        public static String fromAdType(Constants.AdType adType) {
            // Switching on a null adType throws NullPointerException here instead of returning
            // null.
            switch (adType) {
                case INTERSTITIAL:
                    return "INT";
                case REWARDED:
                    return "RW";
                case BANNER:
                    return "BAN";
                default:
                    return null;
            }
        }
    }
}
