/*
 * Fetch outcome. A null FetchFailure means a fill. The shared constants cover timeout, capping and
 * an adapter that is not started, so these common failures reuse one instance.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * The outcome of a network fetch: a fill, or a failure.
 */
public class FetchResult {

    /**
     * Shared and immutable, so these instances can be returned to any number of callers.
     */
    public static final FetchResult TIMEOUT = new FetchResult(RequestFailure.TIMEOUT, "Fetch timed out");
    public static final FetchResult CAPPED = new FetchResult(RequestFailure.SKIPPED, "Network is capped");
    public static final FetchResult ADAPTER_NOT_STARTED =
            new FetchResult(RequestFailure.CONFIGURATION_ERROR, "Adapter not started");

    private final FetchFailure fetchFailure;

    /**
     * A fill.
     */
    protected FetchResult() {
        // Only subclasses can call this constructor, so a successful result always comes from a
        // subclass.
        this.fetchFailure = null;
    }

    public FetchResult(FetchFailure fetchFailure) {
        this.fetchFailure = fetchFailure;
    }

    public FetchResult(RequestFailure requestFailure, String message) {
        this(new FetchFailure(requestFailure, message));
    }

    public boolean isSuccess() {
        return fetchFailure == null;
    }

    /**
     * Null on success.
     */
    public FetchFailure getFetchFailure() {
        return fetchFailure;
    }

    @Override
    public String toString() {
        // A fill prints as FetchResult{fill}. CAPPED prints as FetchResult{FetchFailure{SKIPPED,
        // 'Network is capped'}}.
        return isSuccess() ? "FetchResult{fill}" : "FetchResult{" + fetchFailure + "}";
    }
}
