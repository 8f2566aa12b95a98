package app.mediation.events;

import mediation.events.TrackingEvents;
import app.analytics.events.AnalyticsEvent;
import app.analytics.events.AnalyticsEventType;
import app.analytics.events.AnalyticsTracker;

import android.text.TextUtils;

import com.fyber.fairbid.common.concurrency.AbstractFuture;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.concurrent.ExecutorService;

/**
 * Reporter for tracking events including impression, click, completion, and failure.
 */
public class TrackingEventReporter implements EventStream.EventListener<AdEvents.AdEvent> {

    /** Executor for HTTP requests. */
    public final ExecutorService executor;
    /** Analytics tracker for metrics. */
    public final AnalyticsTracker analyticsTracker;
    /** Time source. */
    public final Utils.TimeSource timeSource;

    /**
     * Constructs a TrackingEventReporter instance.
     * @param executor Executor for HTTP.
     * @param analyticsTracker Analytics tracker.
     * @param timeSource Time source.
     */
    public TrackingEventReporter(
        ExecutorService executor,
        AnalyticsTracker analyticsTracker,
        Utils.TimeSource timeSource
    ) {
        this.executor = executor;
        this.analyticsTracker = analyticsTracker;
        this.timeSource = timeSource;
    }

    /**
     * Fires the click tracking URL.
     * @param reporter Reporter whose executor runs the request.
     * @param url Click tracking URL.
     */
    public static void reportClick(TrackingEventReporter reporter, String url) {
        Logger.automation("Reporting 'click': " + url);
        // Fire-and-forget on this reporter's executor. onEvent registers click listeners only when
        // the click URL is non-empty.
        HttpClient.createHttpConnectionBuilder(url).build().trigger(reporter.executor);
    }

    /**
     * Report the outcome (success or error) of an ad display.
     * @param status Report status.
     * @param auditResult Audit result.
     * @param message Optional error message.
     */
    public final void reportOutcome(ReportStatus status, WaterfallAuditResult auditResult, String message) {
        // One timestamp feeds both values so they share the same end point. For example, now 10000,
        // creationTime 4000 and startTime 9500 give age 6000 and latency 500.
        long now = System.currentTimeMillis();
        long age = now - auditResult.creationTime;
        long latency = now - auditResult.startTime;
        AnalyticsEvent event;
        switch (status) {
            case SUCCESS:
                event = analyticsTracker.eventFactory.create(AnalyticsEventType.SHOW_SUCCESS);
                analyticsTracker.withAgeAndLatency(event, auditResult, latency, age);
                analyticsTracker.withHttpResponse(event, auditResult.auctionResponse);
                analyticsTracker.reporter.report(event);
                break;
            case ERROR:
                event = analyticsTracker.eventFactory.create(AnalyticsEventType.SHOW_FAIL_ERROR);
                analyticsTracker.withAgeAndLatency(event, auditResult, latency, age);
                // Only the error event carries the message; the success path never reads it.
                event.params.put("error_message", message);
                analyticsTracker.withHttpResponse(event, auditResult.auctionResponse);
                analyticsTracker.reporter.report(event);
                break;
        }
    }

    /**
     * Handles events from AdEvents and sets up trackers.
     * @param adEvent The AdEvent.
     */
    @Override
    public void onEvent(AdEvents.AdEvent adEvent) {
        AdEvents.DisplayEvent displayEvent;
        // Only display events (kind 1) set up trackers; request and request-start events are
        // ignored here.
        if (adEvent.getKind() != 1) return;
        displayEvent = (AdEvents.DisplayEvent) adEvent;
        // Result-only events have neither an audit result nor a display to attach listeners to.
        if (displayEvent.resultOnly) return;
        WaterfallAuditResult auditResult = displayEvent.auditResult;
        AdDisplay adDisplay = displayEvent.adDisplay;
        MediationRequest mediationRequest = auditResult.mediationRequest;
        // AutoRetryCallback uses this same check to decide availability. When it fails, no tracker
        // of any kind is attached.
        if (!auditResult.hasFill()) return;
        Constants.AdType placementType = auditResult.placement.getAdType();
        TrackingEvents trackingEvents = auditResult.winner.getTrackingUrls();
        String impUrl = trackingEvents.impressionUrl;
        // Impression tracking is attached for every ad type, banners included, and runs when
        // adDisplayedListener completes.
        adDisplay.adDisplayedListener.addListener(
            new SettableFuture.ListenerRunnable(adDisplay.adDisplayedListener,
                new TrackingCallback(this, mediationRequest, auditResult, impUrl)),
            executor
        );
        // Banners get no display-stream listener here.
        if (auditResult.placement.getAdType() != Constants.AdType.BANNER) {
            adDisplay.displayEventStream.addListener(
                new DisplayEventListener(this, auditResult),
                executor
            );
        }
        String clickUrl = trackingEvents.clickUrl;
        if (!TextUtils.isEmpty(clickUrl)) {
            // Banners listen on the click stream itself, while other types listen on its firstEvent future.
            if (placementType == Constants.AdType.BANNER) {
                adDisplay.clickEventStream.addListener(
                    new BannerClickListener(this, clickUrl),
                    executor
                );
            } else {
                AbstractFuture future = adDisplay.clickEventStream.firstEvent;
                future.addListener(
                    new ClickListener(this, future, clickUrl),
                    executor
                );
            }
        }
        String rewardUrl = trackingEvents.completionUrl;
        // A reward URL is tracked only for rewarded placements; other types ignore it even when
        // present.
        if (!TextUtils.isEmpty(rewardUrl) && placementType == Constants.AdType.REWARDED) {
            adDisplay.rewardListener.addListener(
                new RewardListener(this, adDisplay.rewardListener, rewardUrl, mediationRequest),
                executor
            );
        }
    }

    /**
     * Report status for ad display outcome.
     */
    public enum ReportStatus {
        /** Successful display. */
        SUCCESS,
        /** Display error. */
        ERROR
    }
}
