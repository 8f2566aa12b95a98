/*
 * Carries one network's demand type, name and placement id, plus an optional position and network
 * id, and writes them as JSON. Any of these may be null. JSONObject.put drops a key whose value is
 * null, so a missing position or network id leaves no key rather than a JSON null.
 */
package app.analytics.events.model;

import com.fyber.fairbid.mediation.display.NetworkModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One network model of an event. Position and network id may be absent (null).
 */
public class NetworkModelInfo implements NetworkInfo {

    public final NetworkModel.DemandType demandType;
    public final String networkName;
    public final String placementId;
    public final Integer position;
    public final Integer networkId;

    public NetworkModelInfo(NetworkModel.DemandType demandType, String networkName, String placementId, Integer position,
                            Integer networkId) {
        this.demandType = demandType;
        this.networkName = networkName;
        this.placementId = placementId;
        this.position = position;
        this.networkId = networkId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("demand_type", demandType != null ? demandType.name() : null)
                .put("network", networkName)
                .put("placement_id", placementId)
                .put("position", position)
                .put("network_id", networkId);
    }
}
