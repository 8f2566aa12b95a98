/*
 * Builds the whole mediation runtime in its constructor and runs requests and shows through it.
 * The constructor wires every listener before the first configuration fetch is scheduled. The
 * fetched configuration starts the adapters, and configFuture completes only once they have
 * started; request and show wait on it. A request runs a waterfall of network fetches, and when
 * the ad unit has an exchange URL an auction follows, all into an audit result future stored per
 * placement. show takes that future out and hands its outcome to a result callback, and banner
 * display events also put the view on screen and schedule refreshes.
 */
package com.fyber.fairbid.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.analytics.events.AnalyticsEvent;
import app.analytics.events.AnalyticsTracker;
import app.analytics.events.DeviceParamsProvider;
import app.analytics.events.reporter.AnalyticsReporter;
import app.auction.AuctionAgent;
import app.mediation.config.AdUnitConfig;
import app.mediation.config.FrequencyLimit;
import app.mediation.config.Waterfall;
import app.mediation.events.AdEvents;
import app.mediation.events.BannerEventConsumer;
import app.mediation.events.InterstitialRequestConsumer;
import app.mediation.events.RewardedRequestConsumer;
import app.mediation.events.TrackingEventReporter;

import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.internal.BannerView;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.BannerWrapper;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.MediateResponseParser;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.sdk.session.UserSessionTracker;

import common.concurrency.BackgroundExecutors;

import mediation.autorequest.AutoRequestController;
import mediation.events.WaterfallResultCallback;

import org.json.JSONObject;

import sdk.core.SdkState;
import sdk.core.mediation.common.RetryMechanism;
import sdk.core.mediation.concurrency.futures.AuditResultFuture;
import sdk.core.mediation.events.requests.MediateEndpointTransformer;
import sdk.core.mediation.storage.database.impressions.CappingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The library's start and its request and show flows. The start creates and connects the
 * analytics tracker, the adapter pool, the ad lifecycle event stream with its consumers and
 * tracking, both auto-request controllers, and the mediate endpoint request whose configuration
 * starts the adapters.
 */
public class MediationManager {

    /**
     * The setting (system property) that names the mediate endpoint.
     */
    public static final String ENDPOINT_PROPERTY = "mediation.endpoint";

    /**
     * Volatile, so getInstance on any thread sees the manager published by start; each start call
     * replaces it.
     */
    private static volatile MediationManager instance;

    public final UserSessionTracker userSessionTracker = new UserSessionTracker();
    public final AdEvents adLifecycleEventStream = new AdEvents();
    /**
     * Runs the publisher callbacks and the show flow, in order.
     */
    public final ExecutorService executorService = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mediation-callbacks");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A shared pool used for timeouts, retries, configuration callbacks and banner refreshes.
     */
    public final ScheduledExecutorService scheduler = ExecutorPool.getInstance();
    /**
     * A new random id per manager, attached to every request this manager builds.
     */
    public final String mediationSessionId = UUID.randomUUID().toString();
    public final ContextReference contextReference;
    public final PauseSignal pauseSignal = new PauseSignal();
    public final AnalyticsTracker analyticsTracker;
    public final AdapterPool adapterPool;
    public final AutoRequestController autoRequestController;
    public final app.mediation.config.AutoRequestController displayController;
    public final InterstitialRequestConsumer interstitialConsumer;
    public final RewardedRequestConsumer rewardedConsumer;
    public final BannerEventConsumer bannerConsumer;
    public final MediateEndpointRequester mediateEndpointRequester;
    /**
     * Completes after the configuration is parsed and the adapter pool reports started; request
     * and show listeners attached before then wait for it.
     */
    public final SettableFuture<MediationConfig> configFuture = SettableFuture.create();
    /**
     * Holds the latest request future per placement id. A new request replaces the old one and
     * show removes it, so each request can be shown at most once.
     */
    private final Map<Integer, AuditResultFuture<WaterfallAuditResult>> requests = new ConcurrentHashMap<>();
    /**
     * One BannerView per placement, created for the first banner shown there and reused for later
     * fills.
     */
    private final Map<Integer, BannerView> bannerViews = new ConcurrentHashMap<>();

