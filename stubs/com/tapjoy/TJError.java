// Stand-in for the Tapjoy SDK: only the members the adapter calls, answering connects, loads and shows locally.
package com.tapjoy;

/** Error passed to TJPlacementListener.onRequestFailure. */
public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
