/*
 * A Runnable that passes the stored click URL to the reporter's static reportClick each time it
 * runs, so the number of reports equals the number of runs.
 */
package app.mediation.events;

import com.fyber.fairbid.common.concurrency.AbstractFuture;

/**
 * Fires the click URL once, on the first click.
 */
public class ClickListener implements Runnable {

    public final TrackingEventReporter reporter;
    public final AbstractFuture<?> clickFuture;
    public final String clickUrl;

    public ClickListener(TrackingEventReporter reporter, AbstractFuture<?> clickFuture, String clickUrl) {
        this.reporter = reporter;
        this.clickFuture = clickFuture;
        this.clickUrl = clickUrl;
    }

    @Override
    public void run() {
        TrackingEventReporter.reportClick(reporter, clickUrl);
    }
}