    private MediationManager(Context context, String appId, String endpoint) {
        SdkState.Config.appId = appId;
        contextReference = new ContextReference((Application) context.getApplicationContext());
        // When the manager is started from an activity, that activity is treated as resumed at
        // once, because its own resume can come before these callbacks were registered.
        if (context instanceof Activity) {
            contextReference.onActivityResumed((Activity) context);
        }

        AnalyticsReporter reporter = new AnalyticsReporter(BackgroundExecutors.getExecutor());
        analyticsTracker = new AnalyticsTracker(new AnalyticsEvent.Factory(), new Utils.TimeSource(), reporter,
                new DeviceParamsProvider(context));
        // Published statically so that other components can reach this tracker.
        AnalyticsTracker.instance = analyticsTracker;
        String eventsUrl = Uri.parse(endpoint).buildUpon().path("/events").clearQuery().build().toString();
        // onConfig later stores a configured events URL under the same key.
        analyticsTracker.setFallbackProvider(key -> "events_url".equals(key) ? eventsUrl : null);
        analyticsTracker.trackSdkStart();

        adapterPool = new AdapterPool(contextReference);
        // Starts from the SDK-wide auto-request setting; the configuration adds per-placement
        // settings later.
        autoRequestController = new AutoRequestController(SdkState.Config.isAutoRequestingEnabled(), scheduler);
        // Foreground pauses and resumes reach it through the pause signal, which the activity
        // listener below drives.
        pauseSignal.addListener(autoRequestController);
        interstitialConsumer = new InterstitialRequestConsumer(autoRequestController, scheduler, executorService);
        rewardedConsumer = new RewardedRequestConsumer(autoRequestController, scheduler, executorService);
        bannerConsumer = new BannerEventConsumer(scheduler, executorService);
        // Runnable::run delivers each event synchronously on the thread that sends it.
        adLifecycleEventStream.events.addListener(interstitialConsumer, Runnable::run);
        adLifecycleEventStream.events.addListener(rewardedConsumer, Runnable::run);
        adLifecycleEventStream.events.addListener(bannerConsumer, Runnable::run);
        adLifecycleEventStream.events.addListener(
                new TrackingEventReporter(BackgroundExecutors.getExecutor(), analyticsTracker, new Utils.TimeSource()),
                Runnable::run);
        adLifecycleEventStream.events.addListener(this::scheduleBannerRefresh, Runnable::run);

        displayController = new app.mediation.config.AutoRequestController(scheduler);
        adLifecycleEventStream.events.addListener(displayController, Runnable::run);
        pauseSignal.addListener(displayController);
        contextReference.addActivityListener(displayController);
        // Losing the foreground activity pauses the pause signal's listeners, the two controllers,
        // and a resumed activity resumes them.
        contextReference.addActivityListener((reference, activity) -> {
            if (activity == null) {
                pauseSignal.pause();
            } else {
                pauseSignal.resume();
            }
        });

        mediateEndpointRequester = new MediateEndpointRequester(endpoint, appId, scheduler,
                new CappingContext(context, "mediation_impressions.db"));
        // Configuration callbacks run on the scheduler, and onConfig gets either the JSON or an
        // error.
        mediateEndpointRequester.configuration.addListener(this::onConfig, scheduler);
        // The first mediate request is scheduled with no delay, and retries follow the exponential
        // schedule built here.
        new RetryMechanism(new MediateEndpointTransformer(mediateEndpointRequester),
                new RetryMechanism.ExponentialSchedule(2.0, 4L, TimeUnit.SECONDS), scheduler).schedule(0, TimeUnit.SECONDS);
    }

    /**
     * Starts the library with the mediate endpoint of the setting.
     */
    public static synchronized MediationManager start(Context context, String appId) {
        // Each call builds a new manager and replaces the instance; the endpoint is read from the
        // system properties at that moment.
        instance = new MediationManager(context, appId, System.getProperty(ENDPOINT_PROPERTY));
        return instance;
    }

    public static MediationManager getInstance() {
        return instance;
    }

    /**
     * Runs on the scheduler when the configuration arrives. The events URL and the per-placement
     * auto-request flags are applied before the adapters start, and configFuture is set only after
     * the pool has started, so waiting requests find the adapters ready.
     */
    private void onConfig(JSONObject json, Throwable error) {
        MediateResponseParser parser = new MediateResponseParser();
        parser.parse(json);
        if (parser.eventsUrl != null) {
            analyticsTracker.reporter.fallbackProviderHolder.values.put("events_url", parser.eventsUrl);
        }
        autoRequestController.enabledByPlacement.putAll(parser.autoRequest);
        adapterPool.start(parser.adapterConfigurations.values());
        adapterPool.whenStarted(() -> configFuture.set(new MediationConfig(parser)));
    }

