/*
 * Serializes a list of network results as a "networks" array, one object per result. Each object
 * gives the network name, placement id, whether its fetch succeeded and whether it won. The list
 * is kept by reference, so results changed before toJson runs appear in the output.
 */
package app.analytics.events.model;

import com.fyber.fairbid.mediation.NetworkResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The network part of an event about a whole audit: every network's outcome.
 */
public class EventPayload implements NetworkInfo {

    public final List<NetworkResult> networkResults;

    public EventPayload(List<NetworkResult> networkResults) {
        this.networkResults = networkResults;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray networks = new JSONArray();
        // An empty list yields {"networks": []}, while a null list throws NullPointerException.
        for (NetworkResult result : networkResults) {
            networks.put(new JSONObject()
                    .put("network", result.getNetworkModel().name)
                    .put("placement_id", result.getNetworkModel().getPlacementId())
                    .put("fill", result.fetchResult.isSuccess())
                    .put("winner", result.winner));
        }
        return new JSONObject().put("networks", networks);
    }
}
