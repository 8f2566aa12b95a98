/*
 * Tracks one network adapter's fetch within a waterfall: its model, its timing fields and its
 * fetch result, which starts as the private NOT_FETCHED sentinel. setFetchResult swaps in the
 * first result under the entry's lock. Then, outside the lock, it tells the callback both the
 * result just offered and the one that holds. cancel uses fetchStartTime and timedOut to decide
 * whether an unfinished fetch is settled, and how.
 */
package app.mediation.config;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * One network of a running waterfall. Its first fetch result settles it; the callback hears every
 * result given, with the one that holds.
 */
public class NetworkEntry {

    /**
     * This value is compared by identity, so only this exact object means unsettled; a result
     * built with the same values still counts as settled.
     */
    private static final FetchResult NOT_FETCHED = new FetchResult(RequestFailure.SKIPPED, "Not fetched");

    public final NetworkAdapter adapter;
    public final NetworkModel networkModel;
    public volatile FetchResult fetchResult = NOT_FETCHED;
    public volatile boolean timedOut;
    public volatile long fetchStartTime;
    public Callback callback;
    public Utils.TimeSource timeTracker;

    public NetworkEntry(NetworkAdapter adapter, NetworkModel networkModel) {
        this.adapter = adapter;
        this.networkModel = networkModel;
    }

    public void setFetchResult(FetchResult result) {
        FetchResult holding;
        synchronized (this) {
            if (fetchResult == NOT_FETCHED) {
                fetchResult = result;
            }
            holding = fetchResult;
        }
        // The callback runs outside the lock, so a slow callback does not hold the lock while
        // other threads offer results.
        if (callback != null) {
            callback.onResult(result, holding);
        }
    }

    /**
     * Settles a started, unsettled fetch: with TIMEOUT when timed out, otherwise as skipped.
     */
    public void cancel(String reason) {
        synchronized (this) {
            // A fetchStartTime of 0 means the fetch never started, and such an entry keeps
            // NOT_FETCHED.
            if (fetchStartTime == 0 || fetchResult != NOT_FETCHED) {
                return;
            }
        }
        // If another result arrives between the check and this call, setFetchResult keeps that
        // other result, and the cancel result only reaches the callback as the offered value.
        setFetchResult(timedOut ? FetchResult.TIMEOUT : new FetchResult(RequestFailure.SKIPPED, reason));
    }

    @Override
    public String toString() {
        return "\n\t+-- " + networkModel.name + " [" + networkModel.getPlacementId() + "] - " + fetchResult;
    }

    public interface Callback {
        void onResult(FetchResult original, FetchResult latest);
    }
}
