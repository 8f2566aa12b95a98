/*
 * Checks what AnalyticsTracker emits. The trackers use a reporter whose report is overridden to
 * drop events into a blocking queue, or is left as it is so events go out over HTTP to a local
 * server. Start events are checked against the static Framework fields, which each test sets and
 * tearDown clears. An unknown framework is expected to fail off the test thread, which the test
 * catches through the default uncaught-exception handler. Show attempts should be posted only once
 * a fallback provider supplies an events_url.
 */
package app.analytics.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.analytics.events.reporter.AnalyticsReporter;

import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Utils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /**
     * Polled with timeouts, since events may be reported from a thread other than the test's.
     */
    private final LinkedBlockingQueue<AnalyticsEvent> reported = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // Framework.framework is static, so clearing it stops one test's framework from leaking
        // into the next.
        Framework.framework = null;
    }

    private AnalyticsTracker tracker(AnalyticsReporter reporter) {
        return new AnalyticsTracker(new AnalyticsEvent.Factory(), new Utils.TimeSource(), reporter,
                new DeviceParamsProvider(RuntimeEnvironment.getApplication()));
    }

    private AnalyticsTracker capturingTracker() {
        // The reporter is given Runnable::run, which runs each task it is handed on the calling
        // thread.
        return tracker(new AnalyticsReporter(Runnable::run) {
            @Override
            public void report(AnalyticsEvent event) {
                reported.add(event);
            }
        });
    }

    @Test
    public void sdkStartCarriesDeviceParamsAndFrameworkInfo() throws Exception {
        // A new String equal to "native" but not the same object as the literal; in the native
        // case the start event carries no frameworkInfo.
        Framework.framework = new String("native");
        capturingTracker().trackSdkStart();
        assertNull(reported.poll(10, TimeUnit.SECONDS).frameworkInfo);

        Framework.framework = "unity3d";
        Framework.frameworkVersion = "2021.3";
        capturingTracker().trackSdkStart();
        AnalyticsEvent event = reported.poll(10, TimeUnit.SECONDS);
        assertEquals(AnalyticsEventType.SDK_START, event.type);
        assertEquals("android", event.params.get("os_name"));
        assertEquals("3.8.0", event.params.get("sdk_version"));
        assertEquals("unity3d", event.frameworkInfo.toJson().get("framework"));
        // No plugin version is set in this test, so the frameworkInfo reports "unknown".
        assertEquals("unknown", event.frameworkInfo.pluginVersion);
    }

    @Test
    public void anUnknownFrameworkDropsTheSdkStart() throws Exception {
        Framework.framework = "unknown-framework";
        LinkedBlockingQueue<Throwable> uncaught = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The failure happens off the test thread, so this handler is the only place the
        // IllegalArgumentException can be seen.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        try {
            capturingTracker().trackSdkStart();
            assertTrue(uncaught.poll(10, TimeUnit.SECONDS) instanceof IllegalArgumentException);
            // A short 100 ms poll is enough to show that the failed start reported nothing.
            assertNull(reported.poll(100, TimeUnit.MILLISECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void eventsArePostedToTheEventsUrlOfTheFallbackProvider() throws Exception {
        LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A 204 status with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            AnalyticsTracker tracker = tracker(new AnalyticsReporter(Runnable::run));
            // With no provider there is no events_url, so the attempt for placement 4 must not be
            // posted.
            tracker.setFallbackProvider(null);
            tracker.trackShowAttempt(com.fyber.fairbid.internal.Constants.AdType.REWARDED, 4, null);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
            tracker.setFallbackProvider(key -> "events_url".equals(key) ? url : null);
            tracker.trackShowAttempt(com.fyber.fairbid.internal.Constants.AdType.REWARDED, 5, null);

            JSONObject event = new JSONObject(bodies.poll(10, TimeUnit.SECONDS));
            assertEquals(AnalyticsEventType.SHOW_ATTEMPT.code, event.getInt("event_id"));
            assertEquals("RW", event.getJSONObject("request").getString("ad_type"));
            assertEquals(5, event.getJSONObject("request").getInt("placement_id"));
            // Only the attempt for placement 5 arrives; the 200 ms poll shows that the earlier
            // attempt was not posted later either.
            assertNull(bodies.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            server.stop(0);
        }
    }
}
