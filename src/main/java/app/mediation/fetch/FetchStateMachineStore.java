/*
 * Hands out the fetch state machine for an ad type and network instance, reusing the stored one
 * unless it must be replaced. A new machine is created and stored when none exists, when the new
 * or the stored fetch options ask to discard the cache, or when the stored machine is ready but
 * its cached ad is no longer available.
 */
package app.mediation.fetch;

import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FetchStateMachineStore {

    /**
     * maps unique identifiers to their corresponding fetch state machines
     */
    public final Map<FetchKey, FetchStateMachine> stateMachines = new ConcurrentHashMap<>();

    public FetchStateMachine acquireStateMachine(FetchOptions fetchOptions) {
        // Two requests with the same ad type and network instance id share one entry, whatever
        // their other options.
        FetchKey fetchKey = new FetchKey(fetchOptions.getAdType(), fetchOptions.getNetworkInstanceId());
        FetchStateMachine fetchStateMachine = this.stateMachines.get(fetchKey);

        // Check if the cache should be discarded
        boolean shouldDiscardFsm = fetchStateMachine == null
                || fetchOptions.shouldDiscardCache()
                || fetchStateMachine.fetchOptions.shouldDiscardCache();

        if (!shouldDiscardFsm) {
            NetworkAdapter.FetchState state;
            synchronized (fetchStateMachine) {
                state = fetchStateMachine.state;
            }
            if (state == NetworkAdapter.FetchState.ready) {
                CachedAd cachedAd;
                synchronized (fetchStateMachine) {
                    cachedAd = fetchStateMachine.cachedAd;
                }
                // In the ready state a cached ad is expected to be set; a machine in any other
                // state is reused without checking it.
                shouldDiscardFsm = !cachedAd.isAvailable();
            }
        }

        if (shouldDiscardFsm) {
            fetchStateMachine = new FetchStateMachine(fetchOptions);
            // put replaces the old entry; holders of the old machine keep it, but later calls get
            // the new one.
            this.stateMachines.put(fetchKey, fetchStateMachine);
        }

        return fetchStateMachine;
    }
}
