/*
 * Drives the library end to end under Robolectric, with a local server answering both the
 * mediation and exchange endpoints. The test requests an interstitial, then a rewarded placement,
 * and after each request and each show it blocks until the expected callback text appears. Every
 * listener method funnels into on(), which prints the text and queues it. waitFor() polls that
 * queue while draining the main looper, so work posted to the main thread actually runs. The whole
 * interstitial flow finishes before the rewarded one starts. At the end the test prints what the
 * server received and stops it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandInServer;

/**
 * An app's part: start the library against the stand-in server with one activity on screen, request
 * an interstitial and a rewarded placement, show each once it is available, and print every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Shared between the listener callbacks and waitFor(). The queue is thread-safe, so an add
     * from any thread is seen by contains(). Entries are never removed, so a callback seen once
     * keeps satisfying any later wait for the same text.
     */
    private final LinkedBlockingQueue<String> callbacks = new LinkedBlockingQueue<>();

    private void on(String callback) {
        System.out.println("callback: " + callback);
        callbacks.add(callback);
    }

    /**
     * Polls for up to 60 seconds, then throws IllegalStateException. Matching is exact string
     * equality: "interstitial onAvailable 1001" must equal the text the listener built, single
     * spaces included.
     */
    private void waitFor(String callback) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!callbacks.contains(callback)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("No " + callback + " within a minute");
            }
            // Runs whatever is queued on the main looper; under Robolectric the test thread has to
            // drive it, or callbacks posted there never fire.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // The server answers from the JSON config file, and url() turns a path into a full address
        // on it.
        StandInServer server = new StandInServer(Paths.get("stubs/standin/mediate-config.json"));
        // Both endpoints are set as system properties before start() is called.
        System.setProperty(MediationManager.ENDPOINT_PROPERTY, server.url("/mediate"));
        System.setProperty("fairbid.exchange.endpoint", server.url("/exchange"));
        MediationManager mediation = MediationManager.start(RuntimeEnvironment.getApplication(), "example-app");
        // setup() creates, starts and resumes an Activity, so one is in the foreground when show()
        // runs later.
        Robolectric.buildActivity(Activity.class).setup();

        mediation.setInterstitialListener(new InterstitialListener() {
            // The impression data is printed through its toString, which for
            // FallbackImpressionData lists network, demand source, impression id, payout and
            // depth.
            public void onShow(String id, ImpressionData data) { on("interstitial onShow " + id + " " + data); }
            public void onClick(String id) { on("interstitial onClick " + id); }
            public void onHide(String id) { on("interstitial onHide " + id); }
            public void onShowFailure(String id, ImpressionData data) { on("interstitial onShowFailure " + id); }
            public void onAvailable(String id) { on("interstitial onAvailable " + id); }
            public void onUnavailable(String id) { on("interstitial onUnavailable " + id); }
            public void onRequestStart(String id) { on("interstitial onRequestStart " + id); }
        });
        mediation.setRewardedListener(new RewardedListener() {
            public void onShow(String id, ImpressionData data) { on("rewarded onShow " + id + " " + data); }
            public void onClick(String id) { on("rewarded onClick " + id); }
            public void onHide(String id) { on("rewarded onHide " + id); }
            public void onShowFailure(String id, ImpressionData data) { on("rewarded onShowFailure " + id); }
            public void onAvailable(String id) { on("rewarded onAvailable " + id); }
            public void onUnavailable(String id) { on("rewarded onUnavailable " + id); }
            public void onCompletion(String id, boolean rewarded) { on("rewarded onCompletion " + id + " " + rewarded); }
            public void onRequestStart(String id) { on("rewarded onRequestStart " + id); }
        });

        // show() is called only after onAvailable for placement 1001. The flow then waits for
        // onHide, which comes once the ad is dismissed.
        mediation.request(AdType.INTERSTITIAL, 1001);
        waitFor("interstitial onAvailable 1001");
        mediation.show(AdType.INTERSTITIAL, 1001, null);
        waitFor("interstitial onHide 1001");

        mediation.request(AdType.REWARDED, 2001);
        waitFor("rewarded onAvailable 2001");
        mediation.show(AdType.REWARDED, 2001, null);
        waitFor("rewarded onHide 2001");
        // Because queued entries are never removed, this wait passes whether onCompletion arrived
        // before or after onHide.
        waitFor("rewarded onCompletion 2001 true");

        // Half a second lets requests still in flight reach the server before its hits are
        // printed.
        Thread.sleep(500);
        System.out.println("server saw:");
        // Hits longer than 160 characters are cut: a 200-character hit prints its first 160
        // followed by "...".
        server.hits.forEach(hit -> System.out.println("  " + (hit.length() > 160 ? hit.substring(0, 160) + "..." : hit)));
        server.stop();
    }
}
