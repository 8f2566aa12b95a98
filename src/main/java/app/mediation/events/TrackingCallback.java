package app.mediation.events;

import android.text.TextUtils;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

/**
 * Internal callback for tracking impressions and related events.
 */
public class TrackingCallback implements SettableFuture.Listener<Boolean> {
    /**
     * Reporter for tracking events.
     */
    public final TrackingEventReporter reporter;
    /**
     * The mediation request being tracked.
     */
    public final MediationRequest request;
    /**
     * The audit result.
     */
    public final WaterfallAuditResult result;
    /**
     * URL for impression tracking.
     */
    public final String impressionUrl;

    /**
     * Constructs a TrackingCallback.
     * @param reporter Event reporter.
     * @param request Mediation request.
     * @param result Audit result.
     * @param impressionUrl Impression URL.
     */
    public TrackingCallback(TrackingEventReporter reporter, MediationRequest request, WaterfallAuditResult result, String impressionUrl) {
        this.reporter = reporter;
        this.request = request;
        this.result = result;
        this.impressionUrl = impressionUrl;
    }

    /**
     * Called when the ad display result is known.
     * @param displayed Whether the ad was displayed.
     * @param throwable Any error.
     */
    @Override
    public void onComplete(Boolean displayed, Throwable throwable) {
        Logger.debug("TrackingEventReporter - result: " + displayed);
        // Compared by identity, so only the canonical Boolean.TRUE (what autoboxing of true
        // yields) counts. Null and false skip all tracking.
        if (displayed == Boolean.TRUE) {
            // Refreshes skip the SHOW_SUCCESS analytics event but still fire the impression URL.
            if (!request.isRefresh()) {
                reporter.reportOutcome(TrackingEventReporter.ReportStatus.SUCCESS, result, null);
            }
            // A null or empty URL is only logged, and no request is made.
            if (!TextUtils.isEmpty(impressionUrl)) {
                Logger.automation("Reporting 'impression': " + impressionUrl);
                // Fire-and-forget on the reporter's executor.
                HttpClient.createHttpConnectionBuilder(impressionUrl).build().trigger(reporter.executor);
            } else {
                Logger.debug("TrackingEventReporter - impression not being tracked for successfully shown ad because impression URL was not found");
            }
        }
    }
}
