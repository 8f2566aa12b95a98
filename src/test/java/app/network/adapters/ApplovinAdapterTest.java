/*
 * Starts AppLovin adapters through TestSupport and checks fetch and show for interstitial,
 * rewarded and banner placements. It also checks the failures for no fill and an empty zone, the
 * refusal to start without sdk_key, and forwarding of GDPR consent. Each test uses its own
 * placement suffix, and display outcomes are read with get() from AdDisplay's listeners and event
 * streams.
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

import com.applovin.sdk.AppLovinPrivacySettings;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;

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
public class ApplovinAdapterTest {

    /**
     * Adds one placement per ad type, named with the suffix, e.g. "int_1", "rw_1" and "ban_1" for
     * suffix "1".
     */
    private static AdapterConfiguration configuration(Map<String, String> settings, String suffix) {
        AdapterConfiguration configuration = new AdapterConfiguration("applovin", settings);
        configuration.addPlacement(AdType.INTERSTITIAL, "int_" + suffix, false);
        configuration.addPlacement(AdType.REWARDED, "rw_" + suffix, false);
        configuration.addPlacement(AdType.BANNER, "ban_" + suffix, false);
        return configuration;
    }

    private static NetworkAdapter start(String suffix) throws Exception {
        // "k" is simply a non-empty sdk_key, which is enough to pass the start check that the last
        // test exercises.
        return TestSupport.startAdapter(configuration(Map.of("sdk_key", "k"), suffix));
    }

    @Test
    public void showsReportDisplayClickRewardAndClose() throws Exception {
        NetworkAdapter adapter = start("1");
        AdDisplay interstitial = fetchAndShow(adapter, AdType.INTERSTITIAL, "int_1", null);
        assertTrue(interstitial.adDisplayedListener.get());
        assertTrue(interstitial.clickEventStream.firstEvent.get());
        assertTrue(interstitial.closeListener.get());

        AdDisplay rewarded = fetchAndShow(adapter, AdType.REWARDED, "rw_1", null);
        assertTrue(rewarded.adDisplayedListener.get());
        assertTrue(rewarded.clickEventStream.firstEvent.get());
        assertTrue(rewarded.rewardListener.get());
        assertTrue(rewarded.closeListener.get());
    }

    @Test
    public void bannerViewReportsDisplayAndClickOnceAttached() throws Exception {
        NetworkAdapter adapter = start("2");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdDisplay banner = fetchAndShow(adapter, AdType.BANNER, "ban_2", null);
        List<DisplayResult> results = new CopyOnWriteArrayList<>();
        // The stream hands the first result it already holds to the new listener at once on the
        // inline executor, so one result is present before the view is attached.
        banner.displayEventStream.addListener(results::add, Runnable::run);
        assertEquals(1, results.size());
        // Attaching the banner view to the activity and idling produces the second, successful
        // display result and the first click.
        activity.setContentView(results.get(0).bannerWrapper.getView());
        idle();
        assertEquals(2, results.size());
        assertTrue(results.get(1).isSuccess());
        assertTrue(banner.clickEventStream.firstEvent.isDone());
    }

    @Test
    public void noFillAndMissingZoneFailTheFetch() throws Exception {
        NetworkAdapter adapter = start("3");
        Robolectric.buildActivity(Activity.class).setup();
        for (AdType adType : List.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)) {
            // The zone nofill_3 is expected to give NO_FILL for all three ad types.
            FetchResult noFill = await(adapter.fetch(options("applovin", adType, "nofill_3", null)));
            assertEquals(RequestFailure.NO_FILL, noFill.getFetchFailure().requestFailure);
        }
        // An empty zone id is treated as a configuration error rather than a no fill.
        FetchResult noZone = await(adapter.fetch(options("applovin", AdType.INTERSTITIAL, "", null)));
        assertEquals(RequestFailure.CONFIGURATION_ERROR, noZone.getFetchFailure().requestFailure);
    }

    @Test
    public void aMissingSdkKeyIsRefusedAndConsentIsForwarded() throws Exception {
        AdapterPool pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        pool.start(List.of(configuration(Map.of(), "4")));
        // Without sdk_key the pool holds no applovin adapter and records the reason in
        // startErrors.
        assertNull(pool.getAdapter("applovin", true));
        assertTrue(pool.startErrors.get("applovin").message.startsWith("Applovin applovinSdk key is missing"));

        NetworkAdapter adapter = start("5");
        // Consent values 1 and 0 map to AppLovinPrivacySettings.hasUserConsent true and false.
        adapter.setGdprConsent(1);
        assertTrue(AppLovinPrivacySettings.hasUserConsent);
        adapter.setGdprConsent(0);
        assertFalse(AppLovinPrivacySettings.hasUserConsent);
    }
}
