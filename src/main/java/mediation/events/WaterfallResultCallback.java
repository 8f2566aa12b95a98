/*
 * Handles the outcome of a waterfall audit for one placement and ad type. An exception becomes a
 * request-error display event. A fill shows the winning network's ad and hooks handleFill onto the
 * display result, plus a reload on close when auto-request is on. No fill on a live request
 * reports a no-fill failure. handleFill then either records the shown impression and defers the
 * close notice, or reloads and notifies close at once, and in both cases emits a request event for
 * each invalidated placement.
 */
package mediation.events;

import app.auction.AuctionResponse;
import sdk.core.mediation.common.RetryMechanism;
import sdk.core.mediation.concurrency.futures.AuditResultFuture;
import sdk.core.mediation.concurrency.futures.FutureBridge;
import app.analytics.events.AnalyticsEvent;
import app.analytics.events.AnalyticsEventType;
import app.analytics.events.AnalyticsTracker;
import app.mediation.events.AdEvents;
import sdk.core.mediation.events.requests.MediateEndpointTransformer;
import sdk.core.mediation.storage.database.impressions.CappingContext;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.MediateResponseParser;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WaterfallResultCallback extends FutureBridge.ResultCallback<WaterfallAuditResult> {
    public final MediationManager manager;
    public final MediationConfig config;
    public final Constants.AdType adType;
    public final int placement;
    /**
     * Copied onto the waterfall result before anything else reads it.
     */
    public final long startTime;
    public final RewardedOptions rewardedOptions;

    public WaterfallResultCallback(MediationManager manager,
                            final AuditResultFuture future,
                            MediationConfig config,
                            Constants.AdType adType,
                            int placement,
                            long startTime,
                            RewardedOptions rewardedOptions) {
        super(future);
        this.manager = manager;
        this.config = config;
        this.adType = adType;
        this.placement = placement;
        this.startTime = startTime;
        this.rewardedOptions = rewardedOptions;
    }

    @Override
    public void onWaterfallResult(
            final WaterfallAuditResult result,
            Exception exception
    ) {
        // Fetched before the exception check because both the cache removal and the display
        // hand-off below need it.
        MediateResponseParser mediateResponseParser = config.getMediateResponseParser();

        // On failure the code sends a REQUEST_ERROR display event and tracks a show attempt with a
        // null result, then returns before result is read.
        if (exception != null) {
            Logger.error("MediationManager - Mediation Failed", exception);
            final DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(
                    DisplayResult.ErrorType.REQUEST_ERROR,
                    exception.getMessage(),
                    RequestFailure.UNKNOWN
            ));
            manager.adLifecycleEventStream.events.sendEvent(
                    new AdEvents.DisplayEvent(adType, placement, displayResult));

            AnalyticsTracker.getInstance().trackShowAttempt(
                    adType,
                    placement,
                    null
            );
            return;
        }

        result.startTime = startTime;

        // This placement's cached entry is dropped before showing.
        mediateResponseParser.removeCachedPlacement(
                placement,
                adType
        );

        Logger.info("MediationManager - got waterfall result");

        MediationRequest request = result.mediationRequest;
        // Rewarded options are applied only when given; null leaves the request as it is.
        if (rewardedOptions != null) {
            request.setRewardedOptions(rewardedOptions);
        }

        // Banners skip show-attempt tracking on this path, whereas the exception path tracks every
        // type.
        if (adType != Constants.AdType.BANNER) {
            AnalyticsTracker.getInstance().trackShowAttempt(
                    adType,
                    placement,
                    result
            );
        }

        if (result.hasFill()) {
            Logger.info("MediationManager - waterfall has a fill");

            final NetworkResult winner = result.winner;
            Logger.info(
                    String.format(
                            "Winner - Network: %s",
                            winner.getNetworkAdapter().getMarketingName()
                    )
            );

            Logger.info(
                    "MediationManager - calling network show on adapter: "
                            + winner.getNetworkAdapter()
            );

            // The instance-attempt event is reported only for first requests, not refreshes.
            if (!request.isRefresh()) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                AnalyticsEvent event = tracker.eventFactory.create(AnalyticsEventType.SHOW_AD_INSTANCE_ATTEMPT);
                tracker.withAuditResult(event, result);
                tracker.withHttpResponse(event, result.auctionResponse);
                tracker.reporter.report(event);
            }

            NetworkModel networkModel = winner.getNetworkModel();
            // The network model's placement id is passed as both the second and third arguments.
            AdDisplay display = winner.getNetworkAdapter().show(
                    request,
                    networkModel.getPlacementId(),
                    networkModel.getPlacementId()
            );
            manager.onDisplayCreated(
                    mediateResponseParser,
                    display,
                    adType
            );

            // The display is attached to the request before the display event goes out.
            request.addDisplay(display);
            manager.adLifecycleEventStream.events.sendEvent(
                    new AdEvents.DisplayEvent(
                            result,
                            display
                    )
            );

            // handleFill runs on the manager's executor once the display reports whether it was
            // shown, with the error if not.
            display.adDisplayedListener.addListener((displayed, error) -> handleFill(
                    mediateResponseParser,
                    adType,
                    placement,
                    networkModel,
                    request,
                    winner,
                    result,
                    display,
                    displayed,
                    error
            ), manager.executorService);

            // The reload-on-close hook is added only if auto-request is enabled now; banners never
            // get it.
            if (manager.autoRequestController.isAutoRequestEnabled(adType, placement)) {
                display.closeListener.addListener(
                        () -> reloadRequest(request),
                        manager.executorService);
            }
        } else if (!request.isCancelled()) {
            final DisplayResult displayResult =
                    new DisplayResult(new DisplayResult.Error(
                            DisplayResult.ErrorType.REQUEST_ERROR,
                            "No fill for this request",
                            RequestFailure.NO_FILL
                    ));
            request.sendDisplayFailed(displayResult);

            // A banner refresh with no fill still fails the request, but no lifecycle event is
            // sent; every other case sends one.
            if (!(request.isRefresh() && adType == Constants.AdType.BANNER)) {
                manager.adLifecycleEventStream.events.sendEvent(
                        new AdEvents.DisplayEvent(adType, placement, displayResult));
            }
        }
    }

    private void handleFill(
            MediateResponseParser mediateResponseParser,
            Constants.AdType adType,
            int placement,
            NetworkModel networkModel,
            MediationRequest request,
            NetworkResult winner,
            WaterfallAuditResult result,
            AdDisplay display,
            Boolean displayed,
            Throwable error
    ) {
        // Invalidated fills are taken out whatever the outcome, and the returned set drives both
        // the close notice and the request events below.
        Set<Integer> invalidatedPlacements =
                mediateResponseParser.removeInvalidatedFills(adType);

        // Both null and false take the else branch.
        if (displayed == Boolean.TRUE) {
            // SUCCESS
            MediateEndpointRequester mediateEndpointRequester = manager.mediateEndpointRequester;
            // A new retry mechanism is built for each shown ad and scheduled with zero delay on
            // the requester's executor.
            RetryMechanism retryMechanism = new RetryMechanism(
                    new MediateEndpointTransformer(mediateEndpointRequester),
                    new RetryMechanism.ExponentialSchedule(2.0, 4L, TimeUnit.SECONDS),
                    mediateEndpointRequester.executorService);
            synchronized (retryMechanism) {
                retryMechanism.schedule(0, TimeUnit.SECONDS);
            }

            CappingContext impressionsStore = manager.mediateEndpointRequester.impressionsStore;
            int adUnitId = networkModel.adUnitId;
            int networkId = networkModel.networkId;
            boolean impressionStored;
            // Record the impression in the past impressions table
            synchronized (impressionsStore) {
                SQLiteDatabase database = null;
                long insertedRow = -1L;
                try {
                    database = impressionsStore.dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("placement_id", Integer.valueOf(placement));
                    values.put("ad_unit_id", Integer.valueOf(adUnitId));
                    values.put("network_id", Integer.valueOf(networkId));
                    // Stored in whole seconds: 12,345 ms becomes 12.
                    values.put("timestamp", Long.valueOf(new Date().getTime() / 1000L));
                    // SQLiteDatabase.insert returns the new row id, or -1 on error.
                    insertedRow = database.insert("past_impressions", null, values);
                } catch (SQLiteException e) {
                    Logger.error("SQLiteException when inserting in the database", e);
                } catch (RuntimeException e) {
                    Logger.error("RuntimeException when inserting in the database", e);
                } finally {
                    // The database is closed even if the insert threw; it stays null only when
                    // getWritableDatabase itself failed.
                    if (database != null) {
                        database.close();
                    }
                }
                // A failed or thrown insert leaves -1, so impressionStored becomes false.
                impressionStored = insertedRow > 0L;
            }
            request.setImpressionStoreUpdated(impressionStored);

            // Only a banner refresh that is shown reports a refresh success, carrying its refresh
            // interval.
            if (request.isRefresh() && Constants.AdType.BANNER == adType) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                AuctionResponse auctionResponse = result.auctionResponse;
                AnalyticsEvent event = tracker.eventFactory.create(AnalyticsEventType.BANNER_REFRESH_SUCCESS);
                event.requestInfo = tracker.toRequestInfo(request);
                event.networkInfo = tracker.toNetworkModelInfo(winner.getNetworkModel());
                event.params.put("refresh_interval", request.getBannerRefreshInterval());
                tracker.withHttpResponse(event, auctionResponse);
                tracker.reporter.report(event);
            }

            // On success the close notice waits until the ad is actually closed.
            display.closeListener.addListener(
                    () -> onAdClosed(invalidatedPlacements, adType),
                    manager.executorService
            );
        } else {
            // When nothing was shown, the request is reloaded if auto-request allows, and close is
            // notified right away since no close will come.
            if (manager.autoRequestController.isAutoRequestEnabled(adType, placement)) {
                manager.reload(request);
            }
            MediationManager.notifyAdClosed(manager, invalidatedPlacements, adType);
        }

        // This runs on both branches; an empty set sends no events.
        for (int invalidatedPlacement : invalidatedPlacements) {
            manager.adLifecycleEventStream.events.sendEvent(
                    new AdEvents.RequestEvent(adType, invalidatedPlacement));
        }
    }

    /**
     * Listener target that re-runs the same request when the ad closes.
     */
    private void reloadRequest(MediationRequest request) {
        manager.reload(request);
    }

    /**
     * Listener target that forwards the deferred close notice with the invalidated placements.
     */
    private void onAdClosed(
            Set<Integer> invalidatedPlacements,
            Constants.AdType adType
    ) {
        MediationManager.notifyAdClosed(
                manager,
                invalidatedPlacements,
                adType
        );
    }
}
