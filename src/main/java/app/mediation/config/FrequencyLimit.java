package app.mediation.config;

import sdk.core.mediation.storage.database.impressions.CappingContext;

public interface FrequencyLimit {

    /**
     * Decides from the impression count and capping context whether an impression may proceed.
     */
    boolean isAllowed(int impressionsCount, CappingContext cappingContext);
}
