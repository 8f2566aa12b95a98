/*
 * AnalyticsEvent writes whichever implementation it holds under its "network" key.
 */
package app.analytics.events.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network part of an event: one network model, or the networks of a whole audit.
 */
public interface NetworkInfo {
    JSONObject toJson() throws JSONException;
}