    /**
     * Gives (true) or withdraws (false) the user's GDPR consent, before or after the start. The
     * auction sends it, and every network adapter gets it once started.
     */
    public static void setGdprConsent(Context context, boolean consent) {
        // The preference write happens with or without a manager, before or after start.
        AdapterPool.privacyPreferences(context).edit().putInt("gdpr_consent", consent ? 1 : 0).apply();
        // The volatile instance is read once into a local, so a concurrent start cannot swap it
        // between the check and the use.
        MediationManager manager = instance;
        if (manager != null) {
            manager.adapterPool.setGdprConsent(consent ? 1 : 0);
        }
    }

    /**
     * The user's GDPR consent string, sent with the auction.
     */
    public static void setGdprConsentString(Context context, String consentString) {
        AdapterPool.privacyPreferences(context).edit().putString("gdpr_consent_string", consentString).apply();
    }

    /**
     * The user's IAB US privacy string, sent with the auction.
     */
    public static void setUsPrivacyString(Context context, String usPrivacyString) {
        AdapterPool.privacyPreferences(context).edit().putString("iab_us_privacy_string", usPrivacyString).apply();
    }

    public void setInterstitialListener(InterstitialListener listener) {
        // Replaces any earlier listener.
        interstitialConsumer.resultRef.set(listener);
    }

    public void setRewardedListener(RewardedListener listener) {
        rewardedConsumer.resultRef.set(listener);
    }

    public void setBannerListener(BannerListener listener) {
        bannerConsumer.listenerRef.set(listener);
    }

    /**
     * Requests a fill for the placement, once the configuration is known.
     */
    public void request(Constants.AdType adType, int placementId) {
        // The listener waits for the configuration and then runs on the single callback thread; if
        // the configuration future fails, config is null and no request is made.
        configFuture.addListener((config, error) -> {
            if (config != null) {
                request(config, new MediationRequest(adType, placementId, mediationSessionId));
            }
        }, executorService);
    }

    public void reload(MediationRequest mediationRequest) {
        // Goes back through the public path, so a reload also waits for the configuration and
        // builds a fresh request with this manager's session id.
        request(mediationRequest.getAdType(), mediationRequest.getPlacementId());
    }

