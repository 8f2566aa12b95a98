package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * Why a fetch did not fill: the failure kind (a) and a message (b).
 */
public class FetchFailure {

    public final RequestFailure a;
    public final String b;

    public FetchFailure(RequestFailure requestFailure, String message) {
        this.a = requestFailure;
        this.b = message;
    }

    @Override
    public String toString() {
        return "FetchFailure{" + a + ", '" + b + "'}";
    }
}
