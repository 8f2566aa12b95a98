/*
 * Runs one auction round: it builds a JSON auction request, posts it to an exchange endpoint, and
 * turns the answer into a NetworkResult on resultFuture. requestAuction gathers programmatic
 * session tokens from the waterfall's extra networks and fills the body section by section. It
 * then waits on the calling thread for the HTTP response, up to the time left before the deadline,
 * and passes any response to processResponse. processResponse sorts the response into a type using
 * a header, validates it, and then either completes with the local winner or starts a
 * NetworkFetchTask through the marketplace or programmatic branch. The fetch listener reports
 * analytics and calls setAuctionResult. resultFuture is the shared outcome: timeouts, errors and
 * fetch results all try to settle it, and requestStartTime must be set before scheduleTimeout
 * runs.
 */
package app.auction;

import sdk.core.mediation.concurrency.futures.FutureBridge;
import sdk.core.internal.marketplace.ExchangeBid;
import app.mediation.config.AdUnitConfig;
import app.mediation.config.Waterfall;
import app.network.adapters.MarketplaceAdapter;
import app.sdk.core.mediation.settings.JsonConfigParser;
import mediation.events.TrackingEvents;
import app.analytics.events.AnalyticsEvent;
import app.analytics.events.AnalyticsEventType;
import app.analytics.events.AnalyticsTracker;
import app.analytics.events.model.EventPayload;
import vendor.marketplace.sdk.bidding.request.BidRequest;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.http.FairBidHttpUtils;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.DefaultUserAgentProvider;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.sdk.session.UserSessionTracker;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Agent responsible for the auction request, and coordinating the network requests afterwards
 */
public class AuctionAgent {
    public final boolean isTestMode;
    /**
     * The single outcome of this auction. It is settled by the timeout listener, by error paths in
     * requestAuction and processResponse, or by setAuctionResult. requestAuction forwards it to
     * the future it returns.
     */
    public final SettableFuture<NetworkResult> resultFuture = SettableFuture.create();
    public final ContextReference contextReference;
    /**
     * Serialized unchanged as "exchange_data" inside the mediation_auction_data section of the
     * request body.
     */
    public final Map<String, Object> exchangeData;
    /**
     * Passed to every NetworkFetchTask as its PausableRunnable pause signal.
     */
    public final PauseSignal pauseSignal;
    public final AdapterPool adapterPool;
    /**
     * Runs the future listeners, the HTTP trigger, the timeout wrapper and the fetch result
     * listeners.
     */
    public final ScheduledExecutorService executor;
    public final Waterfall waterfall;
    public final Placement placement;
    public final AuctionLogger auctionLog;

    /**
     * Total time budget for the whole auction, including the follow-up network fetch, measured
     * from requestStartTime.
     */
    public final long timeoutMillis;
    public final Utils.TimeSource timeSource;
    /**
     * Wall-clock start of requestAuction and the base of the deadline in getRemainingTimeMillis.
     */
    public long requestStartTime;
    /**
     * Stamped by bindFuture once resultFuture has completed.
     */
    public long timeoutStartTime;

    /**
     * Supplies the unit id sent in unit_params and given to the marketplace NetworkModel, and the
     * default exchange URL.
     */
    public final AdUnitConfig auctionUnit;

    public AuctionAgent(boolean isTestMode,
                        long timeoutMillis,
                        Waterfall waterfall,
                        Placement placement,
                        AdUnitConfig auctionUnit,
                        Map<String, Object> exchangeData,
                        AdapterPool adapterPool,
                        PauseSignal pauseSignal,
                        ScheduledExecutorService executor,
                        ContextReference contextReference,
                        Utils.TimeSource timeSource) {
        this.isTestMode = isTestMode;
        this.timeoutMillis = timeoutMillis;
        this.waterfall = waterfall;
        this.placement = placement;
        this.auctionUnit = auctionUnit;
        this.exchangeData = exchangeData;
        this.adapterPool = adapterPool;
        this.pauseSignal = pauseSignal;
        this.executor = executor;
        this.contextReference = contextReference;
        this.timeSource = timeSource;

        // Needs placement to be non-null, because its name and ad type label every log line
        // written through auctionLog.
        auctionLog = new AuctionLogger(placement.getName(), placement.getAdType(), this);
    }

    /**
     * Runs only as the listener that requestAuction adds to resultFuture, so it starts after
     * resultFuture completes. It stamps timeoutStartTime and hands resultFuture and the caller's
     * future to FutureBridge.forward on the executor.
     */
    private void bindFuture(SettableFuture<NetworkResult> future) {
        timeoutStartTime = System.currentTimeMillis();
        FutureBridge.forward(
                resultFuture,
                future,
                executor
        );
    }

