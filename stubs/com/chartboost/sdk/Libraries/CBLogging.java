// Stand-in for the com.chartboost SDK: only the members the adapter calls, answering loads and shows locally.
package com.chartboost.sdk.Libraries;

public final class CBLogging {

    public enum Level { NONE, ALL }

    private CBLogging() {
    }
}
