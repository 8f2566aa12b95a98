/*
 * A value key that pairs an ad type with a network instance id, for use in hash maps and sets.
 * equals compares the enum by identity and the id with Objects.equals, so two null ids match.
 * hashCode hashes the same two fields to stay consistent with equals.
 */
package app.mediation.fetch;

import com.fyber.fairbid.internal.Constants;

import java.util.Objects;

/**
 * Identifies a fetch state machine: the ad type and the network instance id.
 */
public final class FetchKey {

    public final Constants.AdType adType;
    public final String networkInstanceId;

    public FetchKey(Constants.AdType adType, String networkInstanceId) {
        this.adType = adType;
        this.networkInstanceId = networkInstanceId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FetchKey)) {
            return false;
        }
        FetchKey key = (FetchKey) other;
        return adType == key.adType && Objects.equals(networkInstanceId, key.networkInstanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(adType, networkInstanceId);
    }
}
