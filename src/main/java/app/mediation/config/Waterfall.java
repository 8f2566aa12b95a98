/*
 * Runs a waterfall ad fetch over a placement's networks: the constructor builds one NetworkEntry
 * per configured network, in list order, and the shared entryIterator marks which entry comes
 * next. fetchEntry rejects an entry whose adapter did not start or whose caps are hit; otherwise
 * executeFetch asks the adapter to fetch and listens, on the scheduler, for completion and for the
 * network's own timeout. Each entry's callback leads to onFetchResult, which fetches the next
 * entry after a non-fill and finishes on a fill or when entries run out. scheduleAuditTimeout
 * bounds the whole run, and finishAuction completes resultFuture once with one NetworkResult per
 * entry.
 */
package app.mediation.config;

import app.analytics.events.AnalyticsEvent;
import app.analytics.events.AnalyticsEventType;
import app.analytics.events.AnalyticsTracker;
import app.analytics.events.adapters.ErrorDetail;
import sdk.core.mediation.concurrency.futures.FutureBridge;
import sdk.core.mediation.storage.database.impressions.CappingContext;

import android.os.Build;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents a waterfall audit - where the available networks are fetched one after another
 * until one of them fills.
 */
public class Waterfall {

    public final Placement placement;
    /**
     * One entry per element of networks, in the same order; this order is the order in which the
     * waterfall tries the networks.
     */
    public final Collection<NetworkEntry> entries = new ArrayList<>();
    public final List<NetworkModel> networks;
    public final List<NetworkModel> extraNetworks;
    public final AdapterPool adapterPool;
    public final int auditTimeout;
    public final ScheduledExecutorService scheduler;
    public final AnalyticsTracker analytics;
    public final MediationRequest request;
    public final CappingContext cappingContext;
    /**
     * Completed by finishAuction. Its isDone state is what makes finishAuction and
     * onAuctionTimeout run at most once.
     */
    public final SettableFuture<List<NetworkResult>> resultFuture;
    public final Utils.TimeSource timeTracker;

    /**
     * Set on a fill or on the audit timeout. From then on onFetchResult ignores every callback.
     */
    public boolean finished = false;
    /**
     * Cursor into entries shared by buildEntries and onFetchResult. It is an ArrayList iterator,
     * so adding to entries after buildEntries would make its next call throw
     * ConcurrentModificationException.
     */
    public Iterator<NetworkEntry> entryIterator;

    /**
     * Copies the builder's values. When the builder has no tracker, analytics falls back to the
     * AnalyticsTracker singleton.
     */
    public Waterfall(WaterfallBuilder waterfallBuilder) {
        this.placement = WaterfallBuilder.getPlacement(waterfallBuilder);
        this.networks = WaterfallBuilder.getNetworks(waterfallBuilder);
        this.extraNetworks = WaterfallBuilder.getExtraNetworks(waterfallBuilder);
        this.adapterPool = WaterfallBuilder.getAdapterPool(waterfallBuilder);
        this.auditTimeout = WaterfallBuilder.getAuditTimeout(waterfallBuilder);
        this.scheduler = WaterfallBuilder.getScheduler(waterfallBuilder);
        this.request = WaterfallBuilder.getRequest(waterfallBuilder);
        this.cappingContext = WaterfallBuilder.getCappingContext(waterfallBuilder);
        this.timeTracker = WaterfallBuilder.getTimeTracker(waterfallBuilder);
        AnalyticsTracker analytics = WaterfallBuilder.getAnalytics(waterfallBuilder);
        this.analytics = analytics != null ? analytics : AnalyticsTracker.getInstance();
        this.resultFuture = SettableFuture.create();

        // Runs last because it reads networks, adapterPool and timeTracker, which must already be
        // assigned.
        buildEntries();
    }

