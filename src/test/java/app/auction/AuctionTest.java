package app.auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.idle;

import android.content.Context;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AuctionTest {

    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Holds every body sent to the scripted server, in arrival order; the privacy test reads them
     * by index.
     */
    private final List<JSONObject> captured = new CopyOnWriteArrayList<>();
    private HttpServer scripted;
    private StandInServer server;
    private MediationManager manager;

    /**
     * Builds one placement with one ad unit in single-quoted JSON; for example, placement(4,
     * "interstitial", 41, url, wf) gives ad unit 41 with that exchange URL and waterfall wf. The
     * single quotes are swapped for double quotes before the config is written.
     */
    private static String placement(int id, String adType, int unit, String exchange, String waterfall) {
        return "{'id':" + id + ",'ad_type':'" + adType + "','auto_request':false,'ad_units':[{'id':" + unit
                + ",'exchange_url':'" + exchange + "','waterfall':[" + waterfall + "]}]}";
    }

    @Before
    public void setUp() throws Exception {
        scripted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        scripted.createContext("/", exchange -> {
            try {
                // A body that is not JSON is rethrown as an IOException and is never recorded.
                captured.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            String path = exchange.getRequestURI().getPath();
            String body = "{'impression':'" + server.url("/track/tmn") + "','auction':{'pricing_value':1}}";
            // With header 14, placement 4 gets a TMN fill response. With header 4 on /invalid, the
            // auction fails with "The exchange fill has no ad markup".
            exchange.getResponseHeaders().add("X-IA-Ad-Type", path.equals("/invalid") ? "4" : "14");
            if (path.equals("/slow")) {
                // The 3000 ms sleep outlasts the configured auction_timeout of 2, so the auction
                // for placement 7 times out.
                sleep(3000);
            }
            byte[] bytes = body.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            // /capture answers 204 with length -1, meaning no body, so placement 8 ends
            // unavailable; every other path sends the JSON body with its exact length.
            exchange.sendResponseHeaders(path.equals("/capture") ? 204 : 200, path.equals("/capture") ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(path.equals("/capture") ? new byte[0] : bytes);
            }
        });
        scripted.start();
        String scriptedUrl = "http://127.0.0.1:" + scripted.getAddress().getPort();
        // Template for a waterfall entry: the network id, the network placement id, then extra
        // fields such as ",'programmatic':true".
        String fb = "{'network':'facebook','id':%d,'placement_id':'%s'%s}";
        String config = "{'events_url':'${server}/events','tta':5,'auction_timeout':2,'test_mode':true,"
                + "'networks':[{'name':'facebook'},{'name':'marketplace'}],'placements':["
                + placement(1, "rewarded", 10, "${server}/exchange", String.format(fb, 1, "111_rw", "")) + ","
                + placement(2, "rewarded", 21, "${server}/exchange", String.format(fb, 2, "222_rw", ",'programmatic':true")) + ","
                + placement(3, "interstitial", 31, "${server}/exchange", String.format(fb, 3, "333_int", "")) + ","
                + placement(4, "interstitial", 41, scriptedUrl + "/tmn", String.format(fb, 4, "444_int", "")) + ","
                + placement(5, "interstitial", 51, scriptedUrl + "/tmn", String.format(fb, 5, "nofill_5", "")) + ","
                + placement(6, "interstitial", 61, scriptedUrl + "/invalid", String.format(fb, 6, "666_int", "")) + ","
                + placement(7, "interstitial", 71, scriptedUrl + "/slow", String.format(fb, 7, "777_int", "")) + ","
                + placement(8, "rewarded", 81, scriptedUrl + "/capture", String.format(fb, 8, "888_rw", ",'programmatic':true"))
                + "]}";
        Path file = Files.createTempFile("auction", ".json");
        Files.writeString(file, config.replace('\'', '"'));
        server = new StandInServer(file);
        System.setProperty(MediationManager.ENDPOINT_PROPERTY, server.url("/mediate"));
        manager = MediationManager.start(RuntimeEnvironment.getApplication(), "auction-test");
        // Each callback is recorded as "name id", plus the network for onShow; these are the exact
        // strings that waitFor compares.
        manager.setInterstitialListener(new InterstitialListener() {
            public void onShow(String id, ImpressionData data) { callbacks.add("onShow " + id + " " + data.getNetworkName()); }
            public void onClick(String id) { }
            public void onHide(String id) { callbacks.add("onHide " + id); }
            public void onShowFailure(String id, ImpressionData data) { }
            public void onAvailable(String id) { callbacks.add("onAvailable " + id); }
            public void onUnavailable(String id) { callbacks.add("onUnavailable " + id); }
            public void onRequestStart(String id) { }
        });
        manager.setRewardedListener(new RewardedListener() {
            public void onShow(String id, ImpressionData data) { callbacks.add("onShow " + id + " " + data.getNetworkName()); }
            public void onClick(String id) { }
            public void onHide(String id) { callbacks.add("onHide " + id); }
            public void onShowFailure(String id, ImpressionData data) { }
            public void onAvailable(String id) { callbacks.add("onAvailable " + id); }
            public void onUnavailable(String id) { callbacks.add("onUnavailable " + id); }
            public void onCompletion(String id, boolean rewarded) { callbacks.add("onCompletion " + id + " " + rewarded); }
            public void onRequestStart(String id) { }
        });
    }

    @After
    public void tearDown() {
        scripted.stop(0);
        server.stop();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Checks the condition and fails once 15 s have passed, listing the callbacks seen so far in
     * the message; between checks it runs idle() and sleeps 5 ms.
     */
    private void waitUntil(String what, Supplier<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.get()) {
            assertTrue("no " + what + " in " + callbacks, System.currentTimeMillis() < deadline);
            idle();
            sleep(5);
        }
    }

    private void waitFor(String callback) {
        waitUntil(callback, () -> callbacks.contains(callback));
    }

    private void requestAndShow(AdType adType, int placementId, String expectedNetwork) {
        manager.request(adType, placementId);
        waitFor("onAvailable " + placementId);
        // The 200 ms pause between availability and show is what lets a show event's age exceed
        // its latency by at least 150 ms in the programmatic test.
        sleep(200);
        manager.show(adType, placementId, null);
        waitFor("onShow " + placementId + " " + expectedNetwork);
    }

    private JSONObject event(String name) {
        // Waits for the first /events hit whose text contains the event name in quotes, so
        // "FMP_LOAD_SUCCESS" does not match inside "AUCTION_FMP_..." names.
        waitUntil(name, () -> !server.hits("/events").stream().filter(hit -> hit.contains("\"" + name + "\"")).findFirst().isEmpty());
        String hit = server.hits("/events").stream().filter(h -> h.contains("\"" + name + "\"")).findFirst().get();
        try {
            // The JSON starts at the first brace; anything before it in the recorded hit is cut
            // off.
            return new JSONObject(hit.substring(hit.indexOf('{')));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anExchangeFillIsShownThroughTheMarketplaceWithItsCompletionUrl() throws Exception {
        requestAndShow(AdType.REWARDED, 1, "marketplace");
        waitFor("onCompletion 1 true");
        event("AUCTION_FMP_RESPONSE_SUCCESS");
        event("FMP_LOAD_SUCCESS");
        waitUntil("completion", () -> server.hits("/track/completion").size() == 1);
        // The exchange fill is tracked only through its completion URL: there is exactly one
        // completion hit and no impression hit.
        assertEquals(0, server.hits("/track/impression").size());
    }

    @Test
    public void aProgrammaticFillLoadsItsBidMarkupAndIsTracked() throws Exception {
        requestAndShow(AdType.REWARDED, 2, "facebook");
        waitFor("onCompletion 2 true");
        event("AUCTION_PMN_RESPONSE_SUCCESS");
        event("PMN_LOAD_SUCCESS");
        waitUntil("tracking", () -> server.hits("/track/impression").size() == 1 && server.hits("/track/click").size() == 1
                && server.hits("/track/completion").size() == 1);
        JSONObject success = event("SHOW_SUCCESS").getJSONObject("params");
        // Both values come from the SHOW_SUCCESS params; the 200 ms pause in requestAndShow leaves
        // 50 ms of slack over the 150 ms margin.
        assertTrue(success.getLong("age") >= success.getLong("latency") + 150);
    }

    @Test
    public void aTmnAnswerKeepsTheLocalFillWithTheExchangeTrackingOrFails() {
        // With header 14, placement 4 keeps its facebook fill and hits the exchange's /track/tmn
        // impression URL once.
        requestAndShow(AdType.INTERSTITIAL, 4, "facebook");
        event("AUCTION_TMN_FILL_RESPONSE");
        waitUntil("tmn tracking", () -> server.hits("/track/tmn").size() == 1);
        // The only network entry for placement 5 is nofill_5, so a TMN answer with no local fill
        // ends unavailable.
        manager.request(AdType.INTERSTITIAL, 5);
        waitFor("onUnavailable 5");
    }

    @Test
    public void noFillInvalidAnswersAndTimeoutsLeaveTheWaterfallFill() throws Exception {
        requestAndShow(AdType.INTERSTITIAL, 3, "facebook");
        event("AUCTION_NO_FILL");
        requestAndShow(AdType.INTERSTITIAL, 6, "facebook");
        assertEquals("The exchange fill has no ad markup",
                event("AUCTION_FMP_RESPONSE_FAILURE").getJSONObject("params").optString("error_message"));
        requestAndShow(AdType.INTERSTITIAL, 7, "facebook");
        assertEquals(2, event("AUCTION_TIMEOUT").getJSONObject("params").getInt("auction_timeout"));
    }

    @Test
    public void theRequestBodyCarriesPrivacyTestModeUnitAndProgrammaticBids() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MediationManager.setGdprConsent(app, true);
        MediationManager.setGdprConsentString(app, "consent-string");
        MediationManager.setUsPrivacyString(app, "1YNN");
        manager.request(AdType.REWARDED, 8);
        waitFor("onUnavailable 8");
        // No other placement reaches the scripted server in this test, so index 0 is the first
        // auction for placement 8.
        JSONObject body = captured.get(0);
        JSONObject privacy = body.getJSONObject("client_params").getJSONObject("privacy");
        assertTrue(privacy.getBoolean("gdpr_privacy_consent"));
        assertEquals("consent-string", privacy.getString("gdpr_consent_string"));
        assertEquals("1YNN", privacy.getString("us_privacy"));
        // Withdrawing consent and requesting again must change only the second body; the checks
        // that follow still read the first one.
        MediationManager.setGdprConsent(app, false);
        manager.request(AdType.REWARDED, 8);
        waitUntil("a second auction", () -> captured.size() == 2);
        assertFalse(captured.get(1).getJSONObject("client_params").getJSONObject("privacy").getBoolean("gdpr_privacy_consent"));
        assertTrue(body.getJSONObject("request_params").getBoolean("demand_test_ad"));
        // 81 and 8 are the unit and placement ids passed to placement(8, ...) in setUp.
        assertEquals(81, body.getJSONObject("unit_params").getInt("unit_id"));
        assertEquals(8, body.getJSONObject("unit_params").getInt("placement_id"));
        // The programmatic facebook entry 888_rw is sent as a pmn bid with a non-empty token.
        JSONObject bid = body.getJSONObject("mediation_auction_data").getJSONArray("pmn_bids").getJSONObject(0);
        assertEquals("facebook", bid.getString("network"));
        assertEquals("888_rw", bid.getString("placement_id"));
        assertTrue(bid.getString("token").length() > 0);
    }
}
