/*
 * Defines the base of a network adapter. AdapterPool calls configure, then onInit and onStart, and
 * adapterStarted records whether the start succeeded. fetch keeps one state machine for each ad
 * type and network instance: it moves from init to fetching to ready, and concurrent callers share
 * one future. show takes the ready ad and drops its machine, so the next fetch loads a new ad.
 * Completion listeners run on the shared executor pool, and uiThreadExecutorService posts work to
 * the main thread.
 */
package com.fyber.fairbid.mediation.abstr;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import app.mediation.fetch.FetchKey;
import app.mediation.fetch.FetchStateMachine;
import app.mediation.fetch.FetchStateMachineStore;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.request.MediationRequest;

import mediation.events.IntegrationError;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The base of every network adapter. The pool configures and starts it; fetch and show go through
 * its fetch state machines, so a ready, available ad is reused until it is shown.
 */
public abstract class NetworkAdapter {

    /**
     * Runs tasks on the Android main thread, in order.
     */
    public final ExecutorService uiThreadExecutorService = new MainThreadExecutorService();
    /**
     * The fetch completion listener runs here, not on the thread that called fetch.
     */
    public final ExecutorService executorService = ExecutorPool.getInstance();
    /**
     * Completes with TRUE once the adapter has started, or FALSE when its start failed.
     */
    public final SettableFuture<Boolean> adapterStarted = SettableFuture.create();
    /**
     * Holds one state machine per FetchKey, which is the ad type plus the network instance id, as
     * show builds it.
     */
    public final FetchStateMachineStore fetchStateMachineStore = new FetchStateMachineStore();
    /**
     * Null until configure runs, so getConfiguration and isConfigEmpty need configure to have been
     * called first.
     */
    private AdapterConfiguration configuration;
    private ContextReference contextReference;

    public abstract boolean areCredentialsAvailable();

    public abstract List<String> getActivities();

    public abstract EnumSet<Constants.AdType> getAllAdTypeCapabilities();

    public abstract EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities();

    public abstract List<String> getCredentialsInfo();

    public abstract int getIconResource();

    public abstract int getInstanceNameResource();

    public abstract String getMarketingVersion();

    public abstract Network getNetwork();

    public abstract List<String> getPermissions();

    public abstract boolean isOnBoard();

    public abstract void muteAdsOnStart(boolean muteOnStart);

    public abstract boolean onBackPressed();

    public abstract void onInit() throws ConfigurationError;

    public abstract void onStart();

