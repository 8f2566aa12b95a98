/*
 * Fetch failure as a failure kind plus a message. It backs FetchResult and DisplayableFetchResult.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Why a fetch did not fill: the failure kind and a message.
 */
public class FetchFailure {

    public final RequestFailure requestFailure;
    public final String message;

    public FetchFailure(RequestFailure requestFailure, String message) {
        this.requestFailure = requestFailure;
        this.message = message;
    }

    @Override
    public String toString() {
        // TIMEOUT with "Fetch timed out" prints as FetchFailure{TIMEOUT, 'Fetch timed out'}.
        return "FetchFailure{" + requestFailure + ", '" + message + "'}";
    }
}
