// Stand-in for the com.vungle.warren SDK: only the version constants the adapter reads by reflection.
package com.vungle.warren;

public final class BuildConfig {
    /** Read by the adapter as the SDK's marketing version. */
    public static final String VERSION_NAME = "6.10.2";
    /** major * 10000 + minor * 100 + patch; the adapter requires at least 60324. */
    public static final int VERSION_CODE = 61002;

    private BuildConfig() {
    }
}
