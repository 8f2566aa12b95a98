/*
 * Exercises the ironSource adapter's interstitial and rewarded fetch and show, its start checks
 * and its consent forwarding. Every test that needs a working adapter goes through start. start
 * registers one interstitial and one rewarded instance id and brings up a foreground activity
 * before the pool starts. Each test passes its own ids. Outcomes are read from AdDisplay futures,
 * FetchResult failures, the pool's startErrors map and the static IronSource.consent field.
 */
package app.network.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.fetchAndShow;
import static support.TestSupport.options;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.ironsource.mediationsdk.IronSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import support.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class IronSourceAdapterTest {

    // The start needs a foreground activity, resumed once the pool's context reference listens.
    private IronSourceAdapter start(String intId, String rwId) throws Exception {
        // The app key is passed under the app_id setting, which is the key the start check reads.
        AdapterConfiguration configuration = new AdapterConfiguration("ironsource", Map.of("app_id", "is_key"));
        configuration.addPlacement(AdType.INTERSTITIAL, intId, false);
        configuration.addPlacement(AdType.REWARDED, rwId, false);
        // At this point the activity has only been created and started, not yet resumed.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        // Posting to the main looper delays the resume until that looper next runs. By then
        // startAdapter has been entered, instead of resuming before it is called.
        new Handler(Looper.getMainLooper()).post(activity::resume);
        return (IronSourceAdapter) TestSupport.startAdapter(configuration);
    }

    @Test
    public void interstitialAndRewardedShowsReportDisplayClickRewardAndClose() throws Exception {
        IronSourceAdapter adapter = start("is_int_1", "is_rw_1");
        AdDisplay interstitial = fetchAndShow(adapter, AdType.INTERSTITIAL, "is_int_1", null);
        assertTrue(interstitial.adDisplayedListener.get());
        assertTrue(interstitial.clickEventStream.firstEvent.get());
        assertTrue(interstitial.closeListener.get());

        AdDisplay rewarded = fetchAndShow(adapter, AdType.REWARDED, "is_rw_1", null);
        assertTrue(rewarded.adDisplayedListener.get());
        assertTrue(rewarded.clickEventStream.firstEvent.get());
        assertTrue(rewarded.rewardListener.get());
        assertTrue(rewarded.closeListener.get());

        // A second show of is_rw_1 without a new fetch must report no display, because the earlier
        // show already used the ad fetched for that id.
        AdDisplay again = adapter.show(new MediationRequest(AdType.REWARDED, 1, "session"), "is_rw_1", "is_rw_1");
        assertFalse(again.adDisplayedListener.get());
    }

    @Test
    public void noFillAndMissingInstanceFailTheFetch() throws Exception {
        IronSourceAdapter adapter = start("is_int_2", "is_rw_2");
        FetchResult interstitial = await(adapter.fetch(options("ironsource", AdType.INTERSTITIAL, "nofill_is_int", null)));
        assertEquals(RequestFailure.NO_FILL, interstitial.getFetchFailure().requestFailure);
        FetchResult rewarded = await(adapter.fetch(options("ironsource", AdType.REWARDED, "nofill_is_rw", null)));
        assertEquals(RequestFailure.NO_FILL, rewarded.getFetchFailure().requestFailure);
        // An empty instance id must fail as a configuration error, while the nofill ids above come
        // back as no fill.
        FetchResult noInstance = await(adapter.fetch(options("ironsource", AdType.REWARDED, "", null)));
        assertEquals(RequestFailure.CONFIGURATION_ERROR, noInstance.getFetchFailure().requestFailure);
    }

    @Test
    public void missingAppKeyOrPlacementsAreRefusedInInit() {
        AdapterPool pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        // This configuration has a placement but no app_id, so start fails on the key check.
        AdapterConfiguration noKey = new AdapterConfiguration("ironsource", Map.of());
        noKey.addPlacement(AdType.INTERSTITIAL, "is_int_3", false);
        pool.start(List.of(noKey));
        assertEquals("No App Key for Iron Source", pool.startErrors.get("ironsource").message);
        // The same pool is started again with a key but no placements, and the placements message
        // replaces the ironsource error entry.
        pool.start(List.of(new AdapterConfiguration("ironsource", Map.of("app_id", "is_key"))));
        assertEquals("No placements for IronSource", pool.startErrors.get("ironsource").message);
    }

    @Test
    public void gdprConsentIsForwarded() throws Exception {
        IronSourceAdapter adapter = start("is_int_4", "is_rw_4");
        // Consent 1 and 0 reach the static IronSource.consent as Boolean TRUE and FALSE.
        adapter.setGdprConsent(1);
        assertEquals(Boolean.TRUE, IronSource.consent);
        adapter.setGdprConsent(0);
        assertEquals(Boolean.FALSE, IronSource.consent);
    }
}
