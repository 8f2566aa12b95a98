/*
 * Exercises the Tapjoy adapter's interstitial and rewarded shows, how a bid's JSON markup becomes
 * auction data, failure mapping, the SDK key check and consent forwarding. setUp starts the
 * adapter with an SDK key and two placements. The local fetchAndShow fetches, checks that the
 * cached ad is available, shows it and calls idle(), then returns the display for the caller to
 * inspect. The auction-data test reads the static TJPlacement.requestedAuctionData, which reflects
 * the most recent fetch.
 */
package app.network.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.idle;
import static support.TestSupport.options;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPrivacyPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class TapjoyAdapterTest {

    private TapjoyAdapter adapter;

    @Before
    public void setUp() throws Exception {
        AdapterConfiguration configuration = new AdapterConfiguration("tapjoy", Map.of("sdk_key", "tj_key"));
        configuration.addPlacement(AdType.INTERSTITIAL, "tj_int", false);
        configuration.addPlacement(AdType.REWARDED, "tj_rw", true);
        adapter = (TapjoyAdapter) TestSupport.startAdapter(configuration);
    }

    /**
     * Unlike the Mintegral helper, this one asserts nothing about display events and leaves those
     * checks to each test. The placement also serves as the instance id for show.
     */
    private AdDisplay fetchAndShow(AdType adType, String placement, PMNAd pmnAd) throws Exception {
        FetchResult result = await(adapter.fetch(options("tapjoy", adType, placement, pmnAd)));
        assertTrue(result.isSuccess());
        assertTrue(((DisplayableFetchResult) result).getCachedAd().isAvailable());
        AdDisplay display = adapter.show(new MediationRequest(adType, 1, "session"), placement, placement);
        idle();
        return display;
    }

    @Test
    public void interstitialAndRewardedShowsReportDisplayClickRewardAndClose() throws Exception {
        AdDisplay interstitial = fetchAndShow(AdType.INTERSTITIAL, "tj_int_1", null);
        assertTrue(interstitial.adDisplayedListener.get());
        assertTrue(interstitial.clickEventStream.firstEvent.get());
        // An interstitial must never complete the reward future. The test uses isDone because get
        // would block on a future that is never completed.
        assertFalse(interstitial.rewardListener.isDone());
        assertTrue(interstitial.closeListener.get());

        AdDisplay rewarded = fetchAndShow(AdType.REWARDED, "tj_rw_1", null);
        assertTrue(rewarded.adDisplayedListener.get());
        assertTrue(rewarded.clickEventStream.firstEvent.get());
        assertTrue(rewarded.rewardListener.get());
        assertTrue(rewarded.closeListener.get());
    }

    @Test
    public void programmaticMarkupIsRequestedAsAuctionData() throws Exception {
        // The markup is a JSON object with id and ext_data, and both keys are expected to arrive
        // unchanged as the auction data map.
        AdDisplay rewarded = fetchAndShow(AdType.REWARDED, "tj_rw_2",
                new PMNAd("tapjoy", "{\"id\":\"crid_2\",\"ext_data\":\"ext_2\"}", 1.5));
        assertEquals(Map.of("id", "crid_2", "ext_data", "ext_2"), TJPlacement.requestedAuctionData);
        assertTrue(rewarded.rewardListener.get());
        // When the markup has an id but no ext_data, the requested auction data is null, so no
        // auction data is sent.
        fetchAndShow(AdType.REWARDED, "tj_rw_3", new PMNAd("tapjoy", "{\"id\":\"crid_3\"}", 1.5));
        assertNull(TJPlacement.requestedAuctionData);
    }

    @Test
    public void noFillAndMissingPlacementFailTheFetch() throws Exception {
        FetchResult noFill = await(adapter.fetch(options("tapjoy", AdType.INTERSTITIAL, "nofill_tj", null)));
        assertEquals(RequestFailure.NO_FILL, noFill.getFetchFailure().requestFailure);
        // An empty placement must fail as a configuration error, not as no fill.
        FetchResult noPlacement = await(adapter.fetch(options("tapjoy", AdType.REWARDED, "", null)));
        assertEquals(RequestFailure.CONFIGURATION_ERROR, noPlacement.getFetchFailure().requestFailure);
        // A banner fetch must fail as INTERNAL.
        FetchResult banner = await(adapter.fetch(options("tapjoy", AdType.BANNER, "tj_ban", null)));
        assertEquals(RequestFailure.INTERNAL, banner.getFetchFailure().requestFailure);
    }

    @Test
    public void missingSdkKeyIsRefusedInInit() {
        AdapterPool pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        // Only the SDK key is missing. A placement is still added so that the failure comes from
        // the key check.
        AdapterConfiguration noKey = new AdapterConfiguration("tapjoy", Map.of());
        noKey.addPlacement(AdType.INTERSTITIAL, "tj_int_4", false);
        pool.start(List.of(noKey));
        assertEquals("No SDK Key for Tapjoy", pool.startErrors.get("tapjoy").message);
    }

    @Test
    public void gdprConsentIsForwardedAsAString() {
        // Consent 1 is stored as the string "1", and a later -1 leaves it unchanged instead of
        // clearing it.
        adapter.setGdprConsent(1);
        assertEquals("1", TJPrivacyPolicy.userConsent);
        adapter.setGdprConsent(-1);
        assertEquals("1", TJPrivacyPolicy.userConsent);
    }
}
