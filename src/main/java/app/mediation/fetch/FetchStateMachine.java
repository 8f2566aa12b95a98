/*
 * Holds the fetch state, cached ad and result future for one fetch of an ad type from a network
 * instance. FetchStateMachineStore reads state and cachedAd under this object's lock, and setState
 * takes the same lock.
 */
package app.mediation.fetch;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

public class FetchStateMachine {

    public NetworkAdapter.FetchState state = NetworkAdapter.FetchState.init;
    public CachedAd cachedAd;
    /**
     * Each machine starts with its own unset future, so replacing the machine in the store also
     * gives a new future.
     */
    public SettableFuture<FetchResult> fetchFuture = SettableFuture.create();
    public final FetchOptions fetchOptions;

    public FetchStateMachine(FetchOptions fetchOptions) {
        this.fetchOptions = fetchOptions;
    }

    @Override
    public String toString() {
        return "FetchStateMachine{" +
                "state=" + state +
                ", cachedAd=" + cachedAd +
                ", fetchOptions=" + fetchOptions +
                '}';
    }

    /**
     * Setting the current state again does nothing and logs nothing; only a real change is logged,
     * with old and new state.
     */
    public final synchronized void setState(NetworkAdapter.FetchState state) {
        if (this.state != state) {
            Logger.info(fetchOptions.getNetworkName() + " - " + fetchOptions.getAdType() + " - switching state: " + this.state + " -> " + state);
            this.state = state;
        }
    }
}
