/*
 * Static config values kept in volatile fields, so writes are visible to every thread;
 * auto-requesting stays on until set false, and appId starts null.
 */
package sdk.core;

/**
 * The state the SDK was started with.
 */
public final class SdkState {

    private SdkState() {
    }

    public static final class Config {
        public static volatile String appId;
        public static volatile boolean autoRequestingEnabled = true;

        private Config() {
        }

        public static boolean isAutoRequestingEnabled() {
            return autoRequestingEnabled;
        }
    }
}
