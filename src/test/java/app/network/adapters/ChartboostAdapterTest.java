/*
 * Exercises the Chartboost adapter through fetch, show, pool start and consent calls. setUp starts
 * a fresh adapter before every test. The configuration helper registers one interstitial and one
 * rewarded placement. Each test checks its outcome through the AdDisplay futures and streams, the
 * FetchResult failure, or the pool's startErrors map. The consent test reads back the static
 * Chartboost.dataUseConsents map, so what it holds depends on the order of calls inside that test.
 */
package app.network.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.fetchAndShow;
import static support.TestSupport.options;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ChartboostAdapterTest {

    private ChartboostAdapter adapter;

    /**
     * Adds the Startup interstitial and Level rewarded placements, both with false as the third
     * argument. The caller supplies the settings so a test can leave out a credential.
     */
    private static AdapterConfiguration configuration(Map<String, String> settings) {
        AdapterConfiguration configuration = new AdapterConfiguration("chartboost", settings);
        configuration.addPlacement(AdType.INTERSTITIAL, "Startup", false);
        configuration.addPlacement(AdType.REWARDED, "Level", false);
        return configuration;
    }

    @Before
    public void setUp() throws Exception {
        // Sets both app_id and app_signature. The refusal test below leaves out app_signature to
        // get a start error.
        adapter = (ChartboostAdapter) TestSupport.startAdapter(
                configuration(Map.of("app_id", "id", "app_signature", "signature")));
    }

    @Test
    public void interstitialAndRewardedShowsReportDisplayClickRewardAndClose() throws Exception {
        // The lists are compared in order, so interstitial must come before rewarded, the same
        // order in which configuration added the placements.
        assertEquals(List.of(AdType.INTERSTITIAL, AdType.REWARDED),
                List.copyOf(adapter.getConfiguredAdTypeCapabilities()));
        AdDisplay interstitial = fetchAndShow(adapter, AdType.INTERSTITIAL, "Startup_1", null);
        assertTrue(interstitial.adDisplayedListener.get());
        assertTrue(interstitial.clickEventStream.firstEvent.get());
        assertTrue(interstitial.closeListener.get());

        AdDisplay rewarded = fetchAndShow(adapter, AdType.REWARDED, "Level_1", null);
        assertTrue(rewarded.adDisplayedListener.get());
        assertTrue(rewarded.clickEventStream.firstEvent.get());
        assertTrue(rewarded.rewardListener.get());
        assertTrue(rewarded.closeListener.get());
        // Once both displays have reported close, shownAds must be empty again.
        assertTrue(adapter.shownAds.isEmpty());
    }

    @Test
    public void noFillAndMissingLocationFailTheFetch() throws Exception {
        FetchResult noFill = await(adapter.fetch(options("chartboost", AdType.REWARDED, "nofill_2", null)));
        assertEquals(RequestFailure.NO_FILL, noFill.getFetchFailure().requestFailure);
        // A failed fetch must leave nothing behind in pendingAds.
        assertTrue(adapter.pendingAds.isEmpty());
        // An empty location must fail as a configuration error, not as no fill.
        FetchResult noLocation = await(adapter.fetch(options("chartboost", AdType.INTERSTITIAL, "", null)));
        assertEquals(RequestFailure.CONFIGURATION_ERROR, noLocation.getFetchFailure().requestFailure);
    }

    @Test
    public void aMissingSignatureIsRefusedAndConsentIsForwarded() {
        AdapterPool pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        // This pool is separate from the adapter built in setUp. Its configuration has no
        // app_signature, so getAdapter returns null and the reason is stored in startErrors under
        // the network name.
        pool.start(List.of(configuration(Map.of("app_id", "id"))));
        assertNull(pool.getAdapter("chartboost", true));
        assertEquals("App id or signature not defined.", pool.startErrors.get("chartboost").message);

        // Consent 1 maps to BEHAVIORAL and 0 maps to NON_BEHAVIORAL under the GDPR standard key.
        // Consent -1 removes the entry instead of storing a third value.
        adapter.setGdprConsent(1);
        assertEquals(GDPR.GDPR_CONSENT.BEHAVIORAL, ((GDPR) Chartboost.dataUseConsents.get(GDPR.GDPR_STANDARD)).consent);
        adapter.setGdprConsent(0);
        assertEquals(GDPR.GDPR_CONSENT.NON_BEHAVIORAL, ((GDPR) Chartboost.dataUseConsents.get(GDPR.GDPR_STANDARD)).consent);
        adapter.setGdprConsent(-1);
        assertFalse(Chartboost.dataUseConsents.containsKey(GDPR.GDPR_STANDARD));
    }
}
