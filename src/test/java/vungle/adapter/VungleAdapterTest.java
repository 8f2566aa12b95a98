package vungle.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.fetchAndShow;
import static support.TestSupport.options;

import app.mediation.fetch.FetchKey;
import app.vungle.interstitial.CachedInterstitialAd;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleBanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class VungleAdapterTest {

    /**
     * Replaced in setUp before every test, so no fetch state carries over between tests.
     */
    private VungleAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // startAdapter has already awaited the adapter's start, so every test gets an adapter that
        // is ready to fetch.
        adapter = (VungleAdapter) TestSupport.startAdapter(new AdapterConfiguration("vungle", Map.of("app_id", "app-1")));
    }

    private FetchResult fetch(AdType adType, String placementId) throws Exception {
        // A null PMNAd keeps discardCache false, so this is a normal fetch.
        return await(adapter.fetch(options("vungle", adType, placementId, null)));
    }

    @Test
    public void interstitialAndRewardedShowsReportDisplayClickRewardAndClose() throws Exception {
        AdDisplay interstitial = fetchAndShow(adapter, AdType.INTERSTITIAL, "vg_int", null);
        // fetchAndShow drained the looper after show, so the display, click and close callbacks
        // have already run when these futures are read.
        assertTrue(interstitial.adDisplayedListener.get());
        assertTrue(interstitial.clickEventStream.firstEvent.get());
        assertTrue(interstitial.closeListener.get());

        AdDisplay rewarded = fetchAndShow(adapter, AdType.REWARDED, "vg_rw", null);
        assertTrue(rewarded.adDisplayedListener.get());
        assertTrue(rewarded.clickEventStream.firstEvent.get());
        // Only the rewarded display is expected to complete the reward listener.
        assertTrue(rewarded.rewardListener.get());
        assertTrue(rewarded.closeListener.get());
    }

    @Test
    public void mutedConfigIsTheOneLoadsHandToTheSdk() throws Exception {
        // Muting is set before the fetch so that the config handed to the load carries it.
        adapter.muteAdsOnStart(true);
        assertTrue(fetch(AdType.INTERSTITIAL, "vg_mute").isSuccess());
        // Reaches into the fetch state machine for this ad type and placement to inspect the ad it
        // cached.
        CachedInterstitialAd cached = (CachedInterstitialAd) adapter.fetchStateMachineStore.stateMachines
                .get(new FetchKey(AdType.INTERSTITIAL, "vg_mute")).cachedAd;
        assertNotNull(cached.config);
        // assertSame requires the same object, not an equal copy. Later changes to
        // adapter.adConfig are therefore visible to the cached ad.
        assertSame(adapter.adConfig, cached.config);
    }

    @Test
    public void bannerShowHandsOverTheVungleBannerView() throws Exception {
        AdDisplay banner = fetchAndShow(adapter, AdType.BANNER, "vg_ban", null);
        // For banners, success arrives on the display event stream and may come after show
        // returns, so it is awaited.
        DisplayResult result = await(banner.displayEventStream.firstEvent);
        assertTrue(result.isSuccess());
        // The wrapper must hand out the SDK's own VungleBanner view, not a container around it.
        assertTrue(result.bannerWrapper.getView() instanceof VungleBanner);
    }

    @Test
    public void noFillAndMissingPlacementFailTheFetch() throws Exception {
        // Both full-screen and banner fetches must report NO_FILL for a "nofill" placement.
        assertEquals(RequestFailure.NO_FILL, fetch(AdType.INTERSTITIAL, "nofill_vg_int").getFetchFailure().requestFailure);
        assertEquals(RequestFailure.NO_FILL, fetch(AdType.BANNER, "nofill_vg_ban").getFetchFailure().requestFailure);
        // An empty placement id must fail as a configuration error, not as a no-fill.
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch(AdType.REWARDED, "").getFetchFailure().requestFailure);
    }

    @Test
    public void missingAppIdIsRefusedInOnInit() {
        // Uses its own pool because the adapter from setUp was started with an app id. This
        // configuration has an empty map.
        AdapterPool pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        pool.start(List.of(new AdapterConfiguration("vungle", Map.of())));
        // The start failure is recorded under the network name with this exact message.
        assertEquals("Vungle App ID not present.", pool.startErrors.get("vungle").message);
        // An adapter whose start failed must not be returned when asked for with true.
        assertNull(pool.getAdapter("vungle", true));
    }

    @Test
    public void gdprConsentIsForwarded() {
        // 1 must map to OPTED_IN and 0 to OPTED_OUT, which the test reads back from the static
        // Vungle.consent field.
        adapter.setGdprConsent(1);
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.consent);
        adapter.setGdprConsent(0);
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consent);
    }
}