    /**
     * Triggered by an audit timeout - The auction took too long, a.k.a. took more than the
     * auction timeout configured. All the entries are cancelled and the auction is finished
     * right away.
     * @param totalTimeSeconds The total timeout in seconds
     */
    private void onAuctionTimeout(long totalTimeSeconds) {
        // If the auction already finished through a fill or through running out of networks, the
        // timeout does nothing.
        if (resultFuture.isDone()) {
            return;
        }

        finished = true;
        Logger.debug("Waterfall - Time to auction of "
                + totalTimeSeconds
                + " seconds has expired.");

        // Every entry is marked and cancelled, including entries that were never fetched.
        for (NetworkEntry entry : entries) {
            entry.timedOut = true;
            entry.cancel("Timeout has been reached");
        }

        // The results reported are whatever each entry holds at this moment.
        finishAuction();
    }

    /**
     * Triggered by a fetch attempt from a single network - It will try to get a fill from another
     * network in case of a non fill.
     * @param entryWithResult The network that was just fetched
     * @param originalResult the original fetch result
     * @param finalResult the latest fetch result
     */
    private void onFetchResult(NetworkEntry entryWithResult,
                               FetchResult originalResult,
                               FetchResult finalResult) {
        // Once a fill or the audit timeout has ended the run, late callbacks from other networks
        // change nothing.
        if (finished) {
            // already set
            return;
        }
        if (finalResult.isSuccess()) {
            Logger.debug("Waterfall - Got a fill from " + entryWithResult.networkModel.name);
            finished = true;
            // Every entry is cancelled, the winning one included, before the results are
            // collected.
            for (NetworkEntry entry : entries) {
                entry.cancel("Waterfall audit stopped");
            }
        } else {
            // Logs the failure stored on the entry, which may differ from finalResult.
            FetchResult fetchResult = entryWithResult.fetchResult;
            Logger.debug("Waterfall - Fetch was not successful for " +
                    entryWithResult.networkModel.name +
                    " - Reason: " +
                    fetchResult.getFetchFailure());

            // A network that timed out neither advances the waterfall nor finishes it. The auction
            // stays open until something else calls finishAuction, such as the audit timeout.
            if (originalResult == FetchResult.TIMEOUT) {
                return;
            }

            boolean shouldTryNext = false;
            // Moves on only while entries remain and no entry already holds a successful result.
            // For example, with three networks where the first returned no fill, the second is
            // fetched next.
            if (entryIterator.hasNext() && !finished) {
                boolean alreadyGotAResult = false;
                for (NetworkEntry networkEntry : entries) {
                    if (networkEntry.fetchResult.isSuccess()) {
                        alreadyGotAResult = true;
                        break;
                    }
                }

                if (!alreadyGotAResult) {
                    shouldTryNext = true;
                }
            }

            if (shouldTryNext) {
                // The next entry is taken from the shared iterator, so each entry is handed to
                // fetchEntry here at most once.
                NetworkEntry next = entryIterator.next();
                fetchEntry(next);
                return;
            }

            Logger.debug("Waterfall - No more networks to fetch in the waterfall");
        }

        // Reached on a fill, or on a non-fill with no entry left to try.
        finishAuction();
    }

    /**
     * Handles the outcome of a single network fetch attempt - stores the result on the entry and
     * tracks a fill or a no fill.
     * @param entry The network that was fetched
     * @param result The fetch result, if any
     * @param t an error that might have occurred.
     */
    private void onFetchCompleted(NetworkEntry entry, FetchResult result, Throwable t) {
        // Latency counts from fetchStartTime, which executeFetch stamps just before calling the
        // adapter.
        long fetchTime = System.currentTimeMillis() - entry.fetchStartTime;

        if (result != null) {
            entry.setFetchResult(result);

            // A fill reports a fill event with its latency and returns early, so it is never also
            // counted as a no-fill.
            if (result.isSuccess()) {
                AnalyticsEvent event = analytics.eventFactory.create(AnalyticsEventType.TPN_FETCH_FILL);
                analytics.withFetchInfo(event, entry);
                event.requestInfo = analytics.toRequestInfo(request);
                event.params.put("latency", fetchTime);
                analytics.reporter.report(event);

                return;
            }
        } else {
            // A timeout cause only marks the entry TIMEOUT and returns. Its analytics event is
            // sent later by finishAuction.
            if (t != null && t.getCause() instanceof TimeoutException) {
                entry.setFetchResult(FetchResult.TIMEOUT);
                return;
            } else if (t != null) {
                // Any other error becomes an UNKNOWN failure that carries the error's message;
                // with neither a result nor an error, a fixed message is used.
                entry.setFetchResult(new FetchResult(RequestFailure.UNKNOWN, t.getMessage()));
            } else {
                entry.setFetchResult(new FetchResult(RequestFailure.UNKNOWN,
                        "Unknown error occurred"));
            }
        }

        // Reached for a non-success result and for errors other than timeouts.
        analytics.trackTpnFetchNoFill(request, entry, fetchTime);
    }