    /**
     * Builds and starts one waterfall and returns at once with a future for its audit result. A
     * refresh request skips the bookkeeping and the events, so it neither replaces the stored show
     * future nor announces a new request.
     */
    private AuditResultFuture<WaterfallAuditResult> request(MediationConfig config, MediationRequest request) {
        int placementId = request.getPlacementId();
        Constants.AdType adType = request.getAdType();
        AuditResultFuture<WaterfallAuditResult> future = new AuditResultFuture<>();
        Placement placement = config.getMediateResponseParser().placements.get(placementId);
        if (!request.isRefresh()) {
            // Stored before the placement is checked, so even an unknown placement leaves a failed
            // future for show to report.
            requests.put(placementId, future);
            if (placement != null && placement.getAdType() == adType
                    && autoRequestController.isAutoRequestEnabled(adType, placementId)) {
                // computeIfAbsent makes one retry mechanism per placement, whose task requests
                // again through reload; later requests reuse the same mechanism.
                autoRequestController.retryMechanisms.computeIfAbsent(placementId, id -> new RetryMechanism(retry -> {
                    reload(request);
                    return null;
                }, autoRequestController.scheduleBuilder.invoke(), autoRequestController.executorService));
            }
            // Both events go out before any fetch starts; the request event carries the future so
            // consumers can follow its outcome.
            adLifecycleEventStream.events.sendEvent(new AdEvents.RequestStartEvent(adType, placementId));
            adLifecycleEventStream.events.sendEvent(new AdEvents.RequestEvent(adType, placementId, future));
        }
        // A placement id of a different ad type counts as unknown; requesting id 5 as a banner
        // when 5 is an interstitial fails with IllegalArgumentException.
        if (placement == null || placement.getAdType() != adType) {
            future.setException(new IllegalArgumentException("Unknown " + adType + " placement " + placementId));
            return future;
        }
        AdUnitConfig adUnit = placement.getDefaultAdUnit();
        // If any one frequency limit blocks the default ad unit, the request ends with an empty
        // audit result rather than an exception, so listeners see no fill.
        for (FrequencyLimit limit : adUnit.frequencyLimits) {
            if (!limit.isAllowed(adUnit.id, mediateEndpointRequester.impressionsStore)) {
                Logger.debug("MediationManager - ad unit " + adUnit.id + " is capped");
                future.set(new WaterfallAuditResult(placement, request, Collections.emptyList()));
                return future;
            }
        }
        Waterfall.WaterfallBuilder builder = new Waterfall.WaterfallBuilder(placement, adapterPool,
                mediateEndpointRequester.impressionsStore);
        List<NetworkModel> networks = new ArrayList<>();
        List<NetworkModel> programmatic = new ArrayList<>();
        // Programmatic mediation entries go to the extra networks list and all others to the main
        // list, each keeping its order.
        for (NetworkModel model : adUnit.networks) {
            (model.demandType == NetworkModel.DemandType.PROGRAMMATIC_MEDIATION ? programmatic : networks).add(model);
        }
        builder.networks = networks;
        builder.extraNetworks = programmatic;
        // Multiplied by 1000, so a time-to-ad of 5 gives an audit timeout of 5000.
        builder.auditTimeout = adUnit.getTimeToAd() * 1000;
        builder.request = request;
        Waterfall waterfall = new Waterfall(builder);
        // Runs on the scheduler when the waterfall finishes. Without an exchange URL the waterfall
        // result completes the request; otherwise an auction runs first and may set the winner.
        waterfall.resultFuture.addListener((results, error) -> {
            WaterfallAuditResult auditResult = new WaterfallAuditResult(placement, request, results);
            if (TextUtils.isEmpty(adUnit.exchangeUrl)) {
                complete(config, auditResult, future);
                return;
            }
            MediateResponseParser parser = config.getMediateResponseParser();
            // The auction timeout is multiplied by 1000 as a long.
            AuctionAgent agent = new AuctionAgent(parser.testMode, adUnit.getAuctionTimeout() * 1000L, waterfall,
                    placement, adUnit, parser.exchangeData, adapterPool, pauseSignal, scheduler, contextReference,
                    new Utils.TimeSource());
            // The auction blocks its thread until the exchange answers, so it runs on its own.
            BackgroundExecutors.getExecutor().execute(() -> {
                try {
                    agent.requestAuction(auditResult).addListener((winner, auctionError) -> {
                        // Only a successful auction winner is stored on the audit result; a failed
                        // or missing one leaves the waterfall outcome, and the future completes
                        // either way.
                        if (winner != null && winner.fetchResult.isSuccess()) {
                            auditResult.winner = winner;
                        }
                        complete(config, auditResult, future);
                    }, scheduler);
                } catch (RuntimeException e) {
                    // A runtime failure when starting the auction still completes the future, so
                    // show is not left waiting.
                    Logger.error("MediationManager - the auction failed", e);
                    complete(config, auditResult, future);
                }
            });
        }, scheduler);
        // Starts the first entry and the audit timeout; an empty waterfall is finished straight
        // away.
        if (waterfall.entryIterator.hasNext()) {
            waterfall.fetchEntry(waterfall.entryIterator.next());
            waterfall.scheduleAuditTimeout();
        } else {
            waterfall.finishAuction();
        }
        return future;
    }

    private static void complete(MediationConfig config, WaterfallAuditResult auditResult,
                                 AuditResultFuture<WaterfallAuditResult> future) {
        // Only filled results are cached on the parser; the future is set in both cases.
        if (auditResult.hasFill()) {
            config.getMediateResponseParser().putCachedPlacement(auditResult);
        }
        future.set(auditResult);
    }

    /**
     * Shows the last fill requested for the placement.
     */
    public void show(Constants.AdType adType, int placementId, RewardedOptions rewardedOptions) {
        // Waits for the configuration, so a show called before start-up finishes is queued rather
        // than lost.
        configFuture.addListener((config, error) -> {
            // remove takes the stored request out, so a second show without a new request gets the
            // No request failure.
            AuditResultFuture<WaterfallAuditResult> future = requests.remove(placementId);
            if (future == null) {
                future = new AuditResultFuture<>();
                future.setException(new IllegalStateException("No request for placement " + placementId));
            }
            // The callback gets the show time and runs on the single callback thread once the
            // request future completes, which can be right away.
            future.addListener(new WaterfallResultCallback(this, future, config, adType, placementId,
                    System.currentTimeMillis(), rewardedOptions), executorService);
        }, executorService);
    }

    /**
     * Counts the display's impression in the session once it is shown.
     */
    public void onDisplayCreated(MediateResponseParser parser, AdDisplay adDisplay, Constants.AdType adType) {
        // Counts only a displayed value of TRUE; false, null or an error leaves the session count
        // unchanged.
        adDisplay.adDisplayedListener.addListener((displayed, error) -> {
            if (Boolean.TRUE.equals(displayed)) {
                userSessionTracker.trackImpression(adType);
            }
        }, Runnable::run);
    }

