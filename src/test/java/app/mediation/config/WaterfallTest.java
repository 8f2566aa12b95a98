/*
 * Runs Waterfall over an adapter pool holding a started facebook adapter and an "other"
 * configuration, with an analytics reporter that records event types and error messages inline.
 * waterfall() builds a waterfall for placement 7 from the given network models, fetches the first
 * entry and schedules the audit timeout. The tests then await resultFuture, which holds one
 * NetworkResult per model. One test covers the order of attempts and the failure each entry gets;
 * the other covers a network timeout that leaves the audit timeout to end the waterfall.
 */
package app.mediation.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.await;

import app.analytics.events.AnalyticsEvent;
import app.analytics.events.AnalyticsEventType;
import app.analytics.events.AnalyticsTracker;
import app.analytics.events.reporter.AnalyticsReporter;
import app.sdk.core.mediation.settings.JsonConfigParser;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.core.mediation.storage.database.impressions.CappingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {

    private final List<AnalyticsEventType> events = new CopyOnWriteArrayList<>();
    /**
     * Keeps the last error_message for each event type, for checks such as "No adapter for other".
     */
    private final Map<AnalyticsEventType, Object> errorMessages = new java.util.concurrent.ConcurrentHashMap<>();
    private AdapterPool pool;
    private AnalyticsTracker tracker;

    @Before
    public void setUp() throws Exception {
        AdapterConfiguration facebook = new AdapterConfiguration("facebook", Map.of());
        // Only 111_int is registered for facebook, and it is the placement the tests expect to
        // fill.
        facebook.addPlacement(AdType.INTERSTITIAL, "111_int", false);
        pool = new AdapterPool(new ContextReference(RuntimeEnvironment.getApplication()));
        pool.start(List.of(facebook, new AdapterConfiguration("other", Map.of())));
        // The device params provider is null here, and the reporter overrides report so events are
        // only recorded.
        tracker = new AnalyticsTracker(new AnalyticsEvent.Factory(), new Utils.TimeSource(), new AnalyticsReporter(Runnable::run) {
            @Override
            public void report(AnalyticsEvent event) {
                events.add(event.type);
                if (event.params.containsKey("error_message")) {
                    errorMessages.put(event.type, event.params.get("error_message"));
                }
            }
        }, null);
    }

    private Waterfall waterfall(int auditTimeout, NetworkModel... models) {
        Placement placement = new Placement(7, "main", AdType.INTERSTITIAL, Collections.emptyList());
        Waterfall.WaterfallBuilder builder = new Waterfall.WaterfallBuilder(placement, pool,
                new CappingContext(RuntimeEnvironment.getApplication(), "waterfall-test.db"));
        builder.networks = List.of(models);
        builder.auditTimeout = auditTimeout;
        builder.request = new MediationRequest(AdType.INTERSTITIAL, 7, "session");
        builder.analytics = tracker;
        Waterfall waterfall = new Waterfall(builder);
        // The first entry is fetched here and the audit timeout is scheduled after it; the
        // waterfall moves on to later entries as each earlier one fails.
        waterfall.fetchEntry(waterfall.entryIterator.next());
        waterfall.scheduleAuditTimeout();
        return waterfall;
    }

    private static NetworkModel model(String network, String placementId, String limits, String settings) throws Exception {
        // The network id is the length of the placement id, e.g. 7 for "111_int" and 2 for "o1";
        // ad unit id 1, pricing 1.5 and the parsed settings JSON, such as a timeout, complete the
        // model.
        return new NetworkModel(network, placementId.length(), AdType.INTERSTITIAL, NetworkModel.DemandType.TRADITIONAL_MEDIATION,
                1, placementId, FrequencyLimitParser.parse(new JSONArray(limits), 2), Collections.emptyMap(), 1.5,
                JsonConfigParser.parse(new JSONObject(settings)), 1);
    }

    @Test
    public void networksAreTriedInOrderUntilOneFills() throws Exception {
        // An audit timeout of 10 000 is long enough that this waterfall ends with a fill rather
        // than with the audit.
        List<NetworkResult> results = await(waterfall(10_000,
                model("other", "o1", "[]", "{}"),
                model("facebook", "capped", "[{'limit':0,'interval':60}]", "{}"),
                model("facebook", "nofill_1", "[]", "{}"),
                model("facebook", "111_int", "[]", "{}"),
                model("facebook", "never", "[]", "{}")).resultFuture);

        assertEquals(5, results.size());
        // "other" has no started adapter, so its entry fails with CONFIGURATION_ERROR and reports
        // TPN_FETCH_ADAPTER_NOT_STARTED.
        assertEquals(RequestFailure.CONFIGURATION_ERROR, results.get(0).fetchResult.getFetchFailure().requestFailure);
        // A limit of 0 impressions caps "capped" before any fetch, so it is SKIPPED and reports
        // TPN_FETCH_CAPPED.
        assertEquals(RequestFailure.SKIPPED, results.get(1).fetchResult.getFetchFailure().requestFailure);
        assertEquals(RequestFailure.NO_FILL, results.get(2).fetchResult.getFetchFailure().requestFailure);
        assertTrue(results.get(3).fetchResult.isSuccess() && results.get(3).winner);
        // The waterfall stops at the fill, so the last entry is never fetched and 111_int is the
        // only winner.
        assertEquals("Not fetched", results.get(4).fetchResult.getFetchFailure().message);
        List<Boolean> winners = new ArrayList<>();
        results.forEach(result -> winners.add(result.winner));
        assertEquals(List.of(false, false, false, true, false), winners);
        List<AnalyticsEventType> sorted = new ArrayList<>(events);
        // Sorting by enum order makes the comparison independent of the order in which events were
        // reported.
        Collections.sort(sorted);
        // Only nofill_1 and 111_int reach an adapter fetch, hence two TPN_FETCH_ATTEMPT events.
        assertEquals(List.of(AnalyticsEventType.TPN_FETCH_ATTEMPT, AnalyticsEventType.TPN_FETCH_ATTEMPT,
                AnalyticsEventType.TPN_FETCH_FILL, AnalyticsEventType.TPN_FETCH_NOFILL, AnalyticsEventType.TPN_FETCH_CAPPED,
                AnalyticsEventType.TPN_FETCH_ADAPTER_NOT_STARTED), sorted);
        assertEquals("No adapter for other", errorMessages.get(AnalyticsEventType.TPN_FETCH_ADAPTER_NOT_STARTED));
    }

    @Test
    public void aNetworkTimeoutLeavesTheAuditTimeoutToFinish() throws Exception {
        // A network timeout of 0 fails the fetch at once, but the result is completed only by the
        // 300 ms audit timeout; the check against 250 ms leaves slack for timer imprecision.
        Waterfall waterfall = waterfall(300, model("facebook", "111_int", "[]", "{'timeout':0}"));
        long start = System.currentTimeMillis();
        List<NetworkResult> results = waterfall.resultFuture.get();
        assertTrue(System.currentTimeMillis() - start >= 250);
        assertEquals(RequestFailure.TIMEOUT, results.get(0).fetchResult.getFetchFailure().requestFailure);
        assertFalse(results.get(0).winner);
        assertTrue(events.contains(AnalyticsEventType.TPN_FETCH_TIMEOUT));
        // The timeout is reported as TPN_FETCH_TIMEOUT and not as a no fill.
        assertFalse(events.contains(AnalyticsEventType.TPN_FETCH_NOFILL));
    }
}
