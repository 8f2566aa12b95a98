package app.mediation.events;

import mediation.autorequest.AutoRequestController;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.internal.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Consumer for interstitial request events and callbacks.
 */
public class InterstitialRequestConsumer extends AbstractRequestConsumer<InterstitialListener> {

    /**
     * Constructs an InterstitialRequestConsumer.
     * @param requestController The request controller.
     * @param scheduler Executor for request result callbacks.
     * @param executor Executor for dispatching callbacks.
     */
    public InterstitialRequestConsumer(AutoRequestController requestController, ScheduledExecutorService scheduler, ExecutorService executor) {
        // Bound to INTERSTITIAL, so onEvent ignores every other ad type.
        super(Constants.AdType.INTERSTITIAL, requestController, scheduler, executor);
    }

    /**
     * Dispatches click to interstitial listener.
     * @param placementId The placement ID.
     */
    @Override
    public void onClick(int placementId) {
        // Placement IDs reach the listener as decimal strings; for example, 12 becomes "12". With
        // no listener set, the click is dropped.
        InterstitialListener listener = resultRef.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    /**
     * Dispatches availability to interstitial listener.
     * @param placementId The placement ID.
     * @param available Availability status.
     */
    @Override
    public void onAvailability(int placementId, boolean available) {
        InterstitialListener listener = resultRef.get();
        if (listener != null) {
            // One dispatcher covers both states: available selects onAvailable, otherwise
            // onUnavailable.
            String idStr = Integer.toString(placementId);
            if (available) {
                listener.onAvailable(idStr);
            } else {
                listener.onUnavailable(idStr);
            }
        }
    }

    /**
     * Dispatches hide to interstitial listener.
     * @param placementId The placement ID.
     */
    @Override
    public void onHide(int placementId) {
        InterstitialListener listener = resultRef.get();
        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    /**
     * Dispatches show failure to interstitial listener.
     * @param placementId The placement ID.
     * @param impressionData Impression data.
     */
    @Override
    public void onShowFailure(int placementId, ImpressionData impressionData) {
        InterstitialListener listener = resultRef.get();
        if (listener != null) {
            // impressionData is passed on as built, including fallback data for result-only
            // displays.
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    /**
     * Dispatches request start to interstitial listener.
     * @param placementId The placement ID.
     */
    @Override
    public void onRequestStart(int placementId) {
        InterstitialListener listener = resultRef.get();
        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }

    /**
     * Dispatches show success to interstitial listener.
     * @param placementId The placement ID.
     * @param impressionData Impression data.
     */
    @Override
    public void onShow(int placementId, ImpressionData impressionData) {
        InterstitialListener listener = resultRef.get();
        if (listener != null) {
            // Reached only after the impression-store update, through notifyShow.
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }
}
