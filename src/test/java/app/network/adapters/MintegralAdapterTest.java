/*
 * Exercises how the Mintegral adapter loads interstitial and rewarded ads, either plain or from a
 * programmatic bid markup, along with failure mapping, start checks and consent. setUp starts the
 * adapter with an app id, an app key and two placements; the rewarded one is added with true. The
 * local fetchAndShow fetches and checks that the cached holder took the bid path exactly when a
 * PMNAd was given. It then shows the ad and waits on the display, click and close futures. Bid
 * unit ids such as mt_int_bid are not in the configuration, yet they still load.
 */
package app.network.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.idle;
import static support.TestSupport.options;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.mintegral.msdk.system.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MintegralAdapterTest {

    private MintegralAdapter adapter;

    private static AdapterConfiguration configuration(Map<String, String> settings, boolean withPlacements) {
        AdapterConfiguration configuration = new AdapterConfiguration("mintegral", settings);
        if (withPlacements) {
            configuration.addPlacement(AdType.INTERSTITIAL, "mt_int", false);
            configuration.addPlacement(AdType.REWARDED, "mt_rw", true);
        }
        return configuration;
    }

    @Before
    public void setUp() throws Exception {
        adapter = (MintegralAdapter) TestSupport.startAdapter(
                configuration(Map.of("app_id", "app1", "app_key", "key1"), true));
    }

    /**
     * Passes the unit id as the placement in the fetch options, and passes the PMNAd through
     * unchanged; it is null for a plain load.
     */
    private FetchResult fetch(AdType adType, String unitId, PMNAd pmnAd) throws Exception {
        return await(adapter.fetch(options("mintegral", adType, unitId, pmnAd)));
    }

    private AdDisplay fetchAndShow(AdType adType, String unitId, PMNAd pmnAd) throws Exception {
        FetchResult result = fetch(adType, unitId, pmnAd);
        assertTrue(result.isSuccess());
        CachedAd cachedAd = ((DisplayableFetchResult) result).getCachedAd();
        assertTrue(cachedAd.isAvailable());
        // A PMNAd loads through the bid handler.
        assertEquals(pmnAd != null, cachedAd instanceof MintegralAdapter.MintegralInterstitialHolder holder
                ? holder.bidInterstitialAd != null : ((MintegralAdapter.MintegralRewardHolder) cachedAd).bidRewardedAd != null);
        // The unit id serves as both the instance id and the placement id. idle() runs before the
        // futures are read.
        AdDisplay display = adapter.show(new MediationRequest(adType, 1, "session"), unitId, unitId);
        idle();
        assertTrue(display.adDisplayedListener.get());
        assertTrue(display.clickEventStream.firstEvent.get());
        assertTrue(display.closeListener.get());
        return display;
    }

    @Test
    public void eachAdTypeLoadsPlainOrFromBidMarkupAndReportsItsShow() throws Exception {
        fetchAndShow(AdType.INTERSTITIAL, "mt_int", null);
        // Bid loads use unit ids that are not in the configuration, with non-empty markup priced
        // at 1.5 or 2.
        fetchAndShow(AdType.INTERSTITIAL, "mt_int_bid", new PMNAd("mintegral", "int-markup", 1.5));
        // Only rewarded displays are checked for the reward future; the interstitial calls above
        // return the display unchecked.
        assertTrue(fetchAndShow(AdType.REWARDED, "mt_rw", null).rewardListener.get());
        assertTrue(fetchAndShow(AdType.REWARDED, "mt_rw_bid", new PMNAd("mintegral", "rw-markup", 2)).rewardListener.get());
    }

    @Test
    public void failedFetchesCarryTheirRequestFailure() throws Exception {
        // A nofill unit id on a plain load comes back as no fill.
        assertEquals(RequestFailure.NO_FILL, fetch(AdType.INTERSTITIAL, "nofill_mt_int", null).getFetchFailure().requestFailure);
        // An empty markup reaches loadFromBid, which answers no fill.
        assertEquals(RequestFailure.NO_FILL,
                fetch(AdType.REWARDED, "mt_rw_empty", new PMNAd("mintegral", "", 1)).getFetchFailure().requestFailure);
        // An empty unit id fails as a configuration error, and a banner fetch fails as UNKNOWN.
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch(AdType.REWARDED, "", null).getFetchFailure().requestFailure);
        assertEquals(RequestFailure.UNKNOWN, fetch(AdType.BANNER, "mt_ban", null).getFetchFailure().requestFailure);
    }

    @Test
    public void missingCredentialOrPlacementIsRefusedAtInit() {
        // The first configuration lacks app_key. The second has both credentials but no
        // placements. So each fails a different start check, and each uses a new pool.
        assertEquals("No App key for Mintegral", startError(configuration(Map.of("app_id", "app2"), true)));
        assertEquals("No placements for Mintegral",
                startError(configuration(Map.of("app_id", "app2", "app_key", "key2"), false)));
    }

    /**
     * Starts a new pool with only the given configuration and returns the message stored under
     * mintegral in startErrors.
     */
    private static String startError(AdapterConfiguration configuration) {
        AdapterPool pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        pool.start(List.of(configuration));
        return pool.startErrors.get("mintegral").message;
    }

    @Test
    public void gdprConsentReachesTheSdk() {
        // Consent 0 must leave a.consentStatus at 0, and consent 1 sets it to 1. The -1 call after
        // that must keep the 1 in place, which is what the last assertion checks.
        adapter.setGdprConsent(0);
        assertEquals(0, a.consentStatus);
        adapter.setGdprConsent(1);
        adapter.setGdprConsent(-1);
        assertEquals(1, a.consentStatus);
    }
}
