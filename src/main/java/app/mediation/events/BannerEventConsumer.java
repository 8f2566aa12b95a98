package app.mediation.events;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.internal.BannerView;
import com.fyber.fairbid.common.concurrency.AbstractFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.session.UserSessionTracker;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Event consumer for banner ad lifecycle events.
 */
public class BannerEventConsumer implements EventStream.EventListener<AdEvents.AdEvent> {

    /**
     * Atomic reference to the registered BannerListener.
     */
    public final AtomicReference<BannerListener> listenerRef;
    /**
     * Executor for callback operations.
     */
    public final Executor executor;

    /**
     * Constructs a BannerEventConsumer instance.
     *
     * @param scheduler Scheduler, not used by this consumer.
     * @param executor Executor for dispatching callbacks.
     */
    public BannerEventConsumer(ScheduledExecutorService scheduler, Executor executor) {
        // Empty until a listener is set. Every dispatch reads it at call time and drops the
        // callback while it is null. The scheduler argument is not kept.
        this.listenerRef = new AtomicReference<>();
        this.executor = executor;
    }

    /**
     * Reports a display error for a banner ad.
     *
     * @param adEvent The originating ad event.
     * @param displayEvent The display event containing the error.
     */
    private void reportDisplayError(AdEvents.AdEvent adEvent, AdEvents.DisplayEvent displayEvent) {
        int placementId = adEvent.placementId;
        DisplayResult displayResult = displayEvent.displayResult;
        BannerListener listener = listenerRef.get();
        if (listener != null) {
            // displayResult is set here because these events come only from the result-only
            // constructor.
            BannerError bannerError = BannerView.createBannerError(displayResult.getErrorMessage(), displayResult.getFetchFailure());
            listener.onError(Integer.toString(placementId), bannerError);
        }
    }

    /**
     * Notifies the listener of a display, building impression data after valid await.
     *
     * @param displayEvent The display event.
     * @param placementId The placement ID.
     * @param impressionStored Whether the impression was stored.
     * @param storeError Any error from store.
     */
    private void reportShowImpression(AdEvents.DisplayEvent displayEvent, int placementId, Boolean impressionStored, Throwable storeError) {
        MediationManager manager = MediationManager.getInstance();
        UserSessionTracker tracker = manager.userSessionTracker;
        // impressionStored and storeError are not read; impression data is always built with pricing.
        ImpressionData impressionData = AbstractRequestConsumer.buildImpressionData(displayEvent, tracker, true);
        BannerListener listener = listenerRef.get();
        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    /**
     * Dispatches a click event if the request isn't cancelled.
     *
     * @param mediationRequest The request.
     * @param placementId The placement ID.
     */
    private void reportClick(MediationRequest mediationRequest, int placementId) {
        // Cancelled requests produce no click callback.
        if (mediationRequest.isCancelled()) return;
        BannerListener listener = listenerRef.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    /**
     * Reports load result for a new banner.
     *
     * @param mediationRequest The request.
     * @param placementId The placement ID.
     * @param displayResult The result.
     */
    private void reportLoadResult(MediationRequest mediationRequest, int placementId, DisplayResult displayResult) {
        // Cancelled requests produce neither onLoad nor onError.
        if (mediationRequest.isCancelled()) return;
        BannerListener listener;
        if (displayResult.isSuccess()) {
            listener = listenerRef.get();
            if (listener != null) {
                listener.onLoad(Integer.toString(placementId));
            }
        } else {
            listener = listenerRef.get();
            if (listener != null) {
                BannerError bannerError = BannerView.createBannerError(displayResult.getErrorMessage(), displayResult.getFetchFailure());
                listener.onError(Integer.toString(placementId), bannerError);
            }
        }
    }

    /**
     * Reports display outcome (error or impression store update).
     *
     * @param mediationRequest The request.
     * @param displayEvent The display event.
     * @param placementId The placement ID.
     * @param isRefresh Whether refresh.
     * @param displayed Whether the ad was displayed.
     * @param displayError Display error.
     */
    private void reportDisplayOutcome(
        MediationRequest mediationRequest,
        AdEvents.DisplayEvent displayEvent,
        int placementId,
        boolean isRefresh,
        Boolean displayed,
        Throwable displayError
    ) {
        if (mediationRequest.isCancelled()) return;
        // Null counts as false, so only an explicit true takes the impression path.
        boolean wasDisplayed = !(displayed == null || !displayed);
        if (wasDisplayed) {
            // onShow waits for the request's impression-store update rather than firing on
            // display.
            mediationRequest.addImpressionStoreUpdatedListener(
                (impressionStored, storeError) ->
                    reportShowImpression(displayEvent, placementId, impressionStored, storeError),
                executor
            );
        } else if (!isRefresh) {
            // Without a cause, the message names the placement, for example "Unknown error while
            // displaying banner - 12".
            String errorMessage = displayError != null ? displayError.getMessage() : "Unknown error while displaying banner - " + placementId;
            BannerError bannerError = BannerView.createBannerError(errorMessage, RequestFailure.UNKNOWN);
            BannerListener listener = listenerRef.get();
            if (listener != null) {
                listener.onError(Integer.toString(placementId), bannerError);
            }
        }
    }

    /**
     * Reports the start of a banner request.
     *
     * @param adEvent The ad event.
     */
    private void reportRequestStart(AdEvents.AdEvent adEvent) {
        int placementId = adEvent.placementId;
        BannerListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }

    /**
     * Handles banner events and exposures.
     *
     * @param adEvent The AdEvent objects.
     */
    @Override
    public void onEvent(AdEvents.AdEvent adEvent) {
        Constants.AdType adType = adEvent.adType;
        // Other ad types are handled by the request consumers.
        if (adType != Constants.AdType.BANNER) return;
        // Request events (kind 0) are not handled for banners; only display and request-start
        // events are.
        if (adEvent.getKind() == 1) {
            AdEvents.DisplayEvent displayEvent = (AdEvents.DisplayEvent) adEvent;
            if (displayEvent.resultOnly) {
                executor.execute(() -> reportDisplayError(adEvent, displayEvent));
            } else {
                // Runs on the calling thread but only registers listeners, whose callbacks go to
                // the executor.
                trackDisplay(displayEvent);
            }
        }
        if (adEvent.getKind() == 2) {
            executor.execute(() -> reportRequestStart(adEvent));
        }
    }

    /**
     * Tracks new display events for the banner's future results.
     *
     * @param displayEvent The display event.
     */
    public final void trackDisplay(AdEvents.DisplayEvent displayEvent) {
        MediationRequest mediationRequest = displayEvent.auditResult.mediationRequest;
        int placementId = displayEvent.placementId;
        // Read once so the load and display listeners agree on whether this is a refresh.
        boolean isRefresh = mediationRequest.isRefresh();
        AdDisplay adDisplay = displayEvent.adDisplay;
        // Refreshes do not fire onLoad or load errors again. A load is reported once, from the
        // first display result: the SDK's impression sends another.
        if (!isRefresh) {
            adDisplay.displayEventStream.firstEvent.addListener((result, error) -> reportLoadResult(mediationRequest, placementId, result), executor);
        }
        adDisplay.adDisplayedListener.addListener(
            (displayed, displayError) -> reportDisplayOutcome(mediationRequest, displayEvent, placementId, isRefresh, displayed, displayError),
            executor
        );
        final AbstractFuture clickFuture = adDisplay.clickEventStream.firstEvent;
        // Clicks are bound for refreshes and first loads alike.
        clickFuture.addListener(() -> reportClick(mediationRequest, placementId), executor);
    }
}
