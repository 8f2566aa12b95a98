// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.out;

import com.mintegral.msdk.system.a_2;

/** Hands out the single SDK object. */
public final class MIntegralSDKFactory {

    private static final a_2 SDK = new a_2();

    private MIntegralSDKFactory() {
    }

    public static a_2 getMIntegralSDK() {
        return SDK;
    }
}
