// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

/** Read reflectively by the adapter for its marketing version. */
public final class BuildConfig {

    public static final String VERSION_NAME = "1.0.0";

    private BuildConfig() {
    }
}
