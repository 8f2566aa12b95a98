/*
 * Timing settings with the same int lookup and default chaining as ConfigDefaults; DEFAULT is one
 * shared instance.
 */
package app.sdk.core.mediation.settings;

/**
 * Timing settings (tta, auction timeout, fill cooldown) of the SDK or of an ad unit.
 */
public class GlobalConfig extends ConfigDefaults {

    public static final GlobalConfig DEFAULT = new GlobalConfig();
}
