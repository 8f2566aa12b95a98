/*
 * Drives MediationManager end to end under Robolectric. setUp writes CONFIG to a temp file, serves
 * it from a local server whose URL goes into the endpoint system property, and starts a manager
 * whose listeners turn every callback into a string in one shared list. Tests request and show
 * ads, then poll that list, the server's recorded hits and the manager's internal fields until the
 * expected state appears or a ten-second deadline fails them. Some tests call start again with
 * another Context, which replaces manager and its listeners. tearDown clears banner refresh
 * intervals and stops pending retries so scheduled work does not leak into the next test.
 */
package com.fyber.fairbid.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.idle;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;

import app.analytics.events.AnalyticsEventType;
import app.analytics.events.AnalyticsTracker;
import app.mediation.events.AdEvents;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdView;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.internal.BannerView;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import sdk.core.mediation.common.RetryMechanism;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MediationManagerTest {

    /**
     * Single quotes keep the JSON readable in a Java literal, and setUp swaps them for double
     * quotes before writing. Each placement sets up one case used below: facebook ids beginning
     * nofill are the ones the tests expect to get no fill, and 'other' has no adapter. Placement 7
     * has refresh_interval 1, and ad unit 80 has a frequency limit of 1 over an interval of 3600.
     * Placements 9 and 10 route through ironsource and applovin, and placements 1, 3, 8 and 9 turn
     * auto_request off.
     */
    private static final String CONFIG = "{'events_url':'${server}/events','tta':5,"
            + "'networks':[{'name':'facebook','settings':{}},{'name':'other','settings':{}},"
            + "{'name':'ironsource','settings':{'app_id':'is-key'}},{'name':'applovin','settings':{'sdk_key':'al-key'}},"
            + "{'name':'vungle','settings':{'app_id':'vg-app'}}],'placements':["
            + "{'id':1,'ad_type':'interstitial','auto_request':false,'ad_units':[{'id':10,'waterfall':["
            + "{'network':'facebook','id':1,'placement_id':'nofill_a'},{'network':'facebook','id':2,'placement_id':'111_int'}]}]},"
            + "{'id':2,'ad_type':'interstitial','ad_units':[{'id':20,'waterfall':[{'network':'facebook','id':3,'placement_id':'nofill_b'}]}]},"
            + "{'id':3,'ad_type':'rewarded','auto_request':false,'ad_units':[{'id':30,'waterfall':[{'network':'facebook','id':4,'placement_id':'222_rw'}]}]},"
            + "{'id':4,'ad_type':'banner','ad_units':[{'id':40,'waterfall':[{'network':'facebook','id':5,'placement_id':'333_ban'}]}]},"
            + "{'id':5,'ad_type':'banner','ad_units':[{'id':50,'waterfall':[{'network':'facebook','id':6,'placement_id':'nofill_ban'}]}]},"
            + "{'id':6,'ad_type':'interstitial','ad_units':[{'id':60,'waterfall':[{'network':'facebook','id':7,'placement_id':'444_int'}]}]},"
            + "{'id':7,'ad_type':'banner','refresh_interval':1,'ad_units':[{'id':70,'waterfall':[{'network':'facebook','id':8,'placement_id':'555_ban'}]}]},"
            + "{'id':8,'ad_type':'interstitial','auto_request':false,'ad_units':[{'id':80,'frequency_limits':[{'limit':1,'interval':3600}],"
            + "'waterfall':[{'network':'facebook','id':9,'placement_id':'666_int'}]}]},"
            + "{'id':9,'ad_type':'interstitial','auto_request':false,'ad_units':[{'id':90,'waterfall':[{'network':'ironsource','id':10,'placement_id':'is_int'}]}]},"
            + "{'id':10,'ad_type':'banner','ad_units':[{'id':100,'waterfall':[{'network':'applovin','id':11,'placement_id':'al_ban'}]}]}]}";

    /**
     * Copy-on-write because callbacks may be added from other threads while the test thread
     * searches and counts the list.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    private Path config;
    private StandInServer server;
    private MediationManager manager;

    @Before
    public void setUp() throws Exception {
        config = Files.createTempFile("mediate", ".json");
        Files.writeString(config, CONFIG.replace('\'', '"'));
        server = new StandInServer(config);
        // Set before start so the manager's configuration request reaches the local server; the
        // first test checks it arrived as GET /mediate?app_id=test-app.
        System.setProperty(MediationManager.ENDPOINT_PROPERTY, server.url("/mediate"));
        start(RuntimeEnvironment.getApplication());
    }

    private void start(Context context) {
        // Each call replaces manager and registers all three listeners again, so after a second
        // start only the newest manager's callbacks are recorded; the earlier manager is not
        // stopped here.
        manager = MediationManager.start(context, "test-app");
        manager.setInterstitialListener(new InterstitialListener() {
            // Also records how many past_impressions rows the placement has at that moment, so
            // "onShow 1 facebook 1" shows the impression was already stored when the callback ran.
            public void onShow(String id, ImpressionData data) { on("onShow " + id + " " + data.getNetworkName() + " " + storedImpressions(id)); }
            public void onClick(String id) { on("onClick " + id); }
            public void onHide(String id) { on("onHide " + id); }
            public void onShowFailure(String id, ImpressionData data) { on("onShowFailure " + id); }
            public void onAvailable(String id) { on("onAvailable " + id); }
            public void onUnavailable(String id) { on("onUnavailable " + id); }
            public void onRequestStart(String id) { on("onRequestStart " + id); }
        });
        manager.setRewardedListener(new RewardedListener() {
            public void onShow(String id, ImpressionData data) { on("onShow " + id); }
            public void onClick(String id) { on("onClick " + id); }
            public void onHide(String id) { on("onHide " + id); }
            public void onShowFailure(String id, ImpressionData data) { on("onShowFailure " + id); }
            public void onAvailable(String id) { on("onAvailable " + id); }
            public void onUnavailable(String id) { on("onUnavailable " + id); }
            public void onCompletion(String id, boolean rewarded) { on("onCompletion " + id + " " + rewarded); }
            public void onRequestStart(String id) { on("onRequestStart " + id); }
        });
        manager.setBannerListener(new BannerListener() {
            public void onError(String id, BannerError error) { on("onError " + id + " " + error.failure); }
            public void onLoad(String id) { on("onLoad " + id); }
            public void onShow(String id, ImpressionData data) { on("onShow " + id); }
            public void onClick(String id) { on("onClick " + id); }
            public void onRequestStart(String id) { on("onRequestStart " + id); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // get() blocks until the configuration has loaded. The key set is copied first so that
        // stopRetry may change retryMechanisms while the loop walks the copy.
        manager.configFuture.get().getMediateResponseParser().bannerRefreshIntervals.clear();
        new java.util.ArrayList<>(manager.autoRequestController.retryMechanisms.keySet()).forEach(manager.autoRequestController::stopRetry);
        server.stop();
    }

    private void on(String callback) {
        callbacks.add(callback);
    }

    /**
     * Counts the rows of past_impressions in the manager's impressions store whose placement_id
     * equals the given id.
     */
    private long storedImpressions(String placementId) {
        return DatabaseUtils.queryNumEntries(manager.mediateEndpointRequester.impressionsStore.dbHelper
                .getReadableDatabase(), "past_impressions", "placement_id = ?", new String[]{placementId});
    }

    private void waitFor(String callback) throws Exception {
        waitUntil(() -> "no " + callback + " in " + callbacks, () -> callbacks.contains(callback));
    }

    /**
     * Checks done every 5 ms and calls TestSupport's idle() between checks. Once 10 seconds pass
     * without done becoming true, assertTrue fails with the message from failure. That message is
     * built only when it is needed, so the callback list is formatted on timeout alone.
     */
    private static void waitUntil(Supplier<String> failure, BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(failure.get(), System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(5);
        }
    }

    /**
     * Waiting for onAvailable before show matters: a show with no fill reports onShowFailure, as
     * the no-fill test shows for placement 1.
     */
    private void requestAndShow(AdType adType, int placementId) throws Exception {
        manager.request(adType, placementId);
        waitFor("onAvailable " + placementId);
        manager.show(adType, placementId, null);
        waitFor("onHide " + placementId);
    }

    @Test
    public void startConnectsTrackerAdaptersAndConfiguration() throws Exception {
        // placements.get(3) is looked up by placement id, and id 3 is the rewarded placement in
        // CONFIG.
        assertSame(manager.analyticsTracker, AnalyticsTracker.getInstance());
        Placement placement = await(manager.configFuture).getMediateResponseParser().placements.get(3);
        assertEquals(AdType.REWARDED, placement.getAdType());
        assertNotNull(manager.adapterPool.getAdapter("facebook", true));
        assertEquals("No adapter for other", manager.adapterPool.startErrors.get("other").message);
        assertEquals("GET /mediate?app_id=test-app", server.hits("/mediate").get(0));
        long deadline = System.currentTimeMillis() + 10_000;
        // Events are posted asynchronously, so this waits up to 10 seconds for the first /events
        // hit before checking that it carries SDK_START's event id.
        while (server.hits("/events").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(server.hits("/events").get(0).contains("\"event_id\":" + AnalyticsEventType.SDK_START.code));
    }

    @Test
    public void aFillIsRequestedAndShownAfterItsImpressionIsStored() throws Exception {
        // Placement 1's waterfall begins with a no-fill instance and falls through to 111_int, so
        // it still fills. The list must begin with exactly onRequestStart then onAvailable.
        requestAndShow(AdType.INTERSTITIAL, 1);
        waitFor("onShow 1 facebook 1");
        assertEquals(List.of("onRequestStart 1", "onAvailable 1"), callbacks.subList(0, 2));
        assertTrue(callbacks.containsAll(List.of("onClick 1", "onHide 1")));
        requestAndShow(AdType.REWARDED, 3);
        waitFor("onCompletion 3 true");
        waitFor("onShow 3");
        long deadline = System.currentTimeMillis() + 10_000;
        // Polled because the server may still be recording /mediate hits after the last callback
        // has arrived.
        while (server.hits("/mediate").size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(3, server.hits("/mediate").size());
    }

    @Test
    public void noFillGivesUnavailableAndAShowFailure() throws Exception {
        // Turning auto request off for placement 2 keeps its no-fill from being followed by
        // scheduled re-requests during this test.
        manager.autoRequestController.enabledByPlacement.put(2, false);
        manager.request(AdType.INTERSTITIAL, 2);
        waitFor("onUnavailable 2");
        manager.show(AdType.INTERSTITIAL, 2, null);
        waitFor("onShowFailure 2");
        // Placement 1 was never requested in this test, so showing it also fails.
        manager.show(AdType.INTERSTITIAL, 1, null);
        waitFor("onShowFailure 1");
        // Placement 999 is not in the configuration; the request still reports onUnavailable, and
        // no retry mechanism is registered for it.
        manager.request(AdType.INTERSTITIAL, 999);
        waitFor("onUnavailable 999");
        assertFalse(manager.autoRequestController.retryMechanisms.containsKey(999));
    }

    @Test
    public void anEarlyRequestFromAResumedActivityFillsThroughNetworksThatStartLater() throws Exception {
        // A resumed Activity is the Context here. The interstitial request and the banner request
        // and show are issued before configuration finishes, and half a second later configFuture
        // must still be pending. Both placements, on ironsource and applovin, must still fill once
        // it completes.
        start(Robolectric.buildActivity(Activity.class).setup().get());
        manager.request(AdType.INTERSTITIAL, 9);
        manager.request(AdType.BANNER, 10);
        manager.show(AdType.BANNER, 10, null);
        Thread.sleep(500);
        assertFalse("ready before IronSource's start on the main looper", manager.configFuture.isDone());
        waitFor("onAvailable 9");
        waitFor("onLoad 10");
    }

    @Test
    public void aFailedFirstConfigurationIsRequestedAgain() throws Exception {
        // Deleting the file makes the first configuration fetch fail, and a second later
        // configFuture is still not done. Writing the file back lets a later attempt succeed, and
        // the request queued for placement 1 then fills.
        Files.delete(config);
        start(RuntimeEnvironment.getApplication());
        manager.request(AdType.INTERSTITIAL, 1);
        Thread.sleep(1000);
        assertFalse(manager.configFuture.isDone());
        Files.writeString(config, CONFIG.replace('\'', '"'));
        waitFor("onAvailable 1");
    }

    @Test
    public void gdprConsentGivenBeforeAndAfterTheStartReachesTheStartedNetworks() throws Exception {
        // Consent is given before this start, and the checks after it can only pass if the newly
        // started adapters apply it. Setting it to false afterwards must reach the running
        // networks synchronously, since the assertions follow the call with no wait.
        MediationManager.setGdprConsent(RuntimeEnvironment.getApplication(), true);
        // Forget what setUp's started adapters were given, so only the new start can set it.
        AppLovinPrivacySettings.hasUserConsent = false;
        Vungle.consent = null;
        start(RuntimeEnvironment.getApplication());
        await(manager.configFuture);
        assertTrue(AppLovinPrivacySettings.hasUserConsent);
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.consent);
        MediationManager.setGdprConsent(RuntimeEnvironment.getApplication(), false);
        assertFalse(AppLovinPrivacySettings.hasUserConsent);
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consent);
    }

    @Test
    public void aCappedAdUnitFillsOnceThenIsUnavailable() throws Exception {
        // Ad unit 80 allows one impression. Once requestAndShow has stored it, the next request
        // reports onUnavailable, and onAvailable has been seen exactly once.
        requestAndShow(AdType.INTERSTITIAL, 8);
        manager.request(AdType.INTERSTITIAL, 8);
        waitFor("onUnavailable 8");
        assertEquals(1, Collections.frequency(callbacks, "onAvailable 8"));
    }

    @Test
    public void bannersGoOnTheForegroundActivityAndReportTheirEventsAndErrors() throws Exception {
        // The Activity is built before the requests so the banners attach to it. Placements 4
        // (facebook) and 10 (applovin) must each load, show and report a click. The first child of
        // the two BannerViews must be an AdView and an AppLovinAdView, in either order.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int placementId : new int[]{4, 10}) {
            manager.request(AdType.BANNER, placementId);
            manager.show(AdType.BANNER, placementId, null);
            waitFor("onLoad " + placementId);
            waitFor("onShow " + placementId);
            waitFor("onClick " + placementId);
        }
        List<View> shown = List.of(bannerView(activity, 0).getChildAt(0), bannerView(activity, 1).getChildAt(0));
        assertTrue(shown.stream().anyMatch(view -> view instanceof AdView));
        assertTrue(shown.stream().anyMatch(view -> view instanceof AppLovinAdView));
        // Placement 5 reaches a no-fill id and reports NO_FILL. Placement 998 is not configured
        // and is shown without a request, so it reports UNKNOWN.
        manager.request(AdType.BANNER, 5);
        manager.show(AdType.BANNER, 5, null);
        waitFor("onError 5 NO_FILL");
        manager.show(AdType.BANNER, 998, null);
        waitFor("onError 998 UNKNOWN");
    }

    /**
     * Collects the BannerView children of the activity's content view in child order and returns
     * the one at index; with fewer banners placed, get throws IndexOutOfBoundsException.
     */
    private static BannerView bannerView(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<BannerView> found = new java.util.ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof BannerView) {
                found.add((BannerView) content.getChildAt(i));
            }
        }
        return found.get(index);
    }

    @Test
    public void aShownBannerIsRefreshedAfterItsInterval() throws Exception {
        // Placement 7 refreshes after 1. The test keeps the BannerView's current child, then waits
        // until that child is replaced and a BANNER_REFRESH_SUCCESS event has reached the server.
        // The refresh must reuse the same BannerView, leave it a single child, and not fire onLoad
        // a second time.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.request(AdType.BANNER, 7);
        manager.show(AdType.BANNER, 7, null);
        waitFor("onShow 7");
        waitUntil(() -> "no BannerView placed",
                () -> ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
        BannerView bannerView = bannerView(activity, 0);
        View first = bannerView.getChildAt(0);
        waitUntil(() -> "no refresh in the same BannerView", () -> bannerView.getChildAt(0) != first
                && server.hits("/events").stream().anyMatch(hit -> hit.contains("BANNER_REFRESH_SUCCESS")));
        assertEquals(callbacks.toString(), 1, Collections.frequency(callbacks, "onLoad 7"));
        assertSame(bannerView, bannerView(activity, 0));
        assertEquals(1, bannerView.getChildCount());
    }

    @Test
    public void autoRequestRetriesANoFillStopsOnFillAndReloadsOnClose() throws Exception {
        // Placement 2 keeps auto request on and gets no fill, so a retry is scheduled about 10
        // seconds out; the delta of 1 absorbs the time already elapsed.
        manager.request(AdType.INTERSTITIAL, 2);
        waitFor("onUnavailable 2");
        RetryMechanism retry = manager.autoRequestController.retryMechanisms.get(2);
        assertEquals(10, retry.future.getDelay(TimeUnit.SECONDS), 1);

        // Placement 6 fills, so no retry stays registered for it. Closing its ad starts a new
        // request, which the loop detects as a second onRequestStart 6.
        manager.request(AdType.INTERSTITIAL, 6);
        waitFor("onAvailable 6");
        assertFalse(manager.autoRequestController.retryMechanisms.containsKey(6));
        manager.show(AdType.INTERSTITIAL, 6, null);
        waitFor("onHide 6");
        long deadline = System.currentTimeMillis() + 10_000;
        while (Collections.frequency(callbacks, "onRequestStart 6") < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(2, Collections.frequency(callbacks, "onRequestStart 6"));

        // Pausing an activity must mark the pause signal, cancel the pending retry future and
        // disable the mechanism. Setting up a second activity must resume, enable it again and
        // schedule a new future about 10 seconds out.
        Activity first = Robolectric.buildActivity(Activity.class).setup().pause().get();
        assertTrue(manager.pauseSignal.isPaused());
        assertTrue(retry.future.isCancelled());
        assertFalse(retry.enabled);
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(manager.pauseSignal.isPaused() || first.isFinishing());
        assertTrue(retry.enabled);
        assertEquals(10, retry.future.getDelay(TimeUnit.SECONDS), 1);
    }

    @Test
    public void anActivityChangeClosesADisplayThatStayedOpen() throws Exception {
        // Builds a display the manager did not start itself: a DisplayEvent for a fresh AdDisplay
        // is sent on the lifecycle stream and its display succeeds, so displayController starts
        // tracking it.
        manager.request(AdType.INTERSTITIAL, 1);
        waitFor("onAvailable 1");
        WaterfallAuditResult result = new WaterfallAuditResult(manager.configFuture.get().getMediateResponseParser()
                .placements.get(1), new MediationRequest(AdType.INTERSTITIAL, 1, "s"), Collections.emptyList());
        AdDisplay stuck = AdDisplay.newBuilder().build();
        manager.adLifecycleEventStream.events.sendEvent(new AdEvents.DisplayEvent(result, stuck));
        stuck.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        waitUntil(() -> "the display is not tracked", () -> !manager.displayController.displays.isEmpty());
        // An app's slow close listener: the controller's own one has untracked the display before it returns.
        stuck.closeListener.addListener((closed, error) -> {
            long deadline = System.currentTimeMillis() + 5_000;
            while (!manager.displayController.displays.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.onSpinWait();
            }
        }, Runnable::run);
        // A pause alone must leave the display open; the next activity setup must close it,
        // completing closeListener with true within five seconds.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertFalse(stuck.closeListener.isDone());
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(stuck.closeListener.get(5, TimeUnit.SECONDS));
    }
}