    /**
     * Finishes the auction - triggering the result future.
     * Also, it gets all the network results calculated from every network.
     */
    public final void finishAuction() {
        // The first caller completes the future; later calls from the timeout or from another
        // callback return here.
        if (resultFuture.isDone()) {
            return;
        }

        // Builds one result per entry in waterfall order, including entries that were never
        // fetched.
        List<NetworkResult> networkResults = new ArrayList<>(entries.size());

        for (NetworkEntry entry : entries) {
            FetchResult fetchResult = entry.fetchResult;
            NetworkModel networkModel = entry.networkModel;
            NetworkResult.Builder builder =
                    new NetworkResult.Builder(fetchResult, networkModel, entry.adapter);

            builder.setPricingValue(networkModel.pricingValue);

            //no adapter
            NetworkAdapter adapter = entry.adapter;
            // An entry without an adapter gets no demand source.
            if (adapter != null) {
                builder.setDemandSource(adapter.getMarketingName());
            }

            // An entry whose stored result is a success is flagged as the winner.
            if (entry.fetchResult.isSuccess()) {
                builder.setAsWinner();
            }

            networkResults.add(builder.build());

            // Timeout events are sent here rather than in onFetchCompleted, with latency since the
            // fetch started and the network's configured timeout.
            if (fetchResult.getFetchFailure() != null
                    && fetchResult.getFetchFailure().requestFailure == RequestFailure.TIMEOUT) {
                long elapsedTime = System.currentTimeMillis() - entry.fetchStartTime;
                AnalyticsEvent event = analytics.eventFactory.create(AnalyticsEventType.TPN_FETCH_TIMEOUT);
                analytics.withFetchInfo(event, entry);
                event.requestInfo = analytics.toRequestInfo(request);
                event.params.put("latency", elapsedTime);
                event.params.put("tmn_timeout", entry.networkModel.getTimeout());
                analytics.reporter.report(event);
            }
        }

        // Completing the future hands the collected results to whoever waits on it.
        resultFuture.set(networkResults);
    }

    /**
     * Tries to fetch in an entry.
     * It will check first if the adapter was started and if the network have caps, if so - the
     * entry will be set to do not fetch.
     * Otherwise, it will try to fetch
     * @param entry the entry we wish to fetch
     */
    public final void fetchEntry(NetworkEntry entry) {
        // Entry point for fetching one entry; onFetchResult calls it for each later entry in the
        // waterfall.
        NetworkModel networkModel = entry.networkModel;
        String networkName = networkModel.name;

        Logger.debug("Waterfall - checking entry: " + networkName);

        NetworkAdapter adapter = entry.adapter;
        // A null adapter means the pool returned none in buildEntries. The entry is marked
        // ADAPTER_NOT_STARTED, and the pool's stored start error for this network name is
        // reported, or ErrorDetail.UNKNOWN when none is stored.
        if (adapter == null) {
            Logger.debug("Waterfall - " + networkName + " - Rejected, adapter failed to start");
            entry.setFetchResult(FetchResult.ADAPTER_NOT_STARTED);
            Map<String, ErrorDetail> startErrors = adapterPool.startErrors;
            ErrorDetail storedError = ErrorDetail.UNKNOWN;
            // Both branches give the same value: the stored error if present, otherwise UNKNOWN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                storedError = startErrors.getOrDefault(networkName, storedError);
            } else {
                ErrorDetail foundError = startErrors.get(networkName);
                if (foundError != null) {
                    storedError = foundError;
                }
            }
            AnalyticsEvent event = analytics.eventFactory.create(AnalyticsEventType.TPN_FETCH_ADAPTER_NOT_STARTED);
            analytics.withFetchInfo(event, entry);
            event.requestInfo = analytics.toRequestInfo(request);
            event.params.put("error_message", storedError.message);
            analytics.reporter.report(event);
            return;
        }

