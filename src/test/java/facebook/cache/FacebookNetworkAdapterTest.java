/*
 * Tests FacebookNetworkAdapter on its own. setUp starts it through TestSupport with interstitial
 * 111_int, rewarded 222_rw (added with true) and banner 333_ban. Tests fetch and show through
 * TestSupport.fetchAndShow, then read the AdDisplay's futures and event streams for display,
 * click, reward and close. Other tests check how failed fetches map to RequestFailure and how
 * programmatic session info is derived from a placement id.
 */
package facebook.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.fetchAndShow;
import static support.TestSupport.idle;
import static support.TestSupport.options;

import android.app.Activity;

import com.facebook.ads.AdError;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.ads.PMNAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FacebookNetworkAdapterTest {

    private FacebookNetworkAdapter adapter;

    @Before
    public void setUp() throws Exception {
        AdapterConfiguration configuration = new AdapterConfiguration("facebook", Map.of());
        configuration.addPlacement(AdType.INTERSTITIAL, "111_int", false);
        configuration.addPlacement(AdType.REWARDED, "222_rw", true);
        configuration.addPlacement(AdType.BANNER, "333_ban", false);
        adapter = (FacebookNetworkAdapter) TestSupport.startAdapter(configuration);
    }

    @Test
    public void interstitialAndRewardedShowsReportDisplayClickRewardAndClose() throws Exception {
        // Capabilities must come back in the order the placements were added.
        assertEquals(List.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER),
                List.copyOf(adapter.getConfiguredAdTypeCapabilities()));
        AdDisplay interstitial = fetchAndShow(adapter, AdType.INTERSTITIAL, "111_int", null);
        assertTrue(interstitial.adDisplayedListener.get());
        assertTrue(interstitial.clickEventStream.firstEvent.get());
        assertTrue(interstitial.closeListener.get());

        AdDisplay rewarded = fetchAndShow(adapter, AdType.REWARDED, "222_rw", new PMNAd("facebook", "bid-markup", 1.2));
        assertTrue(rewarded.adDisplayedListener.get());
        assertTrue(rewarded.clickEventStream.firstEvent.get());
        assertTrue(rewarded.rewardListener.get());
        assertTrue(rewarded.closeListener.get());

        // Showing 222_rw again with no new fetch must resolve adDisplayedListener to false.
        AdDisplay again = adapter.show(new MediationRequest(AdType.REWARDED, 1, "session"), "222_rw", "222_rw");
        assertFalse(again.adDisplayedListener.get());
    }

    @Test
    public void bannerShowHandsOverItsViewWhichReportsImpressionAndClickOnceAttached() throws Exception {
        // The first DisplayResult already exists after the show, so the listener added afterwards
        // gets it at once, and it carries the banner view. A second, successful result and the
        // first click arrive only after the view becomes the activity's content and the looper
        // idles.
        AdDisplay banner = fetchAndShow(adapter, AdType.BANNER, "333_ban", null);
        List<DisplayResult> results = new CopyOnWriteArrayList<>();
        banner.displayEventStream.addListener(results::add, Runnable::run);
        assertEquals(1, results.size());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(results.get(0).bannerWrapper.getView());
        idle();
        assertEquals(2, results.size());
        assertTrue(results.get(1).isSuccess());
        assertTrue(banner.clickEventStream.firstEvent.isDone());
    }

    @Test
    public void failedLoadsCarryTheirRequestFailure() throws Exception {
        // A placement id beginning nofill gives NO_FILL, a bid with empty markup gives INTERNAL,
        // and an empty banner placement id gives CONFIGURATION_ERROR.
        FetchResult noFill = await(adapter.fetch(options("facebook", AdType.INTERSTITIAL, "nofill_1", null)));
        assertEquals(RequestFailure.NO_FILL, noFill.getFetchFailure().requestFailure);
        FetchResult badBid = await(adapter.fetch(options("facebook", AdType.REWARDED, "222_rw", new PMNAd("facebook", "", 1))));
        assertEquals(RequestFailure.INTERNAL, badBid.getFetchFailure().requestFailure);
        FetchResult noPlacement = await(adapter.fetch(options("facebook", AdType.BANNER, "", null)));
        assertEquals(RequestFailure.CONFIGURATION_ERROR, noPlacement.getFetchFailure().requestFailure);
        // toRequestFailure maps AdError code 1000 to NETWORK_ERROR, 2000 to REMOTE_ERROR and 3001
        // to UNKNOWN.
        assertEquals(RequestFailure.NETWORK_ERROR, FacebookNetworkAdapter.toRequestFailure(new AdError(1000, "")));
        assertEquals(RequestFailure.REMOTE_ERROR, FacebookNetworkAdapter.toRequestFailure(new AdError(2000, "")));
        assertEquals(RequestFailure.UNKNOWN, FacebookNetworkAdapter.toRequestFailure(new AdError(3001, "")));
    }

    @Test
    public void sessionInfoTakesTheAppIdFromThePlacementIdAndAToken() {
        // The app id is the text before the underscore: "123" for "123_456" and empty for "_456".
        // A token is always set when info exists, and an empty placement id yields null.
        ProgrammaticSessionInfo info = adapter.getProgrammaticSessionInfo(model("123_456"));
        assertEquals("123", info.appId);
        assertNotNull(info.token);
        assertEquals("", adapter.getProgrammaticSessionInfo(model("_456")).appId);
        assertNull(adapter.getProgrammaticSessionInfo(model("")));
    }

    /**
     * Builds a rewarded PROGRAMMATIC_MEDIATION model for facebook in which only the placement id
     * varies between calls.
     */
    private static NetworkModel model(String placementId) {
        return new NetworkModel("facebook", 1, AdType.REWARDED, NetworkModel.DemandType.PROGRAMMATIC_MEDIATION, 1,
                placementId, Collections.emptyList(), Collections.emptyMap(), 0, null, 0);
    }
}
