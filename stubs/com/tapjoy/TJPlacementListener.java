// Stand-in for the Tapjoy SDK: only the members the adapter calls, answering connects, loads and shows locally.
package com.tapjoy;

/** Placement request and show callbacks, all called on the main looper. */
public interface TJPlacementListener {
    /** The request finished; isContentAvailable() tells whether there is an ad (false = no fill). */
    void onRequestSuccess(TJPlacement placement);

    void onRequestFailure(TJPlacement placement, TJError error);

    /** Follows onRequestSuccess when there is content; the placement can now be shown. */
    void onContentReady(TJPlacement placement);

    void onContentShow(TJPlacement placement);

    void onClick(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);
}