    public abstract SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions);

    public abstract void setGdprConsent(int gdprConsent);

    /**
     * When true, the start completes later through adapterStarted.
     */
    public boolean isAdapterStartAsync() {
        // With the default false, the pool completes adapterStarted with true as soon as onStart
        // returns.
        return false;
    }

    public IntegrationError getAdapterDisabledReason() {
        return null;
    }

    public boolean hasTestMode() {
        return false;
    }

    public void setTestMode(boolean enable) {
    }

    public Pair<String, Boolean> getTestModeState() {
        // By default there is no test mode name and test mode is off.
        return new Pair<>(null, false);
    }

    /**
     * Hands the adapter its configuration and context before the pool starts it.
     */
    public void configure(AdapterConfiguration configuration, ContextReference contextReference) {
        this.configuration = configuration;
        this.contextReference = contextReference;
    }

    public AdapterConfiguration getConfiguration() {
        return configuration;
    }

    public ContextReference getContextReference() {
        return contextReference;
    }

    public boolean isConfigEmpty(String key) {
        // True both for a missing key, where getValue returns null, and for an empty value.
        return TextUtils.isEmpty(getConfiguration().getValue(key));
    }

    /**
     * True once the adapter has started.
     */
    public boolean isInitialized() {
        // Checks isDone first, so the get below never blocks on a start that is still running.
        if (!adapterStarted.isDone()) {
            return false;
        }
        try {
            // A null value counts as not started, and so does a future that failed and makes get
            // throw.
            return Boolean.TRUE.equals(adapterStarted.get());
        } catch (Exception e) {
            return false;
        }
    }

    public String getCanonicalName() {
        return getNetwork().getCanonicalName();
    }

    public String getMarketingName() {
        return getNetwork().getMarketingName();
    }

    /**
     * Gives the fetch in flight or the ready ad of this ad type and network instance when there is
     * one; otherwise asks the network for a new ad.
     */
    public SettableFuture<FetchResult> fetch(FetchOptions fetchOptions) {
        FetchStateMachine machine = fetchStateMachineStore.acquireStateMachine(fetchOptions);
        SettableFuture<FetchResult> fetchFuture;
        synchronized (machine) {
            // While a fetch is running or an ad is ready, every caller gets the same future, so at
            // most one network request runs per key at a time.
            if (machine.state != FetchState.init) {
                return machine.fetchFuture;
            }
            // A future that is already done is left over from an earlier attempt that ended back
            // in init; a fresh one keeps that old result from being handed out again.
            if (machine.fetchFuture.isDone()) {
                machine.fetchFuture = SettableFuture.create();
            }
            fetchFuture = machine.fetchFuture;
            // The state changes inside the lock, so a second caller that takes the lock next sees
            // fetching and returns at the check above.
            machine.setState(FetchState.fetching);
        }
        performNetworkFetch(fetchOptions).addListener((result, error) -> {
            if (result != null && result.isSuccess()) {
                synchronized (machine) {
                    // The ad is stored before the state becomes ready, so show never finds ready
                    // without an ad.
                    machine.cachedAd = result.getCachedAd();
                    machine.setState(FetchState.ready);
                }
                fetchFuture.set(result);
            } else {
                // A failure returns the machine to init, so the next fetch call asks the network
                // again.
                machine.setState(FetchState.init);
                // A null result becomes an UNKNOWN failure carrying the error's cause as text, so
                // callers always receive a FetchResult.
                fetchFuture.set(result != null ? result
                        : new FetchResult(RequestFailure.UNKNOWN, String.valueOf(error.getCause())));
            }
        }, executorService);
        return fetchFuture;
    }

    /**
     * Shows the ready ad of this network instance and retires its state machine. Without one, the
     * returned display reports NOT_READY.
     */
    public AdDisplay show(MediationRequest mediationRequest, String networkInstanceId, String placementId) {
        FetchKey key = new FetchKey(mediationRequest.getAdType(), networkInstanceId);
        // There is no machine when nothing was fetched for this key or a show has already removed
        // it.
        FetchStateMachine machine = fetchStateMachineStore.stateMachines.get(key);
        CachedAd cachedAd = null;
        if (machine != null) {
            synchronized (machine) {
                // A machine that is still fetching stays in the store and the ad is not shown.
                if (machine.state == FetchState.ready) {
                    cachedAd = machine.cachedAd;
                    // The two-argument remove drops the entry only if it still maps to this
                    // machine, so a newer machine stored under the same key stays.
                    fetchStateMachineStore.stateMachines.remove(key, machine);
                }
            }
        }
        if (cachedAd != null) {
            // The ad is shown outside the lock, after its machine has left the store, so each
            // loaded ad is handed out by show only once.
            return cachedAd.show(mediationRequest);
        }
        AdDisplay adDisplay = AdDisplay.newBuilder().build();
        // The NOT_READY event is sent on the returned display, so the caller always receives an
        // outcome, even with no ad.
        adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
        return adDisplay;
    }

    @Override
    public String toString() {
        // Calls isInitialized, which never blocks, so printing an adapter does not wait for it to
        // start.
        return getClass().getSimpleName() + "{" + getCanonicalName() + ", started=" + isInitialized() + "}";
    }

    /**
     * A configuration that keeps the adapter from starting.
     */
    public static class ConfigurationError extends Exception {
        public ConfigurationError(String message) {
            super(message);
        }
    }

    /**
     * Fetch state: init (nothing loaded), fetching, ready (an ad is loaded).
     */
    public enum FetchState {
        init,
        fetching,
        ready
    }

    private static final class MainThreadExecutorService extends AbstractExecutorService {
        /**
         * Posting always queues the task on the main looper, even when execute is called from the
         * main thread, so the task never runs inline.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return Collections.emptyList();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return false;
        }
    }
}
