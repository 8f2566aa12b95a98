package app.mediation.events;

import sdk.core.mediation.concurrency.futures.AuditResultFuture;
import app.ads.sdk.data.impression.FallbackImpressionData;
import app.ads.sdk.data.impression.ImpressionDataFactory;
import mediation.autorequest.AutoRequestController;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.common.concurrency.AbstractFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.sdk.session.UserSessionTracker;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract base consumer for handling ad request lifecycle events.
 * @param <V> The listener type for callbacks.
 */
public abstract class AbstractRequestConsumer<V> implements EventStream.EventListener<AdEvents.AdEvent> {

    /**
     * Atomic reference to the registered listener.
     */
    public final AtomicReference<V> resultRef;
    /**
     * Type of ad this consumer handles.
     */
    public final Constants.AdType adType;
    /**
     * Controller for automatic ad requests.
     */
    public final AutoRequestController requestController;
    /**
     * Executor for request result callbacks.
     */
    public final ScheduledExecutorService scheduler;
    /**
     * Executor for dispatching callbacks.
     */
    public final Executor executor;

    /**
     * Constructs an AbstractRequestConsumer instance.
     * @param adType The ad type.
     * @param requestController The request controller.
     * @param scheduler Executor for request result callbacks.
     * @param executor Executor for dispatching callbacks.
     */
    public AbstractRequestConsumer(
        Constants.AdType adType,
        AutoRequestController requestController,
        ScheduledExecutorService scheduler,
        Executor executor
    ) {
        // Empty until a listener is set; the subclasses drop callbacks while it is null.
        this.resultRef = new AtomicReference<>();
        this.adType = adType;
        this.requestController = requestController;
        // Used only for request-future callbacks; listener dispatch goes through executor.
        this.scheduler = scheduler;
        this.executor = executor;
    }

    /**
     * Builds impression data from the display event and audit result.
     * @param displayEvent The display event containing audit and network results.
     * @param tracker User session tracker.
     * @param includePricing Whether to include pricing data (true for show callback).
     * @return Impression data for the ad.
     */
    public static ImpressionData buildImpressionData(AdEvents.DisplayEvent displayEvent, UserSessionTracker tracker, boolean includePricing) {
        // Result-only events have a null audit result, so reading its fields throws and the catch
        // falls through to the fallback data.
        try {
            WaterfallAuditResult auditResult = displayEvent.auditResult;
            NetworkResult winner = auditResult.winner;
            // A null network result also falls through to the fallback.
            if (winner != null) {
                if (includePricing) {
                    // For example, a pricing value of 1.5 is reported as 1.5 on show; without
                    // valid data the same result reports 0.0.
                    double price = winner.getPricingValue();
                    return ImpressionDataFactory.create(winner, price, tracker);
                }
                return ImpressionDataFactory.create(winner, 0.0, tracker);
            }
        } catch (NullPointerException e) {
            Logger.error("BaseLifecycleEventConsumer - There was a problem retrieving the Impression Data because the ad has to be requested beforehand", e);
        }
        Constants.AdType adType = displayEvent.adType;
        // Fallback data carries only the placement type and this session's impression count for
        // the ad type; tracker must be non-null.
        return new FallbackImpressionData(
            adType.getPlacementType(),
            tracker.getCurrentSession().impressionsFor(adType)
        );
    }

    /**
     * Notifies onShow with impression data.
     * @param placementId The placement ID.
     * @param displayEvent The display event.
     * @param impressionStored Whether the impression was stored.
     * @param storeError Any error from store.
     */
    private void notifyShow(int placementId, AdEvents.DisplayEvent displayEvent, Boolean impressionStored, Throwable storeError) {
        UserSessionTracker tracker = MediationManager.getInstance().userSessionTracker;
        // impressionStored and storeError are not read; data is always built with pricing.
        ImpressionData impressionData = buildImpressionData(displayEvent, tracker, true);
        onShow(placementId, impressionData);
    }

    /**
     * Awaits impression store update and notifies show.
     * @param displayEvent The display event.
     * @param placementId The placement ID.
     * @param displayed Whether the ad was displayed.
     * @param displayError Any error from the display.
     */
    private void awaitImpressionStore(AdEvents.DisplayEvent displayEvent, int placementId, Boolean displayed, Throwable displayError) {
        // Null counts as false, and such displays end in onShowFailure with zero-priced data.
        if (displayed != null && displayed) {
            MediationRequest mediationRequest = displayEvent.auditResult.mediationRequest;
            // onShow waits for the request's impression-store update rather than firing on
            // display.
            mediationRequest.addImpressionStoreUpdatedListener(
                (impressionStored, storeError) -> notifyShow(placementId, displayEvent, impressionStored, storeError),
                executor
            );
        } else {
            UserSessionTracker tracker = MediationManager.getInstance().userSessionTracker;
            ImpressionData impressionData = buildImpressionData(displayEvent, tracker, false);
            postShowFailure(placementId, impressionData);
        }
    }

