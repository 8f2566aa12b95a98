/*
 * Factory creates an event with the current wall-clock time, and whoever fills it attaches params
 * and the optional parts afterwards. toJson flattens everything into one object, writing each
 * optional part through its own toJson only when it is set.
 */
package app.analytics.events;

import app.analytics.events.model.AnalyticsEventFactory;
import app.analytics.events.model.FrameworkInfo;
import app.analytics.events.model.NetworkInfo;
import app.analytics.events.model.WaterfallHeaders;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One analytics event: its type and time, its params, and the request, network, response headers
 * and framework it is about. Filled in by the tracker, then reported.
 */
public class AnalyticsEvent {

    public final AnalyticsEventType type;
    public final long timestamp;
    /**
     * Converted with new JSONObject(params) when serialized, so the values should be types
     * JSONObject can hold.
     */
    public final Map<String, Object> params = new HashMap<>();
    public AnalyticsEventFactory requestInfo;
    public NetworkInfo networkInfo;
    public WaterfallHeaders headers;
    public FrameworkInfo frameworkInfo;

    public AnalyticsEvent(AnalyticsEventType type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // event_id carries the type's code and event_name its enum constant name; both identify
        // the same type.
        json.put("event_id", type.code);
        json.put("event_name", type.name());
        json.put("timestamp", timestamp);
        json.put("params", new JSONObject(params));
        // JSONObject.put with a null value removes the key, so an unset part leaves no key at all
        // rather than a JSON null.
        json.put("request", requestInfo != null ? requestInfo.toJson() : null);
        json.put("network", networkInfo != null ? networkInfo.toJson() : null);
        json.put("headers", headers != null ? headers.toJson() : null);
        json.put("framework", frameworkInfo != null ? frameworkInfo.toJson() : null);
        return json;
    }

    /**
     * Creates events.
     */
    public static class Factory {
        public AnalyticsEvent create(AnalyticsEventType type) {
            // Epoch milliseconds at creation, not at report time.
            return new AnalyticsEvent(type, System.currentTimeMillis());
        }
    }
}
