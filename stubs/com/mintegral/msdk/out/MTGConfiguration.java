// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.out;

/** Read reflectively by the adapter for its marketing version. */
public final class MTGConfiguration {

    public static final String SDK_VERSION = "1.0.0";

    private MTGConfiguration() {
    }
}
