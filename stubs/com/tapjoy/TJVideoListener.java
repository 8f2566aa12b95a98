// Stand-in for the Tapjoy SDK: only the members the adapter calls, answering connects, loads and shows locally.
package com.tapjoy;

/**
 * Video callbacks. There is no setter: a placement listener that also implements this interface
 * gets them from its placement's show.
 */
public interface TJVideoListener {
    void onVideoComplete(TJPlacement placement);
}
