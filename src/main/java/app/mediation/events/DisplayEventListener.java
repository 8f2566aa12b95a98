/*
 * Listens on a display stream and reports an ERROR outcome for each result that is not a success,
 * passing the waterfall audit result and the display's error message. Successful displays are
 * ignored here.
 */
package app.mediation.events;

import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

/**
 * Reports a display that failed.
 */
public class DisplayEventListener implements EventStream.EventListener<DisplayResult> {

    public final TrackingEventReporter reporter;
    public final WaterfallAuditResult auditResult;

    public DisplayEventListener(TrackingEventReporter reporter, WaterfallAuditResult auditResult) {
        this.reporter = reporter;
        this.auditResult = auditResult;
    }

    @Override
    public void onEvent(DisplayResult displayResult) {
        if (!displayResult.isSuccess()) {
            reporter.reportOutcome(TrackingEventReporter.ReportStatus.ERROR, auditResult, displayResult.getErrorMessage());
        }
    }
}
