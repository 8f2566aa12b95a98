// Stand-in for the com.chartboost SDK: only the members the adapter calls, answering loads and shows locally.
package com.chartboost.sdk.Model;

/** Passed to the didFailToLoad* delegate callbacks. */
public final class CBError {

    /** No ad is available for the location. */
    public static final int NO_AD_FOUND = 204;

    private final int code;
    private final String message;

    public CBError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "CBError{" + code + ", " + message + "}";
    }
}
