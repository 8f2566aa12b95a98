/*
 * Turns mediation, auction and waterfall outcomes into analytics events and hands them to the
 * reporter. Each track method asks the event factory for an event of one AnalyticsEventType and
 * fills its request info, network info, headers and params through the with and to helpers, which
 * modify and return the same event. It then calls reporter.report. The SDK start event differs: it
 * is enriched with device parameters and framework info on a background thread before being
 * reported. A single shared tracker is kept in a static field, which getInstance returns once it
 * has been assigned.
 */
package app.analytics.events;

import app.analytics.events.model.AnalyticsEventFactory;
import app.analytics.events.model.EventPayload;
import app.analytics.events.model.FrameworkInfo;
import app.analytics.events.model.NetworkModelInfo;
import app.analytics.events.model.WaterfallHeaders;
import app.analytics.events.reporter.AnalyticsReporter;
import app.auction.AuctionResponse;
import app.auction.ErrorResponse;
import app.mediation.config.NetworkEntry;
import app.mediation.fallback.FallbackProvider;
import app.mediation.fallback.FallbackProviderHolder;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class AnalyticsTracker {

    /**
     * Shared tracker returned by getInstance; it must be assigned before any getInstance call, or
     * that call throws.
     */
    public static AnalyticsTracker instance;

    public final AnalyticsEvent.Factory eventFactory;
    public final Utils.TimeSource timeSource;
    public final AnalyticsReporter reporter;
    public final DeviceParamsProvider paramsProvider;

    public AnalyticsTracker(AnalyticsEvent.Factory eventFactory, Utils.TimeSource timeSource,
                            AnalyticsReporter reporter, DeviceParamsProvider paramsProvider) {
        this.eventFactory = eventFactory;
        this.timeSource = timeSource;
        this.reporter = reporter;
        this.paramsProvider = paramsProvider;
    }

    /**
     * Merges the provider's device parameters into the event, adds framework info for any
     * framework other than null or "native", then reports. An unrecognised framework name throws
     * IllegalArgumentException before report is reached, so that event is dropped. A missing
     * plugin version is sent as "unknown", while the framework version is passed on as is, even
     * when null.
     */
    private void applyFrameworkInfo(AnalyticsEvent event) {
        event.params.putAll(paramsProvider.getParams());
        String framework = Framework.framework;
        if (!(framework == null || "native".equals(framework))) {
            FrameworkInfo.FrameworkType frameworkType = FrameworkInfo.FrameworkType.byName.get(framework);
            if (frameworkType == null) {
                throw new IllegalArgumentException(framework);
            }
            String frameworkVersion = Framework.frameworkVersion;
            String pluginVer = Framework.pluginVersion;
            if (pluginVer == null) {
                pluginVer = "unknown";
            }
            event.frameworkInfo = new FrameworkInfo(frameworkType, frameworkVersion, pluginVer);
        }
        reporter.report(event);
    }

    /**
     * Synchronized on the class, so reads of instance are serialised; it never returns null and
     * throws instead.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance != null) {
            return instance;
        }
        throw new NullPointerException("Analytics module was not initialized");
    }

    /**
     * Sets only network info, from the entry's network model, and returns the same event so calls
     * can be chained.
     */
    public final AnalyticsEvent withFetchInfo(AnalyticsEvent event, NetworkEntry networkEntry) {
        event.networkInfo = toNetworkModelInfo(networkEntry.networkModel);
        return event;
    }

    /**
     * With a null response an empty map is used, so every field of WaterfallHeaders is null;
     * otherwise each field is looked up by its exact header name.
     */
    public final AnalyticsEvent withHttpResponse(AnalyticsEvent event, AuctionResponse auctionResponse) {
        Map<String, String> map;
        if (auctionResponse != null) {
            map = auctionResponse.responseHeaders;
        } else {
            map = Collections.emptyMap();
        }

        event.headers = new WaterfallHeaders(
                map.get("X-IA-AdNetwork"),
                map.get("X-IA-Adomain"),
                map.get("X-IA-Campaign-ID"),
                map.get("X-IA-Creative-ID"),
                map.get("X-IA-Session"));
        return event;
    }

    /**
     * Fills request info, then network info, then headers. A null network model means no single
     * network is named, so the payload lists all network results of the audit instead; both FMP
     * failure trackers and trackPmnResponseFailure pass null.
     */
    public final AnalyticsEvent withNetworkAudit(AnalyticsEvent event, NetworkModel networkModel, WaterfallAuditResult waterfallAuditResult, AuctionResponse auctionResponse) {
        event.requestInfo = toRequestInfo(waterfallAuditResult.mediationRequest);
        event.networkInfo = networkModel != null ? toNetworkModelInfo(networkModel) : new EventPayload(waterfallAuditResult.getNetworkResults());
        withHttpResponse(event, auctionResponse);
        return event;
    }

    /**
     * Network info names only the winning network when the audit has a fill; without a fill it
     * carries every network result, so the event shows the whole waterfall.
     */
    public final AnalyticsEvent withAuditResult(AnalyticsEvent event, WaterfallAuditResult waterfallAuditResult) {
        event.requestInfo = toRequestInfo(waterfallAuditResult.mediationRequest);

        if (waterfallAuditResult.hasFill()) {
            event.networkInfo = toNetworkModelInfo(waterfallAuditResult.winner.getNetworkModel());
        } else {
            event.networkInfo = new EventPayload(waterfallAuditResult.getNetworkResults());
        }

        return event;
    }

    public final AnalyticsEvent withAgeAndLatency(AnalyticsEvent event, WaterfallAuditResult waterfallAuditResult, long latency, long age) {
        withAuditResult(event, waterfallAuditResult);
        // Written after withAuditResult, which sets only request and network info, so these two
        // keys are not overwritten by it.
        event.params.put("age", age);
        event.params.put("latency", latency);
        return event;
    }

    /**
     * Sentinels become null so they are reported as absent: -1 in networkId and 0 in position.
     * Example: networkId = -1 and position = 250 give a null network id and position 250.
     */
    public final NetworkModelInfo toNetworkModelInfo(NetworkModel networkModel) {
        Integer networkId = networkModel.networkId;
        Integer position = networkModel.position;

        if (networkId.intValue() == -1) {
            networkId = null;
        }
        if (position.intValue() == 0) {
            position = null;
        }
        return new NetworkModelInfo(networkModel.demandType, networkModel.name, networkModel.getPlacementId(), position, networkId);
    }

    /**
     * Only interstitial, rewarded and banner get a name; other types are skipped. The list can
     * therefore be shorter than the set, or empty. EnumSet iterates in ordinal order, so {BAN, INT}
     * types come out as ["INT", "BAN"].
     */
    public final List<String> toAdTypeNames(EnumSet<Constants.AdType> adTypes) {
        ArrayList<String> names = new ArrayList<>();
        for (Constants.AdType adType : adTypes) {
            String name;
            if (adType == Constants.AdType.INTERSTITIAL) {
                name = "INT";
            }
            else if (adType == Constants.AdType.REWARDED) {
                name = "RW";
            }
            else {
                if (adType != Constants.AdType.BANNER) {
                    continue;
                }
                name = "BAN";
            }
            names.add(name);
        }
        return names;
    }

    /**
     * Creates the event on the caller's thread, but enrichment and reporting run on a new thread
     * started per call, so the caller does not wait for getParams, which can block up to five
     * seconds for advertising data. An exception there ends only that thread, and the event is not
     * reported.
     */
    public void trackSdkStart() {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.SDK_START);
        new Thread(() -> applyFrameworkInfo(event)).start();
    }

    /**
     * A holder that rejects the provider only leads to an error log; the exception does not reach
     * the caller.
     */
    public void setFallbackProvider(FallbackProvider fallbackProvider) {
        try {
            reporter.fallbackProviderHolder.set(fallbackProvider);
        } catch (FallbackProviderHolder.FallbackProviderException e) {
            Logger.error("The analytics events fallback provider cannot be set - default values will be used");
        }
    }


    public void trackAuctionServerError(ErrorResponse errorResponse, WaterfallAuditResult waterfallAuditResult) {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.AUCTION_SERVER_ERROR);
        event.requestInfo = toRequestInfo(waterfallAuditResult.mediationRequest);

        // A null error response is reported as status_code -1; a response carrying 503 is reported
        // as 503.
        int statusCode = errorResponse != null ? errorResponse.statusCode : -1;

        event.params.put("status_code", statusCode);
        event.networkInfo = new EventPayload(waterfallAuditResult.getNetworkResults());
        reporter.report(event);
    }

    public void trackShowAttempt(Constants.AdType adType, int placementId, WaterfallAuditResult waterfallAuditResult) {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.SHOW_ATTEMPT);
        // Without an audit result, request info is built from the given ad type and placement id
        // alone, with null request and session ids.
        if (waterfallAuditResult != null) {
            event.requestInfo = toRequestInfo(waterfallAuditResult.mediationRequest);
        } else {
            event.requestInfo = new AnalyticsEventFactory(null, null, AnalyticsEventFactory.AdTypeMapper.fromAdType(adType), placementId);
        }
        reporter.report(event);
    }

    public void trackPmnLoadError(NetworkModel networkModel, WaterfallAuditResult waterfallAuditResult, AuctionResponse auctionResponse, String errorMessage, long latency) {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.PMN_LOAD_ERROR);
        withNetworkAudit(event, networkModel, waterfallAuditResult, auctionResponse);

        event.params.put("latency", latency);
        event.params.put("error_message", errorMessage);

        reporter.report(event);
    }

    public void trackBannerRefreshNoFill(MediationRequest mediationRequest) {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.BANNER_REFRESH_NO_FILL);
        event.requestInfo = toRequestInfo(mediationRequest);
        // The refresh interval is read from the same request that supplies request info, so that
        // request must not be null.
        event.params.put("refresh_interval", mediationRequest.getBannerRefreshInterval());
        reporter.report(event);
    }

    public void trackTpnFetchNoFill(MediationRequest mediationRequest, NetworkEntry networkEntry, long latency) {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.TPN_FETCH_NOFILL);
        // Network info comes from the entry and request info from the request; the two calls set
        // different fields, so their order does not matter.
        withFetchInfo(event, networkEntry);
        event.requestInfo = toRequestInfo(mediationRequest);
        event.params.put("latency", latency);
        reporter.report(event);
    }

    public void trackAuctionTimeout(WaterfallAuditResult waterfallAuditResult) {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.AUCTION_TIMEOUT);
        event.requestInfo = toRequestInfo(waterfallAuditResult.mediationRequest);
        event.networkInfo = new EventPayload(waterfallAuditResult.getNetworkResults());
        // The timeout comes from the placement's default ad unit and is put into params as
        // returned.
        Integer auctionTimeout = waterfallAuditResult.placement.getDefaultAdUnit().getAuctionTimeout();
        event.params.put("auction_timeout", auctionTimeout);
        reporter.report(event);
    }

    public void trackFmpResponseFailure(WaterfallAuditResult waterfallAuditResult, AuctionResponse auctionResponse, String message) {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.AUCTION_FMP_RESPONSE_FAILURE);
        // No network model is passed, so network info lists every network result of the audit.
        withNetworkAudit(event, null, waterfallAuditResult, auctionResponse);

        event.params.put("error_message", message);

        reporter.report(event);
    }

    /**
     * Same shape as trackFmpResponseFailure, plus the latency of the failed load.
     */
    public void trackFmpLoadError(WaterfallAuditResult waterfallAuditResult, AuctionResponse auctionResponse, String errorMessage, long latency) {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.FMP_LOAD_ERROR);
        withNetworkAudit(event, null, waterfallAuditResult, auctionResponse);
        event.params.put("latency", latency);
        event.params.put("error_message", errorMessage);
        reporter.report(event);
    }

    /**
     * Copies request id, mediation session id, mapped ad type and placement id from the request
     * into the request-info object that the track methods attach.
     */
    public final AnalyticsEventFactory toRequestInfo(MediationRequest mediationRequest) {
        return new AnalyticsEventFactory(
                mediationRequest.getRequestId(),
                mediationRequest.getMediationSessionId(),
                AnalyticsEventFactory.AdTypeMapper.fromAdType(mediationRequest.getAdType()),
                mediationRequest.getPlacementId());
    }

    public void trackPmnResponseFailure(WaterfallAuditResult waterfallAuditResult, AuctionResponse auctionResponse, String message) {
        AnalyticsEvent event = eventFactory.create(AnalyticsEventType.AUCTION_PMN_RESPONSE_FAILURE);
        // Unlike trackPmnLoadError, no network model is given here, so the event carries all
        // network results of the audit.
        withNetworkAudit(event, null, waterfallAuditResult, auctionResponse);
        event.params.put("error_message", message);
        reporter.report(event);
    }
}
