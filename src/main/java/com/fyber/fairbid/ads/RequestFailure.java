/*
 * Failure kinds shared by fetch results, display errors and banner errors.
 */
package com.fyber.fairbid.ads;

/**
 * Why a request or fetch failed.
 */
public enum RequestFailure {
    UNKNOWN,
    NO_FILL,
    TIMEOUT,
    SKIPPED,
    CONFIGURATION_ERROR,
    INTERNAL,
    NETWORK_ERROR,
    REMOTE_ERROR
}
