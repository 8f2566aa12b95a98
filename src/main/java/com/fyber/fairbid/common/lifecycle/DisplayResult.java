/*
 * Display outcome. A null error means success, and a banner result is a success that also carries
 * a BannerWrapper.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * The outcome of showing an ad: a success, a banner creative ready to be shown (also a success),
 * or an error.
 */
public class DisplayResult {

    /**
     * The cast selects the Error constructor; a bare null would match both constructors and fail
     * to compile.
     */
    public static final DisplayResult SUCCESS = new DisplayResult((Error) null);
    /**
     * Shared result for showing an ad that is no longer available, for example a second show of a
     * MarketplaceCachedAd.
     */
    public static final DisplayResult NOT_READY = new DisplayResult(
            new Error(ErrorType.INTERNAL_ERROR, "Ad not ready", RequestFailure.UNKNOWN));

    public final Error error;
    public final BannerWrapper bannerWrapper;

    public DisplayResult(Error error) {
        this.error = error;
        // Error results never carry a banner, and banner results never carry an error, so
        // isSuccess is simply a null check on the error.
        this.bannerWrapper = null;
    }

    public DisplayResult(BannerWrapper bannerWrapper) {
        this.error = null;
        this.bannerWrapper = bannerWrapper;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public String getErrorMessage() {
        // Null on success, and likewise for getFetchFailure.
        return error != null ? error.message : null;
    }

    public RequestFailure getFetchFailure() {
        return error != null ? error.requestFailure : null;
    }

    @Override
    public String toString() {
        // An INTERNAL_ERROR result with message "Ad not ready" prints as
        // DisplayResult{INTERNAL_ERROR: Ad not ready}.
        return isSuccess() ? "DisplayResult{success}" : "DisplayResult{" + error.type + ": " + error.message + "}";
    }

    public enum ErrorType {
        REQUEST_ERROR,
        INTERNAL_ERROR
    }

    public static class Error {
        public final ErrorType type;
        public final String message;
        public final RequestFailure requestFailure;

        public Error(ErrorType type, String message, RequestFailure requestFailure) {
            this.type = type;
            this.message = message;
            this.requestFailure = requestFailure;
        }
    }
}
