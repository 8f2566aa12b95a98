/*
 * Listens on a banner's click stream and passes every event, whatever its value, to the reporter's
 * static reportClick together with the stored click URL.
 */
package app.mediation.events;

import com.fyber.fairbid.common.lifecycle.EventStream;

/**
 * Fires the click URL for every click on a banner.
 */
public class BannerClickListener implements EventStream.EventListener<Boolean> {

    public final TrackingEventReporter reporter;
    public final String clickUrl;

    public BannerClickListener(TrackingEventReporter reporter, String clickUrl) {
        this.reporter = reporter;
        this.clickUrl = clickUrl;
    }

    @Override
    public void onEvent(Boolean clicked) {
        TrackingEventReporter.reportClick(reporter, clickUrl);
    }
}