    /**
     * Blocks the calling thread while it waits for the HTTP answer. When a response arrives in
     * time, processResponse also runs on this thread. The returned future completes later, once
     * resultFuture settles, often after an asynchronous network fetch.
     */
    public SettableFuture<NetworkResult> requestAuction(final WaterfallAuditResult auditResult) {
        final SettableFuture<NetworkResult> future = SettableFuture.create();
        // Registered before the timeout or any request starts, so an early timeout or error still
        // reaches the returned future.
        resultFuture.addListener(() -> bindFuture(future), executor);

        Logger.debug(auctionLog.decorate("go"));

        // Must come before scheduleTimeout, which reads this value through getRemainingTimeMillis.
        // For example, with a 5000 ms budget and 1200 ms spent here, the timeout fires after 3800
        // ms.
        requestStartTime = System.currentTimeMillis();

        scheduleTimeout(auditResult);

        // Prepare the auction request
        List<NetworkModel> programmaticNetworks = waterfall.extraNetworks;

        // Each programmatic network must support this placement ad type to be offered in pmn_bids.
        Constants.AdType adType = placement.getAdType();

        // Collects the pmn_bids entries; it stays empty when no extra network qualifies.
        ArrayList<ProgrammaticNetworkInfo> networkInfos = new ArrayList<>();

        // A network qualifies when its adapter is a ProgrammaticNetworkAdapter that lists this ad
        // type and whose configuration marks the placement id as programmatic. A qualified network
        // with null session info is skipped without a log. A network with no adapter is skipped
        // silently.
        for (NetworkModel network : programmaticNetworks) {
            NetworkAdapter adapter;
            // Each adapter pool lookup in this class is made inside a block synchronized on the
            // pool.
            synchronized (adapterPool) {
                adapter = adapterPool.getAdapter(network.name, true);
            }

            if (adapter != null) {
                if (adapter instanceof ProgrammaticNetworkAdapter) {
                    ProgrammaticNetworkAdapter pnAdapter = (ProgrammaticNetworkAdapter) adapter;

                    String placementId = network.getPlacementId();

                    boolean qualifiedAsPmn =
                                pnAdapter.getAllProgrammaticAdTypeCapabilities().contains(adType) &&
                                    pnAdapter.getConfiguration().isProgrammatic(placementId);

                    if (qualifiedAsPmn) {
                        ProgrammaticSessionInfo sessionInfo = pnAdapter.getProgrammaticSessionInfo(network);
                        if (sessionInfo != null) {
                            networkInfos.add(new ProgrammaticNetworkInfo(
                                    network.name,
                                    sessionInfo.appId,
                                    network.getPlacementId(),
                                    sessionInfo.token,
                                    network.instanceData
                            ));
                        }
                        // Stops qualified networks from reaching the warning below, even when they
                        // produced no session info.
                        continue;
                    }
                }
                // Reached only when an adapter exists but is not programmatic, lacks the ad type
                // capability, or has a placement that is not configured as programmatic.
                auctionLog.log("NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but does not support it!",
                        network.name, adapter.getInstanceNameResource(), network.getPlacementId(), adType);
            }
        }

        String marketplaceName = Network.FYBERMARKETPLACE.getCanonicalName();
        NetworkAdapter marketplaceNetworkAdapter;
        synchronized (adapterPool) {
            marketplaceNetworkAdapter = adapterPool.getAdapter(marketplaceName, true);
        }
        // This cast, and the bidClient access below, require the pool to return a
        // MarketplaceAdapter for the canonical name of Network.FYBERMARKETPLACE.
        MarketplaceAdapter fyberMarketplaceAdapter = (MarketplaceAdapter) marketplaceNetworkAdapter;

        // The numeric placement id is sent as a string to the bid client.
        String placementId = String.valueOf(placement.getId());
        BidRequest bidRequest = fyberMarketplaceAdapter.bidClient.createRequest(placementId);

        UserSessionTracker tracker = MediationManager.getInstance().userSessionTracker;

        // Track auction request
        tracker.trackAuction();

        // Perform the auction request
        AuctionRequestBody requestBody = new AuctionRequestBody(bidRequest);

        JSONObject clientParams = new JSONObject();
        try {
            // Age is sent only when known and non-negative. Gender is sent only for MALE or
            // FEMALE, so other values are left out.
            Integer age = UserInfo.getAgeFromBirthdate();
            if (age != null && age >= 0) {
                clientParams.put("age", age);
            }
            Gender gender = UserInfo.getGender();
            if (gender == Gender.MALE || gender == Gender.FEMALE) {
                clientParams.put("gender", gender.code);
            }
            // An optional system property; when it is unset or empty, no distributor_id is sent.
            String distributorId = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal");
            if (!TextUtils.isEmpty(distributorId)) {
                clientParams.put("distributor_id", distributorId);
            }
            clientParams.put("bundle_id", requestBody.deviceInfo.getBundleId());
            Context context = contextReference.getApp();
            // When advertising data is available, its id and limitAdTracking flag win. When it is
            // null, the device info values are used for both android_advertising_id and
            // do_not_track.
            Utils.AdvertisingData advertisingData = Utils.getAdvertisingData(context);
            clientParams.put("android_advertising_id",
                    advertisingData != null ? advertisingData.advertisingId : requestBody.deviceInfo.getAdvertisingId());

            JSONObject privacy = new JSONObject();
            SharedPreferences privacyPreferences = context.getSharedPreferences("fairbid.privacy", Context.MODE_PRIVATE);
            // Consent is true only when the stored int is exactly 1. A missing key reads as -1,
            // giving false.
            privacy.put("gdpr_privacy_consent", privacyPreferences.getInt("gdpr_consent", -1) == 1);
            // The consent string and the US privacy string are added only when they are stored.
            String gdprConsentString = privacyPreferences.getString("gdpr_consent_string", null);
            if (gdprConsentString != null) {
                privacy.put("gdpr_consent_string", gdprConsentString);
            }
            String usPrivacyString = privacyPreferences.getString("iab_us_privacy_string", null);
            if (usPrivacyString != null) {
                privacy.put("us_privacy", usPrivacyString);
            }
            boolean doNotTrack = requestBody.deviceInfo.isDoNotTrack();
            privacy.put("do_not_track", advertisingData != null ? advertisingData.limitAdTracking : doNotTrack);
            clientParams.put("privacy", privacy);

            // Sent only when a publisher user id has been set.
            String rawUserId = UserInfo.getRawUserId();
            if (rawUserId != null) {
                clientParams.put("publisher_supplied_user_id", rawUserId);
            }
            requestBody.body.put("client_params", clientParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting client params to json", e);
        }

        JSONObject sdkParams = new JSONObject();
        try {
            // Each list becomes a JSONArray only when it is non-null. An empty list yields an
            // empty array, while null leaves the key out.
            List<Integer> apiFrameworks = requestBody.sdkInfo.getApiFrameworks();
            if (apiFrameworks != null) {
                JSONArray array = new JSONArray();
                for (Integer apiFramework : apiFrameworks) {
                    array.put(apiFramework);
                }
                sdkParams.put("api", array);
            }
            List<Integer> protocols = requestBody.sdkInfo.getProtocols();
            if (protocols != null) {
                JSONArray array = new JSONArray();
                for (Integer protocol : protocols) {
                    array.put(protocol);
                }
                sdkParams.put("protocols", array);
            }
            List<String> mimeTypes = requestBody.sdkInfo.getMimeTypes();
            if (mimeTypes != null) {
                JSONArray array = new JSONArray();
                for (String mimeType : mimeTypes) {
                    array.put(mimeType);
                }
                sdkParams.put("mimes", array);
            }
            requestBody.body.put("sdk_params", sdkParams);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("AuctionRequestBody - Error when converting sdk params to json", e);
        }

        JSONObject deviceParams = new JSONObject();
        try {
            // Values go in as the getters return them. With org.json, putting a null value removes
            // the key, so a missing value is simply absent.
            deviceParams.put("height", requestBody.deviceInfo.getHeight());
            deviceParams.put("width", requestBody.deviceInfo.getWidth());
            deviceParams.put("language", requestBody.deviceInfo.getLanguage());
            deviceParams.put("device_model", requestBody.deviceInfo.getDeviceModel());
            deviceParams.put("framework_name", Framework.framework);
            List<String> inputLanguages = requestBody.deviceInfo.getInputLanguages();
            if (inputLanguages != null) {
                JSONArray array = new JSONArray();
                for (String inputLanguage : inputLanguages) {
                    array.put(inputLanguage);
                }
                deviceParams.put("input_languages", array);
            }
            requestBody.body.put("device_params", deviceParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting device params to json", e);
        }

        JSONObject locationParams = new JSONObject();
        try {
            // Same pattern as device_params: a null getter result leaves that key out of
            // location_params.
            locationParams.put("mobile_country_code", requestBody.deviceInfo.getMobileCountryCode());
            locationParams.put("mobile_network_code", requestBody.deviceInfo.getMobileNetworkCode());
            locationParams.put("network", requestBody.deviceInfo.getNetworkType());
            locationParams.put("latitude_longitude", requestBody.deviceInfo.getLatitudeLongitude());
            locationParams.put("vertical_accuracy", requestBody.deviceInfo.getVerticalAccuracy());
            locationParams.put("horizontal_accuracy", requestBody.deviceInfo.getHorizontalAccuracy());
            locationParams.put("time_accuracy", requestBody.deviceInfo.getTimeAccuracy());
            locationParams.put("carrier", requestBody.deviceInfo.getCarrier());
            requestBody.body.put("location_params", locationParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting location params to json", e);
        }

        JSONObject requestParams = new JSONObject();
        try {
            // The test ad flag is set here only when the system property equals "PMN_ENABLED"
            // exactly.
            if (TextUtils.equals(System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode"),
                    "PMN_ENABLED")) {
                requestParams.put("demand_test_ad", true);
            }
            requestParams.put("version", "2.2.0-fairbid-android-3.8.0");
            // secure is 1 when cleartext traffic is not permitted and 0 otherwise.
            requestParams.put("secure", !FairBidHttpUtils.isCleartextPermitted() ? 1 : 0);
            requestParams.put("supported_types_bitwise", requestBody.sdkInfo.getSupportedTypesBitwise());
            requestBody.body.put("request_params", requestParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting client params to json", e);
        }

        // The unit params pair the placement id with the auction unit id.
        int unitPlacementId = placement.getId();
        int unitId = auctionUnit.id;
        JSONObject unitParams = new JSONObject();
        try {
            unitParams.put("app_version", requestBody.deviceInfo.getAppVersion());
            unitParams.put("placement_id", unitPlacementId);
            unitParams.put("unit_id", unitId);
            requestBody.body.put("unit_params", unitParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting unit params to json", e);
        }

        JSONObject auctionData = new JSONObject();
        try {
            // mediation_bids come from the audit result, and pmn_bids come from the tokens
            // gathered in the loop above.
            auctionData.put("mediation_bids", requestBody.getMediationBids(auditResult));
            auctionData.put("pmn_bids", requestBody.getPmnBids(networkInfos));
            auctionData.put("exchange_data", new JSONObject(exchangeData));
            requestBody.body.put("mediation_auction_data", auctionData);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting mediation auction data to json", e);
        }

        // User sessions are selected for the audit placement's ad type, measured from the current
        // time.
        Constants.AdType auditAdType = auditResult.placement.getAdType();
        long currentTimeMillis = System.currentTimeMillis();
        JSONObject contextualData = new JSONObject();
        try {
            contextualData.put("user_sessions", requestBody.getUserSessions(tracker, auditAdType, currentTimeMillis));
            requestBody.body.put("contextual_data", contextualData);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when converting contextual data to json", e);
        }

        // Built outside the try block; only the insertion into the body is guarded.
        JSONObject marketplaceSdkParams = bidRequest.toJson();
        try {
            requestBody.body.put("marketplace_sdk_params", marketplaceSdkParams);
        } catch (JSONException e) {
            Logger.error("AuctionRequestBody - Error when adding Marketplace SDK params to json", e);
        }

        // Runs after request_params has been built above, so the test flag is merged into that
        // object.
        if (isTestMode) {
            try {
                JSONObject testRequestParams = (JSONObject) requestBody.body.get("request_params");
                if (testRequestParams == null) {
                    testRequestParams = new JSONObject();
                }
                testRequestParams.put("demand_test_ad", true);
                requestBody.body.put("request_params", testRequestParams);
            } catch (JSONException e) {
                Logger.error("AuctionRequestBody - Error when converting request params to json", e);
            }
        }

        // Completed by the ErrorResponse handler. errorResponse also keeps the HTTP status code
        // that the catch block below reads.
        SettableFuture<HttpResponse> auctionResultFuture = SettableFuture.create();
        ErrorResponse errorResponse = new ErrorResponse(auctionResultFuture);

        String overriddenExchangeEndpoint = System.getProperty("fairbid.exchange.endpoint");
        // An unset or empty override falls back to the unit's exchange URL.
        String finalEndpoint = TextUtils.isEmpty(overriddenExchangeEndpoint) ? auctionUnit.exchangeUrl : overriddenExchangeEndpoint;

        Logger.debug("Requesting " + placement.getAdType().toString().toLowerCase(Locale.ENGLISH) + " from Fyber Marketplace - " + finalEndpoint);

        // Reported before the request goes out, so every attempt is counted even when it times
        // out.
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        AnalyticsEvent event = analyticsTracker.eventFactory.create(AnalyticsEventType.AUCTION_REQUEST);
        event.requestInfo = analyticsTracker.toRequestInfo(auditResult.mediationRequest);
        event.networkInfo = new EventPayload(auditResult.getNetworkResults());
        analyticsTracker.reporter.report(event);

        // Asynchronous: trigger returns at once, and the response reaches auctionResultFuture
        // through errorResponse.
        HttpClient.createHttpConnectionBuilder(finalEndpoint)
                .withResponseHandler(errorResponse)
                .withPostBodyProvider(new JsonPostBodyProvider(requestBody.body))
                .withUserAgentProvider(new DefaultUserAgentProvider(fyberMarketplaceAdapter.bidClient))
                .build()
                .trigger(executor);

        try {
            // Waits only for the time left before the shared deadline. For example, with a 5000 ms
            // budget and 1200 ms spent, it waits at most 3800 ms.
            HttpResponse response = auctionResultFuture.get(getRemainingTimeMillis(), TimeUnit.MILLISECONDS);

            // A null response settles nothing here, so resultFuture is left to the scheduled
            // timeout.
            if (response != null) {
                auctionLog.log("Request success - returned response - %s", response.body.toString());

                processResponse(response, auditResult);
            }

        } catch (TimeoutException e) {
            // The timeout is reported only when this setException returns true; handleTimeout uses
            // the same gate.
            Logger.debug(auctionLog.decorate("Auction request timed out"));

            if (resultFuture.setException(e)) {
                AnalyticsTracker.getInstance().trackAuctionTimeout(auditResult);
            }
        } catch (InterruptedException | ExecutionException e) {
            auctionLog.log("Auction - exception performing the request %s", e.getLocalizedMessage());

            // A 204 status counts as no fill: it reports AUCTION_NO_FILL and sets the exception
            // without checking whether the set took effect. Any other status reports a server
            // error, but only when setException returns true.
            if (errorResponse.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.automation("Auction finished with no fill for " + auditResult.placement.getAdType());
                // If this was a NO CONTENT response, treat is as a "no fill" instead of an error
                AnalyticsTracker noFillTracker = AnalyticsTracker.getInstance();
                AnalyticsEvent noFillEvent = noFillTracker.eventFactory.create(AnalyticsEventType.AUCTION_NO_FILL);
                noFillEvent.requestInfo = noFillTracker.toRequestInfo(auditResult.mediationRequest);
                noFillEvent.networkInfo = new EventPayload(auditResult.getNetworkResults());
                noFillTracker.reporter.report(noFillEvent);
                resultFuture.setException(e);
            } else if (resultFuture.setException(e)) {
                AnalyticsTracker.getInstance().trackAuctionServerError(errorResponse, auditResult);
            }
        }

        return future;
    }

    /**
     * Acts only when the timeout-wrapped future ended with a throwable. It then wraps that
     * throwable's text in a TimeoutException and reports the timeout only if this call settled
     * resultFuture. A normal completion does nothing.
     */
    private void handleTimeout(WaterfallAuditResult waterfallAuditResult, NetworkResult result, Throwable throwable) {
        if (throwable != null && resultFuture.setException(new TimeoutException("Auction timeout - " + throwable))) {
            AnalyticsTracker.getInstance().trackAuctionTimeout(waterfallAuditResult);
        }
    }

    /**
     * Must follow the assignment of requestStartTime. It wraps resultFuture with the remaining
     * budget and routes the outcome to handleTimeout on the executor.
     */
    public final void scheduleTimeout(WaterfallAuditResult waterfallAuditResult) {
        long remainingTimeMillis = getRemainingTimeMillis();
        auctionLog.log("setting timeout for %d millis", remainingTimeMillis);
        FutureBridge.withTimeout(resultFuture, executor, remainingTimeMillis, TimeUnit.MILLISECONDS)
                .addListener((result, throwable) -> handleTimeout(waterfallAuditResult, result, throwable), executor);
    }

    // Handles the auction response
    public final void processResponse(HttpResponse response, WaterfallAuditResult auditResult) {
        // Steps: the X-IA-Ad-Type header decides the response type; the body and headers build an
        // AuctionResponse; an invalid response fails resultFuture. A valid one either completes
        // with the local winner (TMN) or starts a fetch (PMN, FMP). Headers and body must be
        // non-null.
        JSONObject responseBody = response.body;
        Map<String, String> headers = response.headers;

        String demandAdType = headers.get("X-IA-Ad-Type");

        Integer demandTypeInt = null;

        // A missing, empty or non-integer header leaves demandTypeInt null, and the type stays
        // UNKNOWN.
        if (!TextUtils.isEmpty(demandAdType)) {
            try {
                demandTypeInt = Integer.parseInt(demandAdType);
            } catch (NumberFormatException ignore) { }
        }

        // For example, a header of "6" maps to FMP, "11" to PMN, "14" to TMN, and "3" or "abc" to
        // UNKNOWN.
        AuctionResponse.ResponseType responseType = AuctionResponse.ResponseType.UNKNOWN;
        if (demandTypeInt != null) {
            switch (demandTypeInt) {
                case 4:
                case 6:
                case 8:
                    // FMP response type
                    responseType = AuctionResponse.ResponseType.FMP;
                    break;

                case 11:
                    // PMN response type
                    responseType = AuctionResponse.ResponseType.PMN;
                    break;

                case 14:
                    // TMN response type
                    responseType = AuctionResponse.ResponseType.TMN;
                    break;

                default:
                    break;
            }
        }

        String completionUrl = null;

        TrackingEvents trackingEvents;

        // For FMP, only the completion URL comes from the body; impression and click come from
        // TrackingEvents.EMPTY. Every other type parses all tracking URLs from the body.
        if (responseType == AuctionResponse.ResponseType.FMP) {
            trackingEvents = TrackingEvents.EMPTY;
            // only the completion url is taken from the response body
            TrackingEvents bodyTrackingEvents = TrackingEvents.fromJson(responseBody);

            completionUrl = bodyTrackingEvents.completionUrl;

            trackingEvents = new TrackingEvents(
                    trackingEvents.impressionUrl,
                    trackingEvents.clickUrl,
                    completionUrl
            );
        } else {
            trackingEvents = TrackingEvents.fromJson(responseBody);
        }

        // The auction id comes from the X-IA-Session header and is null when that header is
        // absent.
        String auctionId = headers.get("X-IA-Session");

        double creativePrice = 0;

        JSONObject auctionJson = Utils.getJSONEntryOrEmpty(responseBody, "auction");

        // A missing "auction" object or missing pricing_value gives a price of 0.
        creativePrice = auctionJson.optDouble("pricing_value", 0);

        AuctionResponse auctionResponse;

        // A TMN response is built from the id, tracking events, price and headers only; no ad, bid
        // or fallback data is read.
        if (responseType == AuctionResponse.ResponseType.TMN) {
            auctionResponse = new AuctionResponse(auctionId, trackingEvents, creativePrice, responseType, headers);
        } else {
            // hasAdTag records only that the "ad" key exists. bidJson is null when "auction" is
            // not an object. Fallback events exist only when "mediation_fallback" is an object.
            // The markup is null when it is absent.
            boolean hasAdTag = responseBody.has("ad");

            JSONObject bidJson = responseBody.optJSONObject("auction");
            JSONObject fallbackJson = responseBody.optJSONObject("mediation_fallback");

            TrackingEvents fallbackTrackingEvents = fallbackJson != null ? TrackingEvents.fromJson(fallbackJson) : null;
            String creativeMarkup = Utils.getJSONEntryOrEmpty(responseBody, "ad").optString("markup", null);

            if (responseType == AuctionResponse.ResponseType.FMP) {
                // Marketplace response headers
                String advertiserDomain = headers.get("X-IA-Adomain");
                // The creative, campaign and network ids for the marketplace come from headers,
                // not from the body.
                String creativeId = headers.get("X-IA-Creative-ID");
                String campaignId = headers.get("X-IA-Campaign-ID");
                String pmnId = headers.get("X-IA-AdNetwork");

                auctionResponse = new AuctionResponse(auctionId, trackingEvents, advertiserDomain, creativeId, campaignId, pmnId,
                        creativePrice, hasAdTag, bidJson, responseType, fallbackTrackingEvents, creativeMarkup, headers);
            } else if (responseType == AuctionResponse.ResponseType.PMN) {
                // Programmatic response type
                JSONObject pmnJson = Utils.getJSONEntryOrEmpty(responseBody, "pmn");

                auctionResponse = new AuctionResponse(auctionId, trackingEvents, pmnJson, creativePrice,
                        hasAdTag, bidJson, responseType, fallbackTrackingEvents, creativeMarkup, headers);
            } else {
                // Unknown response type
                auctionResponse = new AuctionResponse();
            }
        }

        AuctionResponse.Validation validation = auctionResponse.validate();

        // Analytics are chosen by type; an invalid TMN response falls to default and reports
        // nothing. Every invalid response then fails resultFuture with the validation message and
        // returns.
        if (!validation.isValid()) {
            // Invalid response
            switch (auctionResponse.responseType) {
                case PMN:
                    // Programmatic response error
                    AnalyticsTracker.getInstance().trackPmnResponseFailure(auditResult, auctionResponse,
                            validation.getErrorMessage());
                    break;

                case UNKNOWN:
                    AnalyticsTracker.getInstance().trackAuctionServerError(null, auditResult);
                    break;

                case FMP:
                    // exchange response error
                    AnalyticsTracker.getInstance().trackFmpResponseFailure(auditResult, auctionResponse,
                            validation.getErrorMessage());
                    break;

                default:
                    break;
            }

            resultFuture.setException(new Exception(validation.getErrorMessage()));

            return;
        }

        TrackingEvents responseTrackingEvents = auctionResponse.trackingEvents;

        // A reference comparison: logging is skipped only when the events are that exact EMPTY
        // instance.
        if (TrackingEvents.EMPTY != responseTrackingEvents) {
            Logger.automation(String.format("[%s] Tracking URLs: impression=%s click=%s completion=%s",
                    auditResult.placement.getAdType().name(),
                    responseTrackingEvents.impressionUrl,
                    responseTrackingEvents.clickUrl,
                    responseTrackingEvents.completionUrl
            ));
        }

        AuctionResponse.ResponseType auctionResponseType = auctionResponse.responseType;
        // Attached before branching, so later analytics and the TMN completion see the response on
        // the audit result.
        auditResult.auctionResponse = auctionResponse;

        // TMN fill
        if (auctionResponseType == AuctionResponse.ResponseType.TMN) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            // The TMN fill event is reported before the local fill is checked, so it is sent for
            // both outcomes below.
            AnalyticsEvent event = tracker.eventFactory.create(AnalyticsEventType.AUCTION_TMN_FILL_RESPONSE);
            event.requestInfo = tracker.toRequestInfo(auditResult.mediationRequest);
            event.networkInfo = new EventPayload(auditResult.getNetworkResults());
            tracker.reporter.report(event);

            // A TMN answer completes the auction with the local winner only when the audit
            // result reports a local TMN fill; otherwise the auction fails. No ad data is parsed
            // from a TMN response.
            if (auditResult.hasFill()) {
                // Both winner updates are skipped when winner is null, and resultFuture is then
                // set with that null winner.
                if (auditResult.winner != null) {
                    auditResult.winner.setTrackingUrls(auctionResponse.trackingEvents);
                }

                if (auditResult.winner != null) {
                    auditResult.winner.setImpressionId(auctionResponse.impressionId);
                }

                Logger.automation("Auction finished with a TMN fill for " + auditResult.placement.getAdType());
                resultFuture.set(auditResult.winner);
            } else {
                resultFuture.setException(new Exception("Auction replied with a TMN fill but there is no local TMN fill"));
            }

            return;
        }

        // check if auction data has fallback tracking events
        if (auctionResponse.fallbackTrackingEvents != null) {
            // set the fallback as the tracking urls
            if (auditResult.winner != null) {
                // For PMN and FMP responses that carry mediation_fallback, the fallback URLs
                // replace the winner's tracking URLs before the fetch starts.
                auditResult.winner.setTrackingUrls(auctionResponse.fallbackTrackingEvents);
            }

            if (auditResult.winner != null) {
                auditResult.winner.setImpressionId(auctionResponse.impressionId);
            }
        }

        // PMN response type
        if (auctionResponseType == AuctionResponse.ResponseType.PMN) {
            try {
                JSONObject pmnDataJson = auctionResponse.pmnJson;

                // Built from the pmnId, the pmn object and the parsed price. A JSONException here
                // records a PMN response failure and fails resultFuture.
                PMNAd pmnAd = PMNAd.fromPmnDataResponse(auctionResponse.pmnId, pmnDataJson, auctionResponse.pricingValue);

                // Process with programmatic response:
                processProgrammaticResponse(pmnAd, auditResult, auctionResponse);
            } catch (JSONException e) {
                // invalid response
                AnalyticsTracker.getInstance().trackPmnResponseFailure(auditResult, auctionResponse,
                        "There was a problem parsing the json for a programmatic response");

                resultFuture.setException(new Exception("There was a problem parsing the json for a programmatic response"));
            }
        }

        // Marketplace response type
        if (auctionResponseType == AuctionResponse.ResponseType.FMP) {
            // Exchange fill
            ExchangeBid exchangeBid = new ExchangeBid(response.body, response.headers, auctionResponse.pricingValue);

            double bidPrice = exchangeBid.price;

            String fyberMarketplace = Network.FYBERMARKETPLACE.getCanonicalName();

            // A NetworkModel made for this fill alone and not taken from the waterfall. It carries
            // the auction unit id, the placement name, the bid price, empty lists and a
            // configuration parsed from an empty JSON object.
            NetworkModel networkModel = new NetworkModel(
                    fyberMarketplace,
                    -1,
                    auditResult.placement.getAdType(),
                    NetworkModel.DemandType.FYBER_MARKET_PLACE,
                    auctionUnit.id,
                    placement.getName(),
                    Collections.emptyList(),
                    Collections.emptyMap(),
                    bidPrice,
                    JsonConfigParser.parse(new JSONObject()),
                    0
            );

            NetworkAdapter adapter;
            synchronized (adapterPool) {
                adapter = adapterPool.getAdapter(networkModel.name, true);
            }

            // Without the marketplace adapter, resultFuture fails and no fetch starts.
            if (adapter != null) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                AnalyticsEvent event = tracker.eventFactory.create(AnalyticsEventType.AUCTION_FMP_RESPONSE_SUCCESS);
                tracker.withNetworkAudit(event, /* networkModel= */null, auditResult, auctionResponse);
                tracker.reporter.report(event);

                // discardCache forces a fresh fetch. Because no pmnAd is set, NetworkFetchTask
                // treats this fetch as non-programmatic and reports FMP events.
                FetchOptions.Builder optionsBuilder = FetchOptions.builder(networkModel.name, placement.getAdType());
                optionsBuilder.networkInstanceId = networkModel.getPlacementId();
                optionsBuilder.discardCache = true;
                optionsBuilder.exchangeBid = exchangeBid;
                optionsBuilder.placement = placement;
                FetchOptions options = new FetchOptions(optionsBuilder);

                Logger.debug(auctionLog.decorate("processExchangeResponse [" + placement.getAdType() + "]"));

                startNetworkRequest(adapter, networkModel, options, auditResult, auctionResponse, auctionResponse.demandSource);
            } else {
                AnalyticsTracker.getInstance().trackFmpResponseFailure(auditResult, auctionResponse,
                        "The Marketplace adapter could not be found");
                resultFuture.setException(new Exception("Exchange adapter is missing"));
            }
        }
    }

    /**
     * Builds one NetworkFetchTask and calls its run on the calling thread; the fetch logic is in
     * doRun, which the PausableRunnable base receives together with pauseSignal and the executor.
     */
    public final void startNetworkRequest(final NetworkAdapter adapter,
                                          final NetworkModel network,
                                          final FetchOptions options,
                                          final WaterfallAuditResult auditResult,
                                          final AuctionResponse auctionResponse,
                                          final String demandSource
    ) {
        Logger.debug(auctionLog.decorate("startNetworkRequest called for adapter: "
                + adapter.getCanonicalName() + "[" + options.getAdType() + "]"));

        NetworkFetchTask networkFetchTask = new NetworkFetchTask(
                this,
                pauseSignal,
                executor,
                adapter,
                options,
                network,
                auditResult,
                auctionResponse,
                demandSource
        );
        networkFetchTask.run();
    }

    /**
     * Carries everything one fetch needs, plus the owning agent, so the completion listener can
     * report analytics and settle that agent's resultFuture.
     */
    private static class NetworkFetchTask extends PausableRunnable {
        private final AuctionAgent agent;
        private final NetworkAdapter adapter;
        private final FetchOptions options;
        private final NetworkModel model;
        private final WaterfallAuditResult auditResult;
        private final AuctionResponse response;
        private final String demandSource;

        NetworkFetchTask(
                AuctionAgent agent,
                PauseSignal pauseSignal,
                Executor executor,
                NetworkAdapter adapter,
                FetchOptions options,
                NetworkModel model,
                WaterfallAuditResult auditResult,
                AuctionResponse response,
                String demandSource) {
            super(pauseSignal, executor);
            this.agent = agent;
            this.adapter = adapter;
            this.options = options;
            this.model = model;
            this.auditResult = auditResult;
            this.response = response;
            this.demandSource = demandSource;
        }

        /**
         * Starts the fetch and ties it to the auction timeout. It reports a load request event,
         * then attaches FetchResultListener, which finishes the work when the fetch future
         * completes.
         */
        @Override
        public void doRun() {
            Logger.debug(
                    agent.auctionLog.decorate(
                            "startNetworkRequest calling adapter start: " + adapter.getCanonicalName()
                                    + "[" + options.getAdType() + "] fo = " + options
                    )
            );

            SettableFuture<FetchResult> fetchFuture = adapter.fetch(options);
            // If resultFuture fails with a TimeoutException cause, the fetch future is failed too,
            // so a timed-out auction does not leave the fetch pending.
            agent.resultFuture.addListener((result, throwable) -> {
                if (throwable != null && throwable.getCause() instanceof TimeoutException) {
                    fetchFuture.setException(new TimeoutException("The auction timed out"));
                }
            }, agent.executor);

            // A request has been made to the network. Start keeping track of the latency
            long startingTime = System.currentTimeMillis();

            // Only programmatic options carry a PMNAd, because processProgrammaticResponse sets
            // one and the marketplace branch does not. That choice selects the PMN or FMP
            // analytics events.
            boolean isProgrammatic = options.getPMNAd() != null;

            AnalyticsEvent event;

            if (isProgrammatic) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                event = tracker.eventFactory.create(AnalyticsEventType.PMN_LOAD_REQUEST);
                tracker.withNetworkAudit(event, model, auditResult, response);
                tracker.reporter.report(event);
            } else {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                event = tracker.eventFactory.create(AnalyticsEventType.FMP_LOAD_REQUEST);
                tracker.withNetworkAudit(event, null, auditResult, response);
                tracker.reporter.report(event);
            }

            FetchResultListener fetchResultListener = new FetchResultListener(this, isProgrammatic, startingTime);
            fetchFuture.addListener(new SettableFuture.ListenerRunnable(fetchFuture, fetchResultListener), agent.executor);
        }

        /**
         * Turns one fetch outcome into analytics and an auction result. The isProgrammatic flag
         * picks the PMN or FMP events, and startingTime is used to compute latency.
         */
        private static class FetchResultListener implements SettableFuture.Listener<FetchResult> {

            final NetworkFetchTask task;
            final boolean isProgrammatic;
            final long startingTime;

            FetchResultListener(NetworkFetchTask task, boolean isProgrammatic, long startingTime) {
                this.task = task;
                this.isProgrammatic = isProgrammatic;
                this.startingTime = startingTime;
            }

            /**
             * Four outcomes are handled for each type: failed result, successful result, timeout
             * error (cause is a TimeoutException) and any other error. For example, a fetch that
             * started at 1000 ms and ends at 1450 ms reports a latency of 450.
             */
            @Override
            public void onComplete(FetchResult result, Throwable error) {
                if (!isProgrammatic) {
                    long latency = System.currentTimeMillis() - startingTime;
                    if (result != null) {
                        if (!result.isSuccess()) {
                            // trackFmpLoadError
                            AnalyticsTracker.getInstance().trackFmpLoadError(task.auditResult, task.response,
                                    "The fetch was unsuccessful", latency);
                        } else {
                            // trackFmpLoadSuccess
                            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                            AnalyticsEvent event = tracker.eventFactory.create(AnalyticsEventType.FMP_LOAD_SUCCESS);
                            tracker.withNetworkAudit(event, /* networkModel= */null, task.auditResult, task.response);
                            event.params.put("latency", latency);
                            tracker.reporter.report(event);
                        }
                    } else if (error != null){
                        // A timeout is recognised only through the error's cause, so a
                        // TimeoutException thrown directly as the error would be reported as a
                        // load error.
                        if (!(error.getCause() instanceof TimeoutException)) {
                            // trackFmpLoadError - unknown FetchResult with an exception
                            AnalyticsTracker.getInstance().trackFmpLoadError(task.auditResult, task.response,
                                    "The following error arose when fetching the network: " +
                                            error.getMessage(), latency);
                        } else {
                            // trackFmpLoadTimeout
                            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                            AnalyticsEvent event = tracker.eventFactory.create(AnalyticsEventType.FMP_LOAD_TIMEOUT);
                            tracker.withNetworkAudit(event, /* networkModel= */null, task.auditResult, task.response);
                            event.params.put("latency", latency);
                            tracker.reporter.report(event);
                        }
                    }
                } else {
                    long latency = System.currentTimeMillis() - startingTime;
                    if (result != null) {
                        if (!result.isSuccess()) {
                            // trackPmnLoadError
                            AnalyticsTracker.getInstance().trackPmnLoadError(task.model, task.auditResult, task.response,
                                    "The fetch was unsuccessful", latency);
                        } else {
                            // trackPmnLoadSuccess
                            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                            AnalyticsEvent event = tracker.eventFactory.create(AnalyticsEventType.PMN_LOAD_SUCCESS);
                            tracker.withNetworkAudit(event, task.model, task.auditResult, task.response);
                            event.params.put("latency", latency);
                            tracker.reporter.report(event);
                        }
                    } else if (error != null) {
                        // Same classification as the FMP branch, but the programmatic events also
                        // carry the task's network model.
                        if (!(error.getCause() instanceof TimeoutException)) {
                            // trackPmnLoadError - unknown FetchResult with an exception
                            AnalyticsTracker.getInstance().trackPmnLoadError(task.model, task.auditResult, task.response,
                                    "The following error arose when fetching the network: " +
                                            error.getMessage(), latency);
                        } else {
                            // trackPmnLoadTimeout
                            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                            AnalyticsEvent event = tracker.eventFactory.create(AnalyticsEventType.PMN_LOAD_TIMEOUT);
                            tracker.withNetworkAudit(event, task.model, task.auditResult, task.response);
                            event.params.put("latency", latency);
                            tracker.reporter.report(event);
                        }
                    }
                }

                // When there is no result, error must be non-null. A timeout cause becomes a
                // TIMEOUT failure, and any other cause becomes SKIPPED carrying the cause's
                // message.
                if (result != null) {
                    Logger.debug("AuctionAgent - Fetch " + (result.isSuccess() ? "succeeded" : "failed") + " for network: " + task.model.name);
                } else {
                    Logger.debug(
                            "AuctionAgent" +
                                    String.format(" - There was an error while fetching \"%s\" with fo=%s. Error - %s",
                                            task.model.name, task.options, error.getMessage()));
                    Throwable cause = error.getCause();
                    if (cause instanceof TimeoutException) {
                        result = new FetchResult(new FetchFailure(RequestFailure.TIMEOUT, "Request timed out"));
                    } else {
                        result = new FetchResult(RequestFailure.SKIPPED, cause.getMessage());
                    }
                }

                // Every path ends here, so resultFuture settles with a NetworkResult even for
                // failed fetches rather than with an exception.
                task.agent.setAuctionResult(
                        result,
                        task.options,
                        task.model,
                        task.adapter,
                        task.response,
                        task.demandSource);
            }
        }
    }

    /**
     * Finds the adapter named by the PMN id, which must be a ProgrammaticNetworkAdapter; a null
     * adapter also fails this check. It then looks up the matching waterfall network and starts a
     * programmatic fetch. When either lookup fails, the method records a PMN response failure and
     * fails resultFuture.
     */
    public final void processProgrammaticResponse(PMNAd pmnAd, WaterfallAuditResult wfAuditResult, AuctionResponse auctionResponse) {
        Logger.debug(auctionLog.decorate("processProgrammaticResponse called for : [" + pmnAd + "]"));

        String pnId = pmnAd.getPmnId();

        NetworkAdapter adapter;
        synchronized (adapterPool) {
            adapter = adapterPool.getAdapter(pnId, true);
        }

        if (adapter instanceof ProgrammaticNetworkAdapter) {
            String canonicalName = adapter.getCanonicalName();
            NetworkModel networkModel = null;

            // The first extra network whose name equals the adapter's canonical name is used;
            // later duplicates are ignored.
            for (NetworkModel current : waterfall.extraNetworks) {
                if (canonicalName.equals(current.name)) {
                    networkModel = current;

                    break;
                }
            }

            if (networkModel != null) {
                // trackPmnResponseSuccess with networkModel
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                AnalyticsEvent event = tracker.eventFactory.create(AnalyticsEventType.AUCTION_PMN_RESPONSE_SUCCESS);
                tracker.withNetworkAudit(event, networkModel, wfAuditResult, auctionResponse);
                tracker.reporter.report(event);

                // Setting pmnAd makes NetworkFetchTask treat this fetch as programmatic.
                // discardCache forces a fresh load.
                FetchOptions.Builder optionsBuilder = FetchOptions.builder(networkModel.name, placement.getAdType());
                optionsBuilder.networkInstanceId = networkModel.getPlacementId();
                optionsBuilder.discardCache = true;
                optionsBuilder.pmnAd = pmnAd;
                optionsBuilder.placement = placement;
                FetchOptions options = new FetchOptions(optionsBuilder);

                Logger.debug(auctionLog.decorate("processExchangeAdResponseProgrammatic success for network: " + pnId +
                        " [" + placement.getAdType() + "]"));

                // The demand source is the adapter's marketing name with " bidder" appended.
                startNetworkRequest(adapter, networkModel, options, wfAuditResult, auctionResponse, adapter.getMarketingName() + " bidder");
            } else {
                // trackPmnResponseFailure - The waterfall doesn't contain this network as a programmatic one
                AnalyticsTracker.getInstance().trackPmnResponseFailure(wfAuditResult, auctionResponse,
                        "The waterfall doesn't contain this network as a programmatic one");
                Logger.debug(auctionLog.decorate("There was an issue retrieving the proper network configuration from the waterfall"));

                resultFuture.setException(new Exception("There was an issue retrieving the proper network configuration from the waterfall"));
            }
        } else {
            // trackPmnResponseFailure - The programmatic adapter could not be found
            AnalyticsTracker.getInstance().trackPmnResponseFailure(wfAuditResult, auctionResponse,
                    "The programmatic adapter could not be found");
            // The message names the PMN id, so the missing adapter can be identified in logs.
            String errorMessage = "processExchangeAdResponseProgrammatic cannot find PMN adapter for " + pnId;

            Logger.debug(auctionLog.decorate(errorMessage));
            resultFuture.setException(new Exception(errorMessage));
        }
    }

    /**
     * Wraps any fetch outcome, successful or not, in a NetworkResult that carries the tracking
     * URLs, price, impression id and advertiser data from the auction response. It then sets
     * resultFuture and logs the result.
     */
    private void setAuctionResult(FetchResult fetchResult,
                                  FetchOptions fetchOptions,
                                  NetworkModel networkModel,
                                  NetworkAdapter adapter,
                                  AuctionResponse auctionResponse,
                                  String demandSource) {
        if (fetchResult.isSuccess()) {
            String demandType = "Fyber Marketplace";

            // The label is "PMN" for any adapter whose canonical name is not the marketplace's; it
            // is used only in the automation log.
            if (!Network.FYBERMARKETPLACE.getCanonicalName().equals(adapter.getCanonicalName())) {
                demandType = "PMN";
            }

            Logger.automation("Auction finished with a " + demandType + " fill for " + fetchOptions.getAdType());
        }

        // Set for failed fetches too; callers read success from the FetchResult inside the
        // NetworkResult.
        resultFuture.set(
                new NetworkResult.Builder(
                        fetchResult,
                        networkModel,
                        adapter
                ).setTrackingUrls(
                        auctionResponse.trackingEvents
                ).setPricingValue(
                        auctionResponse.pricingValue
                ).setDemandSource(
                        demandSource
                ).setImpressionId(
                        auctionResponse.impressionId
                ).setAdvertiserDomain(
                        auctionResponse.advertiserDomain
                ).setCreativeId(
                        auctionResponse.creativeId
                ).setCampaignId(
                        auctionResponse.campaignId
                ).build()
        );

        // Reads getFetchFailure only when the fetch failed.
        auctionLog.log("setAuctionResult finished: %s  - ct: [%s] %s",
                adapter.getCanonicalName(),
                fetchOptions.getAdType()
                , fetchResult.isSuccess()
                        ? "success"
                        : "failed: " + fetchResult.getFetchFailure().message);
    }

    /**
     * The deadline is requestStartTime plus timeoutMillis, and the result is negative once it has
     * passed. For example, with a start of 10000, a budget of 3000 and a current time of 12500, it
     * returns 500; at 14000 it returns -1000.
     */
    public final long getRemainingTimeMillis() {
        long expectedDeadline = requestStartTime + timeoutMillis;
        return expectedDeadline - System.currentTimeMillis();
    }
}
