package app.mediation.events;

import sdk.core.mediation.concurrency.futures.AuditResultFuture;
import sdk.core.mediation.concurrency.futures.FutureBridge;
import sdk.core.mediation.common.RetryMechanism;
import mediation.autorequest.AutoRequestController;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.concurrent.ScheduledFuture;

/**
 * Callback for auto-retrying mediation requests based on audit results.
 */
public class AutoRetryCallback extends FutureBridge.ResultCallback<WaterfallAuditResult> {
    /**
     * Consumer managing the request and retries.
     */
    public final AbstractRequestConsumer consumer;
    /**
     * Identifier of the placement for retries.
     */
    public final int placementId;

    /**
     * Constructs the AutoRetryCallback.
     *
     * @param consumer Consumer for managing requests.
     * @param future Future for audit result.
     * @param placementId Placement ID.
     */
    public AutoRetryCallback(AbstractRequestConsumer consumer, AuditResultFuture<WaterfallAuditResult> future, int placementId) {
        super(future);
        this.consumer = consumer;
        this.placementId = placementId;
    }

    /**
     * Handles the audit result, posting availability or retrying.
     *
     * @param audit Result, may be empty or null.
     * @param error Exception if failed.
     */
    @Override
    public void onWaterfallResult(WaterfallAuditResult audit, Exception error) {
        // A null result and one without a fill (hasFill()) are both treated as no fill.
        if (audit == null || !audit.hasFill()) {
            // Unavailable is posted before any retry decision, so the listener hears it whether or
            // not a retry follows.
            consumer.postUnavailable(this.placementId);
            AutoRequestController requestController = consumer.requestController;
            Constants.AdType adType = consumer.adType;
            StringBuilder builder;
            String suffix;
            if (requestController.isAutoRequestEnabled(adType, placementId)) {
                RetryMechanism retry = requestController.retryMechanisms.get(placementId);
                // Without a retry mechanism for the placement, nothing is scheduled and nothing is
                // logged.
                if (retry == null) {
                    return;
                }
                // An enabled mechanism drops its pending retry before a new one is scheduled.
                if (retry.enabled) {
                    retry.cancelPending();
                }
                ScheduledFuture future = retry.future;
                // A retry is already scheduled and still pending
                if (!retry.enabled && future != null && !future.isDone()) {
                    return;
                }
                retry.scheduleRetry();
                builder = new StringBuilder();
                builder.append("AutoRequestController - Retrying request for ");
                builder.append(adType);
                builder.append(" - ");
                builder.append(placementId);
                suffix = "...";
            } else {
                builder = new StringBuilder();
                builder.append("AutoRequestController - The placement ");
                builder.append(adType);
                builder.append(" - ");
                builder.append(placementId);
                suffix = " is disabled for requesting";
            }
            // For example, "AutoRequestController - The placement <type> - 7 is disabled for
            // requesting".
            Logger.debug(builder.append(suffix).toString());
        } else {
            // A fill stops further retries before availability is posted.
            consumer.requestController.stopRetry(this.placementId);
            consumer.postAvailable(this.placementId);
        }
    }
}
