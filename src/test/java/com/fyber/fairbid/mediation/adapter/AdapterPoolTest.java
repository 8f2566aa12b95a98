/*
 * Tests AdapterPool and the network adapters under Robolectric. pool builds an AdapterPool for the
 * application context and starts it with the given configurations. Tests then read getAdapter and
 * the startErrors map, which is keyed by network name. Other tests check that each adapter's icon
 * and name resources resolve in the host package, and that a started facebook adapter hands back a
 * ready fetch until its cached ad is destroyed or a bid is supplied.
 */
package com.fyber.fairbid.mediation.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.options;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.security.NetworkSecurityPolicy;

import app.cache.interstitial.FacebookCachedInterstitialAd;
import app.mediation.fetch.FetchKey;
import app.network.adapters.ApplovinAdapter;
import app.network.adapters.ChartboostAdapter;
import app.network.adapters.InMobiAdapter;
import app.network.adapters.IronSourceAdapter;
import app.network.adapters.MintegralAdapter;
import app.network.adapters.TapjoyAdapter;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.sdk.ads.PMNAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import facebook.cache.FacebookNetworkAdapter;
import support.TestSupport;
import vungle.adapter.VungleAdapter;

@RunWith(RobolectricTestRunner.class)
public class AdapterPoolTest {

    /**
     * Builds a facebook configuration with empty settings. withPlacement adds one interstitial
     * placement, 111_int; without it the pool refuses to start the adapter.
     */
    private static AdapterConfiguration facebook(boolean withPlacement) {
        AdapterConfiguration configuration = new AdapterConfiguration("facebook", Map.of());
        if (withPlacement) {
            configuration.addPlacement(AdType.INTERSTITIAL, "111_int", false);
        }
        return configuration;
    }

    private static AdapterPool pool(AdapterConfiguration... configurations) {
        AdapterPool pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        pool.start(List.of(configurations));
        return pool;
    }

    @Test
    public void startedAdaptersAreGivenAndStartErrorsKept() {
        // One pool starts facebook with a placement alongside an unknown network. Facebook gets an
        // adapter and no error entry, while the unknown network gets only an error.
        AdapterPool started = pool(facebook(true), new AdapterConfiguration("unknown", Map.of()));
        assertNotNull(started.getAdapter("facebook", true));
        assertNull(started.startErrors.get("facebook"));
        assertEquals("No adapter for unknown", started.startErrors.get("unknown").message);

        // With no placements facebook is refused: getAdapter gives null and the error names the
        // network.
        AdapterPool refused = pool(facebook(false));
        assertNull(refused.getAdapter("facebook", true));
        assertEquals("No placements for Facebook", refused.startErrors.get("facebook").message);

        // With cleartext traffic forbidden, facebook is refused as not on board; the finally
        // restores the setting even if an assertion fails.
        NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(false);
        try {
            AdapterPool offBoard = pool(facebook(true));
            assertNull(offBoard.getAdapter("facebook", true));
            assertEquals("Adapter is not on board", offBoard.startErrors.get("facebook").message);
        } finally {
            NetworkSecurityPolicy.getInstance().setCleartextTrafficPermitted(true);
        }
    }

    @Test
    public void theLibrarysManifestAndResourcesLoadInTheHost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // For every adapter the icon drawable must resolve and the instance name string must be
        // non-empty.
        for (NetworkAdapter adapter : List.of(new ApplovinAdapter(), new ChartboostAdapter(), new FacebookNetworkAdapter(),
                new InMobiAdapter(), new IronSourceAdapter(), new MintegralAdapter(), new TapjoyAdapter(), new VungleAdapter())) {
            assertNotNull(context.getResources().getDrawable(adapter.getIconResource(), null));
            assertFalse(context.getString(adapter.getInstanceNameResource()).isEmpty());
        }
        assertEquals("com.fyber.fairbid.sdk", context.getPackageName());
        // The host package must declare the INTERNET permission among its requested permissions.
        assertTrue(List.of(context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.INTERNET));
    }

    @Test
    public void aReadyAdIsReusedUntilUnavailableOrDiscarded() throws Exception {
        NetworkAdapter adapter = TestSupport.startAdapter(facebook(true));
        FetchOptions plain = options("facebook", AdType.INTERSTITIAL, "111_int", null);
        SettableFuture<FetchResult> first = adapter.fetch(plain);
        assertTrue(await(first).isSuccess());
        // A second fetch with the same options returns the identical future while the first result
        // is still usable.
        assertSame(first, adapter.fetch(plain));

        // Reaches into the state machine for (INTERSTITIAL, 111_int) and destroys its cached ad;
        // the next fetch must then return a new future that succeeds.
        FacebookCachedInterstitialAd cached = (FacebookCachedInterstitialAd) adapter.fetchStateMachineStore
                .stateMachines.get(new FetchKey(AdType.INTERSTITIAL, "111_int")).cachedAd;
        cached.interstitialAd.destroy();
        SettableFuture<FetchResult> refetched = adapter.fetch(plain);
        assertNotSame(first, refetched);
        assertTrue(await(refetched).isSuccess());

        // Options carrying a PMNAd give a new future even though a ready result exists, so a bid
        // fetch never reuses the plain one here.
        SettableFuture<FetchResult> withBid = adapter.fetch(options("facebook", AdType.INTERSTITIAL, "111_int",
                new PMNAd("facebook", "markup", 1)));
        assertNotSame(refetched, withBid);
        assertTrue(await(withBid).isSuccess());
    }
}
