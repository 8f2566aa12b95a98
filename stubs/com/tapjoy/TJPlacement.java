// Stand-in for the Tapjoy SDK: only the members the adapter calls, answering connects, loads and shows locally.
package com.tapjoy;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * One named placement. requestContent fills it unless the name starts with "nofill"; showContent
 * uses up the content. All callbacks are posted on the main looper.
 */
public class TJPlacement {
    private static final int ERROR_NOT_CONNECTED = 1;
    private static final int ERROR_NO_PLACEMENT_NAME = 2;

    /** The auction data of the last requestContent call (null when it had none). */
    public static volatile HashMap requestedAuctionData;

    private final String name;
    private final TJPlacementListener listener;
    private volatile boolean contentAvailable;
    private String mediationName;
    private String adapterVersion;
    private HashMap auctionData;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setAuctionData(HashMap auctionData) {
        this.auctionData = auctionData;
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    /**
     * Fails when not connected or unnamed. A "nofill..." name gets onRequestSuccess with no
     * content; any other name gets onRequestSuccess then onContentReady.
     */
    public void requestContent() {
        requestedAuctionData = auctionData;
        Tapjoy.post(() -> {
            if (!Tapjoy.isConnected()) {
                fail(ERROR_NOT_CONNECTED, "Not connected");
            } else if (TextUtils.isEmpty(name)) {
                fail(ERROR_NO_PLACEMENT_NAME, "No placement name");
            } else if (name.startsWith("nofill")) {
                contentAvailable = false;
                if (listener != null) {
                    listener.onRequestSuccess(this);
                }
            } else {
                contentAvailable = true;
                if (listener != null) {
                    listener.onRequestSuccess(this);
                    listener.onContentReady(this);
                }
            }
        });
    }

    /**
     * Shows loaded content: onContentShow, onClick, onVideoComplete (when the listener is also a
     * TJVideoListener), onContentDismiss. Without content nothing is reported.
     */
    public void showContent() {
        if (!contentAvailable) {
            return;
        }
        contentAvailable = false;
        if (listener == null) {
            return;
        }
        Tapjoy.post(() -> listener.onContentShow(this));
        // Every show posts a click and, for video listeners, a completed video, whereas the real
        // SDK reports these only when they happen.
        Tapjoy.post(() -> listener.onClick(this));
        if (listener instanceof TJVideoListener) {
            TJVideoListener videoListener = (TJVideoListener) listener;
            Tapjoy.post(() -> videoListener.onVideoComplete(this));
        }
        Tapjoy.post(() -> listener.onContentDismiss(this));
    }

    private void fail(int code, String message) {
        contentAvailable = false;
        if (listener != null) {
            listener.onRequestFailure(this, new TJError(code, message));
        }
    }
}
