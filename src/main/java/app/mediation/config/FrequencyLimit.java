package app.mediation.config;

import sdk.core.mediation.storage.database.impressions.CappingContext;

public interface FrequencyLimit {

    /**
     * Decides from the impressions in the capping context whether the ad unit or network with this
     * id may have another impression.
     */
    boolean isAllowed(int id, CappingContext cappingContext);
}
