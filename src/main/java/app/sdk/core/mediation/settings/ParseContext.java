/*
 * Exposes the global configuration as a FallbackProvider, so parsing code can chain ad-unit
 * settings onto it.
 */
package app.sdk.core.mediation.settings;

import app.mediation.fallback.FallbackProvider;

/**
 * What parsing the configuration needs: the global configuration that supplies ad-unit defaults.
 */
public class ParseContext implements FallbackProvider {

    public final GlobalConfig globalConfig;

    public ParseContext(GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    @Override
    public Object get(String key) {
        // Every read goes straight to the global config, so it must be non-null by the time get is
        // called.
        return globalConfig.get(key);
    }
}
