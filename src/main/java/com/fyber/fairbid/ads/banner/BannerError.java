/*
 * Banner failure passed to BannerListener.onError, pairing a failure kind with a message.
 */
package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.RequestFailure;

public class BannerError {

    public final String message;
    public final RequestFailure failure;

    public BannerError(String message, RequestFailure failure) {
        this.message = message;
        this.failure = failure;
    }

    @Override
    public String toString() {
        // NO_FILL with message "none" prints as BannerError{NO_FILL, 'none'}.
        return "BannerError{" + failure + ", '" + message + "'}";
    }
}