    /**
     * Posts show failure to executor.
     */
    public final void postShowFailure(int placementId, ImpressionData impressionData) {
        // Every dispatch is posted to executor, so listener callbacks run there rather than on the
        // event thread.
        executor.execute(() -> dispatchShowFailure(placementId, impressionData));
    }

    /**
     * Dispatches show failure callback.
     */
    private void dispatchShowFailure(int placementId, ImpressionData impressionData) {
        onShowFailure(placementId, impressionData);
    }

    /**
     * Dispatches hide callback.
     */
    private void dispatchHide(int placementId) {
        onHide(placementId);
    }

    /**
     * Dispatches click callback.
     */
    private void dispatchClick(int placementId) {
        onClick(placementId);
    }

    /**
     * Posts unavailable status to executor.
     */
    public final void postUnavailable(int placementId) {
        executor.execute(() -> dispatchUnavailable(placementId));
    }

    /**
     * Dispatches unavailable status.
     */
    private void dispatchUnavailable(int placementId) {
        onAvailability(placementId, false);
    }

    /**
     * Posts request start to executor.
     */
    public final void postRequestStart(int placementId) {
        executor.execute(() -> dispatchRequestStart(placementId));
    }

    /**
     * Dispatches request start.
     */
    private void dispatchRequestStart(int placementId) {
        onRequestStart(placementId);
    }

    /**
     * Posts available status to executor.
     */
    public final void postAvailable(int placementId) {
        executor.execute(() -> dispatchAvailable(placementId));
    }

    /**
     * Dispatches availability.
     */
    private void dispatchAvailable(int placementId) {
        onAvailability(placementId, true);
    }

    /**
     * Abstract dispatch for request start.
     * @param placementId The placement ID.
     */
    public abstract void onRequestStart(int placementId);

    /**
     * Abstract dispatch for hide.
     * @param placementId The placement ID.
     */
    public abstract void onHide(int placementId);

    /**
     * Abstract dispatch for click.
     * @param placementId The placement ID.
     */
    public abstract void onClick(int placementId);

    /**
     * Abstract dispatch for availability.
     * @param placementId The placement ID.
     * @param available Availability flag.
     */
    public abstract void onAvailability(int placementId, boolean available);

    /**
     * Abstract dispatch for show success.
     * @param placementId The placement ID.
     * @param impressionData Impression data.
     */
    public abstract void onShow(int placementId, ImpressionData impressionData);

    /**
     * Abstract dispatch for show failure.
     * @param placementId The placement ID.
     * @param impressionData Impression data.
     */
    public abstract void onShowFailure(int placementId, ImpressionData impressionData);

    /**
     * Binds display event to trackers.
     * @param displayEvent The display event.
     */
    public void bindDisplay(AdEvents.DisplayEvent displayEvent) {
        // Called only for non-result-only events, so adDisplay is set.
        int placementId = displayEvent.placementId;
        AdDisplay adDisplay = displayEvent.adDisplay;
        adDisplay.adDisplayedListener.addListener(
            (displayed, error) -> awaitImpressionStore(displayEvent, placementId, displayed, error),
            executor
        );
        // Hide and click are dispatched without waiting for the impression store.
        adDisplay.closeListener.addListener(() -> dispatchHide(placementId), executor);
        final AbstractFuture clickFuture = adDisplay.clickEventStream.firstEvent;
        clickFuture.addListener(() -> dispatchClick(placementId), executor);
    }

    /**
     * Handles ad lifecycle events, adding callbacks.
     * @param adEvent The ad event.
     */
    @Override
    public void onEvent(AdEvents.AdEvent adEvent) {
        // Each subclass handles only its own ad type; events for other types are dropped.
        if (adEvent.adType != this.adType) return;
        if (adEvent.getKind() == 0) {
            AdEvents.RequestEvent requestEvent = (AdEvents.RequestEvent) adEvent;
            int placementId = adEvent.placementId;
            // Resolved requests are reported unavailable at once, without any retry handling.
            if (requestEvent.resolved) {
                postUnavailable(placementId);
            } else {
                AuditResultFuture<WaterfallAuditResult> futureResult = requestEvent.futureResult;
                // The result callback runs on scheduler and posts the outcome back through
                // executor.
                futureResult.addListener(new AutoRetryCallback(this, futureResult, placementId), scheduler);
            }
        } else if (adEvent.getKind() == 1) {
            AdEvents.DisplayEvent displayEvent = (AdEvents.DisplayEvent) adEvent;
            if (displayEvent.resultOnly) {
                MediationManager manager = MediationManager.getInstance();
                UserSessionTracker tracker = manager.userSessionTracker;
                // Pricing is off and the audit result is null, so this always yields fallback
                // data.
                ImpressionData impressionData = buildImpressionData(displayEvent, tracker, false);
                postShowFailure(adEvent.placementId, impressionData);
            } else {
                bindDisplay(displayEvent);
            }
        } else if (adEvent.getKind() == 2) {
            // Kind 2 is a request start.
            postRequestStart(adEvent.placementId);
        }
    }
}
