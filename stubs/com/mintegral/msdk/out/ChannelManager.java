// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.out;

/** Holds the integration channel tag set before init. */
public final class ChannelManager {

    private static volatile String channel;

    private ChannelManager() {
    }

    public static void setChannel(String value) {
        channel = value;
    }
}