    /**
     * The display of the ad type is over: the placements whose fill it used up are requested
     * again when auto-request is on for them.
     */
    public static void notifyAdClosed(MediationManager manager, Set<Integer> invalidatedPlacements,
                                      Constants.AdType adType) {
        // A placement is requested again only if auto-request is on for that ad type and
        // placement; the others wait for an explicit request.
        for (int placementId : invalidatedPlacements) {
            if (manager.autoRequestController.isAutoRequestEnabled(adType, placementId)) {
                manager.request(adType, placementId);
            }
        }
    }

    /**
     * A banner's view goes on screen when the banner is shown, and after it is displayed, its
     * placement is refreshed once its refresh interval is over.
     */
    private void scheduleBannerRefresh(AdEvents.AdEvent event) {
        // The cast to DisplayEvent relies on the kind check before it; events of other ad types or
        // kinds, and result-only display events, are ignored.
        if (event.adType != Constants.AdType.BANNER || event.getKind() != 1 || ((AdEvents.DisplayEvent) event).resultOnly) {
            return;
        }
        ((AdEvents.DisplayEvent) event).adDisplay.displayEventStream.addListener(result -> {
            // Views are attached on the main thread, because the listener is posted through a
            // main-looper Handler.
            if (result.bannerWrapper != null) {
                showBanner(event.placementId, result.bannerWrapper);
            }
        }, new Handler(Looper.getMainLooper())::post);
        ((AdEvents.DisplayEvent) event).adDisplay.adDisplayedListener.addListener((displayed, error) -> {
            if (Boolean.TRUE.equals(displayed)) {
                // configFutureValue waits on the configuration future; a banner display follows a
                // request that itself waited for the configuration, so the future is already set.
                scheduleBannerRefresh(configFutureValue(), event.placementId);
            }
        }, Runnable::run);
    }

    /**
     * Puts the banner's view into the placement's BannerView, which is added to the foreground
     * activity's content the first time.
     */
    private void showBanner(int placementId, BannerWrapper bannerWrapper) {
        // Without a foreground activity and without a BannerView made earlier, the fill is not
        // shown.
        Activity activity = contextReference.getForegroundActivity();
        BannerView bannerView = bannerViews.get(placementId);
        if (bannerView == null && activity != null) {
            bannerView = new BannerView(activity);
            // Added once per placement as a full-width strip, as tall as its content, at the
            // bottom of the activity's content.
            activity.addContentView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            bannerViews.put(placementId, bannerView);
        }
        if (bannerView != null) {
            // Clearing first means a refresh swaps the old banner view for the new one instead of
            // stacking them.
            bannerView.removeAllViews();
            bannerView.addView(bannerWrapper.getView());
        }
    }

    private void scheduleBannerRefresh(MediationConfig config, int placementId) {
        Integer interval = config.getMediateResponseParser().bannerRefreshIntervals.get(placementId);
        // A missing or non-positive interval turns refresh off; an interval of 30 schedules a
        // single refresh 30 seconds later.
        if (interval != null && interval > 0) {
            scheduler.schedule(() -> refreshBanner(config, placementId, interval), interval, TimeUnit.SECONDS);
        }
    }

    private void refreshBanner(MediationConfig config, int placementId, int interval) {
        // Marked as a refresh and given its interval, so request skips the show bookkeeping and
        // the events.
        MediationRequest request = new MediationRequest(Constants.AdType.BANNER, placementId, mediationSessionId,
                true, interval);
        AuditResultFuture<WaterfallAuditResult> future = request(config, request);
        future.addListener((result, error) -> {
            // A fill goes straight to the result callback on this thread; no fill is tracked, and
            // the refresh is scheduled again after the same interval.
            if (result != null && result.hasFill()) {
                new WaterfallResultCallback(this, future, config, Constants.AdType.BANNER, placementId,
                        System.currentTimeMillis(), null).run();
            } else {
                analyticsTracker.trackBannerRefreshNoFill(request);
                scheduleBannerRefresh(config, placementId);
            }
        }, executorService);
    }

    private MediationConfig configFutureValue() {
        try {
            // Blocks the caller until the configuration is set; an interrupt or a failed future
            // gives null.
            return configFuture.get();
        } catch (Exception e) {
            return null;
        }
    }
}
