/*
 * An immutable value pairing a network's bidding session (app id and token) with the entry's
 * placement id and instance data, ready for an auction request; fields are stored as given,
 * without checks.
 */
package com.fyber.fairbid.mediation.pmn;

import java.util.Map;

/**
 * One programmatic bid of the auction request.
 */
public class ProgrammaticNetworkInfo {

    public final String networkName;
    public final String appId;
    public final String placementId;
    public final String token;
    public final Map<String, Object> instanceData;

    public ProgrammaticNetworkInfo(String networkName, String appId, String placementId, String token,
                                   Map<String, Object> instanceData) {
        this.networkName = networkName;
        this.appId = appId;
        this.placementId = placementId;
        this.token = token;
        this.instanceData = instanceData;
    }
}
