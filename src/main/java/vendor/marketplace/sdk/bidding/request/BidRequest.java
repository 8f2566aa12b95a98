/*
 * Pairs a placement id with an SDK version and writes both into a new JSON object under the keys
 * placement_id and sdk_version.
 */
package vendor.marketplace.sdk.bidding.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The marketplace parameters of one exchange bid request.
 */
public class BidRequest {

    public final String placementId;
    public final String sdkVersion;

    public BidRequest(String placementId, String sdkVersion) {
        this.placementId = placementId;
        this.sdkVersion = sdkVersion;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("placement_id", placementId);
            json.put("sdk_version", sdkVersion);
        } catch (JSONException e) {
            // JSONException is a checked exception, so it is rethrown unchecked and callers of
            // toJson need no try block.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
