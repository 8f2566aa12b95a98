/*
 * Base for settings objects that read a key through the holder's lookup and coerce the result to
 * an int. Defaults are attached by applyDefaults before values are read.
 */
package app.sdk.core.mediation.settings;

import app.mediation.fallback.FallbackProvider;
import app.mediation.fallback.FallbackProviderHolder;

/**
 * Settings whose missing values come from defaults applied to them.
 */
public abstract class ConfigDefaults extends FallbackProviderHolder {

    public void applyDefaults(FallbackProvider defaults) throws FallbackProviderException {
        set(defaults);
    }

    /**
     * The own value, else the default, else the fallback; a number is read as an int.
     */
    public int getValue(String key, int fallback) {
        Object value = get(key);
        if (value instanceof Number) {
            // A Double of 3.9 becomes 3, because intValue truncates.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // "30" parses to 30. "3.5", "abc" and an empty string throw NumberFormatException,
                // and the given fallback is returned.
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        // A missing key, a Boolean or any other type also yields the fallback.
        return fallback;
    }
}
