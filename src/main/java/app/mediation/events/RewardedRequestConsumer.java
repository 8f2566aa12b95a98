package app.mediation.events;

import mediation.autorequest.AutoRequestController;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Consumer for rewarded ad request events and callbacks.
 */
public class RewardedRequestConsumer extends AbstractRequestConsumer<RewardedListener> {

    /**
     * Constructs a RewardedRequestConsumer.
     * @param requestController The request controller.
     * @param scheduler Executor for request result callbacks.
     * @param executor Executor for dispatching callbacks.
     */
    public RewardedRequestConsumer(AutoRequestController requestController, ScheduledExecutorService scheduler, ExecutorService executor) {
        // Bound to REWARDED, so onEvent ignores every other ad type.
        super(Constants.AdType.REWARDED, requestController, scheduler, executor);
    }

    /**
     * Notifies rewarded completion with success flag.
     * @param placementId The placement ID.
     * @param rewardSuccess Success flag.
     * @param error Any error.
     */
    private void notifyCompletion(int placementId, Boolean rewardSuccess, Throwable error) {
        // Null counts as false, so a reward result that completes without a value reports
        // onCompletion with false.
        boolean success = rewardSuccess != null && rewardSuccess;
        RewardedListener listener = resultRef.get();
        if (listener != null) {
            // error is not read; only the success flag reaches the listener.
            listener.onCompletion(Integer.toString(placementId), success);
        }
    }

    /**
     * Dispatches click to rewarded listener.
     * @param placementId The placement ID.
     */
    @Override
    public void onClick(int placementId) {
        RewardedListener listener = resultRef.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    /**
     * Dispatches availability to rewarded listener.
     * @param placementId The placement ID.
     * @param available Availability status.
     */
    @Override
    public void onAvailability(int placementId, boolean available) {
        RewardedListener listener = resultRef.get();
        if (listener != null) {
            String idStr = Integer.toString(placementId);
            // One dispatcher covers both states: available selects onAvailable, otherwise
            // onUnavailable.
            if (available) {
                listener.onAvailable(idStr);
            } else {
                listener.onUnavailable(idStr);
            }
        }
    }

    /**
     * Binds display, adding reward completion listener.
     * @param displayEvent The display event.
     */
    @Override
    public void bindDisplay(AdEvents.DisplayEvent displayEvent) {
        // Show, hide and click listeners are registered first, then the reward listener.
        super.bindDisplay(displayEvent);
        int placementId = displayEvent.placementId;
        AdDisplay adDisplay = displayEvent.adDisplay;
        if (adDisplay != null) {
            // Completion is reported whenever the reward result completes, independent of show or
            // hide.
            adDisplay.rewardListener.addListener(
                (rewardSuccess, error) ->
                    notifyCompletion(placementId, rewardSuccess, error),
                executor
            );
        }
    }

    /**
     * Dispatches hide to rewarded listener.
     * @param placementId The placement ID.
     */
    @Override
    public void onHide(int placementId) {
        RewardedListener listener = resultRef.get();
        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    /**
     * Dispatches show failure to rewarded listener.
     * @param placementId The placement ID.
     * @param impressionData Impression data.
     */
    @Override
    public void onShowFailure(int placementId, ImpressionData impressionData) {
        RewardedListener listener = resultRef.get();
        if (listener != null) {
            // impressionData is passed on as built, including fallback data for result-only
            // displays.
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    /**
     * Dispatches request start to rewarded listener.
     * @param placementId The placement ID.
     */
    @Override
    public void onRequestStart(int placementId) {
        RewardedListener listener = resultRef.get();
        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }

    /**
     * Dispatches show success to rewarded listener.
     * @param placementId The placement ID.
     * @param impressionData Impression data.
     */
    @Override
    public void onShow(int placementId, ImpressionData impressionData) {
        RewardedListener listener = resultRef.get();
        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }
}
