/*
 * Turns network configurations into started adapters. For each configuration the pool finds the
 * factory whose Network canonical name matches, creates the adapter, keeps it by name, configures
 * it and runs onInit and onStart. A failure at any step is recorded in startErrors and completes
 * the adapter's adapterStarted with false. whenStarted waits on those futures, and the stored GDPR
 * consent reaches each adapter once it has started.
 */
package com.fyber.fairbid.mediation.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import app.analytics.events.adapters.ErrorDetail;
import app.network.adapters.ApplovinAdapter;
import app.network.adapters.ChartboostAdapter;
import app.network.adapters.InMobiAdapter;
import app.network.adapters.IronSourceAdapter;
import app.network.adapters.MarketplaceAdapter;
import app.network.adapters.MintegralAdapter;
import app.network.adapters.TapjoyAdapter;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import facebook.cache.FacebookNetworkAdapter;

import vungle.adapter.VungleAdapter;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Creates the adapters of the configured networks and starts them. startErrors keeps the start error of each
 * network that did not start.
 */
public class AdapterPool {

    /**
     * Every Network constant has a factory here, so a lookup fails only for a name that matches no
     * network.
     */
    private static final Map<Network, Supplier<NetworkAdapter>> FACTORIES = new EnumMap<>(Network.class);

    static {
        FACTORIES.put(Network.APPLOVIN, ApplovinAdapter::new);
        FACTORIES.put(Network.CHARTBOOST, ChartboostAdapter::new);
        FACTORIES.put(Network.FACEBOOK, FacebookNetworkAdapter::new);
        FACTORIES.put(Network.INMOBI, InMobiAdapter::new);
        FACTORIES.put(Network.IRONSOURCE, IronSourceAdapter::new);
        FACTORIES.put(Network.FYBERMARKETPLACE, MarketplaceAdapter::new);
        FACTORIES.put(Network.MINTEGRAL, MintegralAdapter::new);
        FACTORIES.put(Network.TAPJOY, TapjoyAdapter::new);
        FACTORIES.put(Network.VUNGLE, VungleAdapter::new);
    }

    public final Map<String, ErrorDetail> startErrors = new ConcurrentHashMap<>();
    private final Map<String, NetworkAdapter> adapters = new ConcurrentHashMap<>();
    private final ContextReference contextReference;

    public AdapterPool(ContextReference contextReference) {
        this.contextReference = contextReference;
    }

    /**
     * Creates, configures and starts the adapter of each configuration. A network that is not on
     * board, whose configuration is refused, or whose asynchronous start fails gets its error in startErrors.
     */
    public void start(Collection<AdapterConfiguration> configurations) {
        for (AdapterConfiguration configuration : configurations) {
            Supplier<NetworkAdapter> factory = null;
            // Canonical names are all different, so at most one network matches, and the search
            // does not stop early.
            for (Network network : Network.values()) {
                if (network.getCanonicalName().equals(configuration.networkName)) {
                    factory = FACTORIES.get(network);
                }
            }
            if (factory == null) {
                // An unknown name is recorded under the configuration's name, and no adapter is
                // created for it.
                startErrors.put(configuration.networkName, new ErrorDetail("No adapter for " + configuration.networkName));
                continue;
            }
            // Every configuration gets a new adapter; a second configuration for the same network
            // replaces the first adapter in the map.
            start(factory.get(), configuration);
        }
    }

    private void start(NetworkAdapter adapter, AdapterConfiguration configuration) {
        String name = adapter.getCanonicalName();
        // The adapter joins the pool before any check, so an adapter that fails to start is still
        // found by getAdapter when startedOnly is false.
        adapters.put(name, adapter);
        adapter.configure(configuration, contextReference);
        if (!adapter.isOnBoard()) {
            fail(adapter, "Adapter is not on board");
            return;
        }
        try {
            // onInit runs before onStart; a ConfigurationError or runtime exception from either
            // stops the start, and its message, which may be null, becomes the error.
            adapter.onInit();
            adapter.onStart();
        } catch (NetworkAdapter.ConfigurationError | RuntimeException e) {
            fail(adapter, e.getMessage());
            return;
        }
        // A synchronous adapter counts as started once onStart returns; an asynchronous one must
        // complete adapterStarted itself.
        if (!adapter.isAdapterStartAsync()) {
            adapter.adapterStarted.set(true);
        }
        // Runs directly on whichever thread completes adapterStarted. A start that ends with
        // false, null or an exception is recorded as an error.
        adapter.adapterStarted.addListener((started, error) -> {
            if (!Boolean.TRUE.equals(started)) {
                startErrors.put(name, new ErrorDetail(error != null ? String.valueOf(error.getCause()) : "Adapter start failed"));
            } else {
                // A started adapter gets the consent stored in the privacy preferences, or -1 when
                // none is stored.
                adapter.setGdprConsent(privacyPreferences(contextReference.getApp()).getInt("gdpr_consent", -1));
            }
            Logger.debug("AdapterPool - " + name + " started: " + started);
        }, Runnable::run);
    }

    /**
     * Runs the task once the start of every adapter in the pool has settled, whether it succeeded
     * or not.
     */
    public void whenStarted(Runnable task) {
        // One count per adapter plus one extra, which the call at the end releases. With two
        // adapters pending starts at 3: both settle to leave 1, and the final run reaches 0 and
        // runs the task. An empty pool runs it at once.
        AtomicInteger pending = new AtomicInteger(adapters.size() + 1);
        Runnable settled = () -> {
            if (pending.decrementAndGet() == 0) {
                task.run();
            }
        };
        for (NetworkAdapter adapter : adapters.values()) {
            adapter.adapterStarted.addListener(settled, Runnable::run);
        }
        settled.run();
    }

    /**
     * Hands the GDPR consent (1 or 0) to every adapter that has started.
     */
    public void setGdprConsent(int consent) {
        for (NetworkAdapter adapter : adapters.values()) {
            // Adapters still starting are skipped here; once they start, they read the consent
            // from privacyPreferences instead.
            if (adapter.isInitialized()) {
                adapter.setGdprConsent(consent);
            }
        }
    }

    /**
     * The preferences that an app's privacy calls write and the auction reads.
     */
    public static SharedPreferences privacyPreferences(Context context) {
        // The preference file name is fixed and the mode is private, so every caller reads and
        // writes the same store.
        return context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE);
    }

    private void fail(NetworkAdapter adapter, String message) {
        Logger.debug("AdapterPool - " + adapter.getCanonicalName() + " not started: " + message);
        startErrors.put(adapter.getCanonicalName(), new ErrorDetail(message));
        // Completing with false counts the adapter as settled for whenStarted, and isInitialized
        // then returns false.
        adapter.adapterStarted.set(false);
    }

    /**
     * The adapter of the network; with startedOnly, only once it has started (otherwise null).
     */
    public NetworkAdapter getAdapter(String canonicalName, boolean startedOnly) {
        NetworkAdapter adapter = adapters.get(canonicalName);
        // Returns null both for an unknown name and, with startedOnly, for an adapter that has not
        // started or whose start failed.
        if (adapter == null || (startedOnly && !adapter.isInitialized())) {
            return null;
        }
        return adapter;
    }
}
