/*
 * Holds an impression, a click and a completion tracking URL, given directly or read from a JSON
 * object.
 */
package mediation.events;

import org.json.JSONObject;

public class TrackingEvents {

    public static final TrackingEvents EMPTY = new TrackingEvents("", "", "");

    public final String impressionUrl;
    public final String clickUrl;
    public final String completionUrl;

    public TrackingEvents(String impressionUrl, String clickUrl, String completionUrl) {
        this.impressionUrl = impressionUrl;
        this.clickUrl = clickUrl;
        this.completionUrl = completionUrl;
    }

    public static TrackingEvents fromJson(JSONObject json) {
        // optString does not throw on a missing key, so JSON that lacks some of the three keys
        // still yields an instance.
        String impression = json.optString("impression");
        String click = json.optString("click");
        String completion = json.optString("completion");
        return new TrackingEvents(impression, click, completion);
    }
}
