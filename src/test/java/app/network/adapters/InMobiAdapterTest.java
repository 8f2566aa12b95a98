/*
 * Exercises the InMobi adapter's full-screen and banner fetch and show, its start checks and its
 * consent forwarding. setUp starts an adapter with an account id, interstitial placement 101 and
 * banner placement 103. The rewarded show uses 102, which is not in the configuration and still
 * succeeds. Banner fetches depend on a live Activity: before Robolectric builds one, a banner
 * fetch fails with "No Activity". A banner's second display result arrives only after its view is
 * attached to that activity.
 */
package app.network.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.fetchAndShow;
import static support.TestSupport.idle;
import static support.TestSupport.options;

import android.app.Activity;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.inmobi.sdk.InMobiSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InMobiAdapterTest {

    private InMobiAdapter adapter;

    /**
     * Passing false for withPlacements leaves the configuration without placements, so the
     * placements check at start can be tested.
     */
    private static AdapterConfiguration configuration(Map<String, String> settings, boolean withPlacements) {
        AdapterConfiguration configuration = new AdapterConfiguration("inmobi", settings);
        if (withPlacements) {
            configuration.addPlacement(AdType.INTERSTITIAL, "101", false);
            configuration.addPlacement(AdType.BANNER, "103", false);
        }
        return configuration;
    }

    @Before
    public void setUp() throws Exception {
        adapter = (InMobiAdapter) TestSupport.startAdapter(configuration(Map.of("account_id", "acc-1"), true));
    }

    /**
     * Builds options for the inmobi network with no programmatic ad, then waits on the fetch
     * future through await.
     */
    private FetchResult fetch(AdType adType, String placementId) throws Exception {
        return await(adapter.fetch(options("inmobi", adType, placementId, null)));
    }

    @Test
    public void fullScreenShowsReportDisplayClickRewardAndClose() throws Exception {
        AdDisplay interstitial = fetchAndShow(adapter, AdType.INTERSTITIAL, "101", null);
        assertTrue(interstitial.adDisplayedListener.get());
        assertTrue(interstitial.clickEventStream.firstEvent.get());
        assertTrue(interstitial.closeListener.get());

        AdDisplay rewarded = fetchAndShow(adapter, AdType.REWARDED, "102", null);
        assertTrue(rewarded.adDisplayedListener.get());
        assertTrue(rewarded.clickEventStream.firstEvent.get());
        assertTrue(rewarded.rewardListener.get());
        assertTrue(rewarded.closeListener.get());
    }

    @Test
    public void bannerLayoutReportsDisplayAndClickOnceAttached() throws Exception {
        // No Activity exists yet at this point, so this banner fetch fails with the message "No
        // Activity".
        assertEquals("No Activity", fetch(AdType.BANNER, "104").getFetchFailure().message);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdDisplay banner = fetchAndShow(adapter, AdType.BANNER, "103", null);
        List<DisplayResult> results = new CopyOnWriteArrayList<>();
        // Runnable::run delivers each event on the calling thread, and the stream replays past
        // events. So the list already holds one result as soon as the listener is added.
        banner.displayEventStream.addListener(results::add, Runnable::run);
        assertEquals(1, results.size());
        // The second display result is expected only after the banner view is set as the
        // activity's content and idle() has run.
        activity.setContentView(results.get(0).bannerWrapper.getView());
        idle();
        assertEquals(2, results.size());
        assertTrue(results.get(1).isSuccess());
        assertTrue(banner.clickEventStream.firstEvent.get());
    }

    @Test
    public void noFillAndBadPlacementFailTheFetch() throws Exception {
        assertEquals(RequestFailure.NO_FILL, fetch(AdType.INTERSTITIAL, "-1").getFetchFailure().requestFailure);
        // The activity is built before the banner fetch, so placement -2 gets past the activity
        // check and reports no fill instead of "No Activity".
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(RequestFailure.NO_FILL, fetch(AdType.BANNER, "-2").getFetchFailure().requestFailure);
        // The id abc must fail as a configuration error, while -1 and -2 come back as no fill.
        assertEquals(RequestFailure.CONFIGURATION_ERROR, fetch(AdType.REWARDED, "abc").getFetchFailure().requestFailure);
    }

    @Test
    public void missingAccountIdOrPlacementsAreRefusedInOnInit() {
        AdapterPool pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        // With empty settings, start fails with the account id message and the pool hands out no
        // adapter. The second start reuses the same pool, and the new placements message replaces
        // the inmobi error entry.
        pool.start(List.of(configuration(Map.of(), true)));
        assertEquals("InMobi Account ID not present.", pool.startErrors.get("inmobi").message);
        assertNull(pool.getAdapter("inmobi", true));
        pool.start(List.of(configuration(Map.of("account_id", "acc-1"), false)));
        assertEquals("No placements for InMobi", pool.startErrors.get("inmobi").message);
    }

    @Test
    public void gdprConsentIsForwarded() throws Exception {
        // Consent 1 sets gdpr_consent_available to true and consent 0 sets it to false on the
        // static InMobiSdk.gdprConsent.
        adapter.setGdprConsent(1);
        assertTrue(InMobiSdk.gdprConsent.getBoolean("gdpr_consent_available"));
        adapter.setGdprConsent(0);
        assertFalse(InMobiSdk.gdprConsent.getBoolean("gdpr_consent_available"));
    }
}