        // A capped network is marked CAPPED, reported, and never reaches the adapter.
        if (!isEntryAllowedToFetch(networkModel)) {
            entry.setFetchResult(FetchResult.CAPPED);
            AnalyticsEvent event = analytics.eventFactory.create(AnalyticsEventType.TPN_FETCH_CAPPED);
            analytics.withFetchInfo(event, entry);
            event.requestInfo = analytics.toRequestInfo(request);
            analytics.reporter.report(event);
            return;
        }

        // Options carry the network name, ad type, the network's placement id and the placement
        // itself.
        FetchOptions.Builder optionsBuilder = FetchOptions.builder(networkName, placement.getAdType());
        optionsBuilder.networkInstanceId = networkModel.getPlacementId();
        optionsBuilder.placement = placement;
        // Banner options are added only for banner placements that have a request.
        if (placement.getAdType() == Constants.AdType.BANNER && request != null) {
            optionsBuilder.bannerOptions = request.getInternalBannerOptions();
        }
        FetchOptions fetchOptions = new FetchOptions(optionsBuilder);

        executeFetch(entry, adapter, fetchOptions);
    }

    /**
     * Checks if the entry still have all of the caps and stuff fulfilled to make a request.
     * @param networkModel - the network data on the entry
     * @return if the entry is allowed to make this ad call.
     */
    private boolean isEntryAllowedToFetch(NetworkModel networkModel) {
        // Caps are checked against the shared cappingContext, using the network id rather than its
        // name.
        final String networkName = networkModel.name;

        boolean capped = false;
        // The first cap for which isAllowed returns false marks the network capped and stops the
        // loop. An empty cap list always lets the fetch go ahead.
        for (FrequencyLimit cap : networkModel.frequencyLimits) {
            if (!cap.isAllowed(networkModel.networkId, cappingContext)) {
                capped = true;
                break;
            }
        }

        if (capped) {
            Logger.debug("Waterfall - "
                    + networkName + " - Ad fetch not allowed for network: \""
                    + networkName + "\"");
            return false;
        }

        return true;
    }

    public final void executeFetch(NetworkEntry entry, NetworkAdapter adapter, FetchOptions
            fetchOptions) {
        // An attempt event is reported for every fetch that reaches an adapter.
        AnalyticsEvent event = analytics.eventFactory.create(AnalyticsEventType.TPN_FETCH_ATTEMPT);
        analytics.withFetchInfo(event, entry);
        event.requestInfo = analytics.toRequestInfo(request);
        analytics.reporter.report(event);

        // The stamp is taken after the attempt event and before the fetch call. onFetchCompleted and
        // finishAuction measure latency from it.
        entry.fetchStartTime = System.currentTimeMillis();

        // The adapter's future is observed by two listeners, and both run on the scheduler.
        SettableFuture<FetchResult> fetchNetworkFuture = adapter.fetch(fetchOptions);

        // Handle the fetch result or error
        fetchNetworkFuture.addListener(
                (result, t) -> onFetchCompleted(entry, result, t),
                scheduler);

        // Only handle the timeout of the network fetch
        FutureBridge.withTimeout(
                fetchNetworkFuture,
                scheduler,
                entry.networkModel.getTimeout(),
                TimeUnit.SECONDS
        ).addListener((result, t) -> {
            // This wrapped future only serves to mark the entry TIMEOUT once the network's
            // timeout, counted in seconds, has passed; fills and errors are handled by the first
            // listener.
            if (t != null && t.getCause() instanceof TimeoutException) {
                entry.setFetchResult(FetchResult.TIMEOUT);
            }
        }, scheduler);
    }

    /**
     * Walks networks in order and builds each entry with its adapter, a callback into
     * onFetchResult and the shared time source. An empty network list leaves entries empty and the
     * iterator exhausted.
     */
    public final void buildEntries() {
        for (int i = 0; i < networks.size(); i++) {
            NetworkModel model = networks.get(i);

            NetworkAdapter networkAdapter;
            // The pool is locked while an adapter is taken, so this lookup is serialized with any
            // other code that synchronizes on the same pool.
            synchronized (adapterPool) {
                networkAdapter = adapterPool.getAdapter(model.name, true);
            }

            NetworkEntry networkEntry = new NetworkEntry(networkAdapter, model);
            networkEntry.callback = (originalResult, finalResult) -> {
                onFetchResult(networkEntry, originalResult, finalResult);
            };
            networkEntry.timeTracker = timeTracker;
            entries.add(networkEntry);
        }

        // The iterator is created only after every entry has been added, so it sees the full list.
        entryIterator = entries.iterator();
    }

    public final void scheduleAuditTimeout() {
        // Integer division is used only for the log. For example, 2500 ms is logged as 2 seconds,
        // while the delay stays 2500 ms.
        final long totalTimeOutInSec = auditTimeout / 1000;

        Logger.debug("Waterfall - Setting audit timeout for " + auditTimeout + " ms");
        // auditTimeout is in milliseconds. With the builder's default of 0, the timeout fires
        // almost at once.
        scheduler.schedule(() -> onAuctionTimeout(totalTimeOutInSec),
                auditTimeout,
                TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\nWaterfall Mediation Networks:");

        if (entries.isEmpty()) {
            stringBuilder.append("\t+-- None");
        } else {
            for (NetworkEntry entry : entries) {
                stringBuilder.append("\t");
                stringBuilder.append(entry);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Gathers the inputs for Waterfall through public fields that callers set directly. scheduler,
     * the network lists and timeTracker get defaults. auditTimeout stays 0, and request and
     * analytics stay null, unless a caller sets them.
     */
    public static class WaterfallBuilder {
        public final Placement placement;
        public final ScheduledExecutorService scheduler;
        public List<NetworkModel> networks;
        public List<NetworkModel> extraNetworks;
        public final CappingContext cappingContext;
        public final AdapterPool adapterPool;
        public int auditTimeout;
        public MediationRequest request;
        public Utils.TimeSource timeTracker;
        public AnalyticsTracker analytics;

        public WaterfallBuilder(Placement placement,
                                AdapterPool adapterPool,
                                CappingContext cappingContext) {
            // The default scheduler is the shared ExecutorPool instance, so every callback and
            // timeout of the waterfall runs there.
            this.scheduler = ExecutorPool.getInstance();
            this.networks = Collections.emptyList();
            this.extraNetworks = Collections.emptyList();
            this.timeTracker = new Utils.TimeSource();
            this.placement = placement;
            this.adapterPool = adapterPool;
            this.cappingContext = cappingContext;
        }

        /**
         * These static getters are what the Waterfall constructor reads, so their values are fixed
         * at that moment; later changes to the builder do not reach the waterfall.
         */
        public static Placement getPlacement(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.placement;
        }

        public static List<NetworkModel> getNetworks(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.networks;
        }

        public static List<NetworkModel> getExtraNetworks(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.extraNetworks;
        }

        public static AdapterPool getAdapterPool(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.adapterPool;
        }

        public static int getAuditTimeout(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.auditTimeout;
        }

        public static ScheduledExecutorService getScheduler(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.scheduler;
        }

        public static MediationRequest getRequest(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.request;
        }

        public static CappingContext getCappingContext(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.cappingContext;
        }

        public static Utils.TimeSource getTimeTracker(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.timeTracker;
        }

        public static AnalyticsTracker getAnalytics(WaterfallBuilder waterfallBuilder) {
            return waterfallBuilder.analytics;
        }
    }
}
