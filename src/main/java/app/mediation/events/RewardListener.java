/*
 * Acts as the completion callback of the reward future. When the future completes with true, it
 * triggers an HTTP request to the completion URL on the reporter's executor.
 */
package app.mediation.events;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

/**
 * Fires the completion URL when the user was rewarded.
 */
public class RewardListener implements SettableFuture.Listener<Boolean> {

    public final TrackingEventReporter reporter;
    public final SettableFuture<Boolean> rewardFuture;
    public final String completionUrl;
    public final MediationRequest request;

    public RewardListener(TrackingEventReporter reporter, SettableFuture<Boolean> rewardFuture, String completionUrl,
                          MediationRequest request) {
        this.reporter = reporter;
        this.rewardFuture = rewardFuture;
        this.completionUrl = completionUrl;
        this.request = request;
    }

    @Override
    public void onComplete(Boolean rewarded, Throwable error) {
        // A null value fails this test just as false does, so only a true reward is reported; the
        // error argument is not consulted.
        if (Boolean.TRUE.equals(rewarded)) {
            Logger.automation("Reporting 'completion': " + completionUrl);
            // The request is fired and not awaited, and its outcome is not checked here.
            HttpClient.createHttpConnectionBuilder(completionUrl).build().trigger(reporter.executor);
        }
    }
}
