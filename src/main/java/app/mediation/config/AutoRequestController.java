/*
 * Keeps a list of non-banner ads that are on screen, from the moment their display reports success
 * until they close. When the app resumes after moving to a different activity, it forces those ads
 * closed. onEvent registers a displayed listener, trackDisplay adds the event and registers a
 * close listener, and untrackDisplay removes the event; all these callbacks run on the given
 * executor. onActivityChanged sets rebootNeeded, and the next onResume consumes it.
 */
package app.mediation.config;

import app.mediation.events.AdEvents;

import android.app.Activity;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks displayed ads. It also monitors new activities and tries to detect
 * broken auto-requests.
 */
public class AutoRequestController implements EventStream.EventListener<AdEvents.AdEvent>, PauseSignal.Listener, ContextReference.ActivityListener {


    /**
     * Synchronized because executor callbacks add and remove entries while onResume copies the
     * list.
     */
    public final List<AdEvents.DisplayEvent> displays = Collections.synchronizedList(new ArrayList<>());
    public final AtomicBoolean rebootNeeded = new AtomicBoolean(false);
    public final ScheduledExecutorService executor;
    public String lastActivity;

    public AutoRequestController(ScheduledExecutorService executor) {
        this.executor = executor;
    }

    //track a shown ad until it is closed
    private void trackDisplay(AdEvents.DisplayEvent displayEvent, AdDisplay display, Boolean displayed, Throwable displayError) {
        // Only a displayed result of Boolean.TRUE tracks the ad; for false or null, nothing is
        // added and no close listener is registered.
        if (Boolean.TRUE == displayed) {
            displays.add(displayEvent);
            display.closeListener.addListener(
                    (closed, closeError) -> untrackDisplay(displayEvent, closed, closeError), executor
            );
        }
    }

    //untrack auto-request display
    private void untrackDisplay(AdEvents.DisplayEvent displayEvent, Boolean closed, Throwable closeError) {
        // Removes the event whatever the close outcome or error; removing an event that is already
        // gone does nothing.
        displays.remove(displayEvent);
    }

    @Override
    public void onEvent(AdEvents.AdEvent adEvent) {
        // The cast below relies on every kind 1 event being a DisplayEvent; banner events are
        // never tracked.
        if (adEvent.getKind() == 1 && (adEvent.adType != Constants.AdType.BANNER)) {
            AdEvents.DisplayEvent displayEvent = (AdEvents.DisplayEvent) adEvent;
            AdDisplay display = displayEvent.adDisplay;
            if (display != null) {
                display.adDisplayedListener
                        .addListener((displayed, displayError) -> trackDisplay(displayEvent, display, displayed, displayError), executor);
            }
        }
    }


    @Override public void onPause(PauseSignal pauseSignal) {}

    @Override
    public void onResume(PauseSignal pauseSignal) {
        // compareAndSet lets one resume consume the flag, so later resumes do nothing until
        // another activity change sets it again.
        if (rebootNeeded.compareAndSet(true, false)) { //if the value was 'true'
            // Iterates a copy because completing the close listener below leads untrackDisplay to
            // remove entries from the list.
            for (AdEvents.DisplayEvent display : new ArrayList<>(displays)) {
                MediationRequest mediationRequest = display.auditResult.mediationRequest;

                Logger.debug(String.format(
                        "Autorequest for placement - %s and ad type - %s seems to be stopped. Let's `reboot` it...",
                        mediationRequest.getPlacementId(), mediationRequest.getAdType()
                ));

                //close display
                display.adDisplay.closeListener.set(Boolean.TRUE);
            }
        }
    }

    //we need to know if it is necessary to reboot the auto requests
    @Override
    public void onActivityChanged(ContextReference contextReference, Activity activity) {
        // A null activity leaves both lastActivity and the flag unchanged.
        if (activity != null) {
            String oldActivity = lastActivity;
            lastActivity = activity.toString();
            // With lastActivity still null, the first activity sets the flag because equals(null)
            // is false; seeing the same activity string again clears it, even if a reboot was
            // still pending.
            rebootNeeded.set(!lastActivity.equals(oldActivity));
        }
    }
}
