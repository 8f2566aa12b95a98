package app.mediation.config;

import app.sdk.core.mediation.config.capping.CappingContext;

public interface FrequencyLimit {

    /**
     * Decides from the impression count and capping context whether an impression may proceed.
     */
    boolean isAllowed(int impressionsCount, CappingContext cappingContext);
}
