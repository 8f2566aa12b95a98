// Stand-in for the Tapjoy SDK: only the members the adapter calls, answering connects, loads and shows locally.
package com.tapjoy;

/** Outcome of Tapjoy.connect, called on the main looper. */
public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
