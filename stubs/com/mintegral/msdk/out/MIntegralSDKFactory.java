// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.out;

import com.mintegral.msdk.system.a;

/** Hands out the single SDK object. */
public final class MIntegralSDKFactory {

    private static final a SDK = new a();

    private MIntegralSDKFactory() {
    }

    public static a getMIntegralSDK() {
        return SDK;
    }
}
