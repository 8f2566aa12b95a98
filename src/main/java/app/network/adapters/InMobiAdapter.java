/*
 * Connects the mediation layer to the InMobi SDK. onInit reads the account id and records which ad
 * types have placements. onStart initialises the SDK and completes adapterStarted.
 * performNetworkFetch parses the instance id as a numeric placement and hands loading to the UI
 * thread. Each fetch gets a fresh AdDisplay: the SDK listener for that load completes the fetch
 * future with a cached ad wrapping that AdDisplay, and the later display, click, reward and close
 * callbacks write to it.
 */
package app.network.adapters;

import app.mediation.adtypes.AdTypeNetworkSets;

import android.text.TextUtils;
import android.widget.FrameLayout;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.BannerWrapper;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

import static com.fyber.fairbid.internal.Constants.AdType.BANNER;
import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;

/**
 * Adapter for InMobi banners, interstitials and rewarded ads. Placement ids are numbers. Banners
 * load through BannerLoader and both full-screen types through InterstitialLoader, on the UI thread.
 */
public class InMobiAdapter extends NetworkAdapter {
    /**
     * onInit fills this set with each supported type that has placements, and
     * getConfiguredAdTypeCapabilities returns the set itself.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * One interstitial per placement id, reused by later loads; touched on the UI thread only.
     */
    public final Map<Long, InMobiInterstitial> interstitials = new HashMap<>();
    /**
     * Extras handed to every banner and interstitial before it loads.
     */
    public final Map<String, String> extras = new HashMap<>();
    /**
     * onInit sets this field and onStart reads it, so onInit must run first.
     */
    public String accountId;

    @Override
    public boolean areCredentialsAvailable() {
        // Only the account id counts as credentials here; placements are checked later, in onInit.
        return !isConfigEmpty("account_id");
    }

    @Override
    public List<String> getActivities() {
        return Collections.emptyList();
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // This fixed set is everything the adapter can serve, and onInit narrows it to the
        // configured placements.
        return EnumSet.of(INTERSTITIAL, REWARDED, BANNER);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("Account ID: " + getConfiguration().getValue("account_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_inmobi;
    }

    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    @Override
    public String getMarketingVersion() {
        return InMobiSdk.getVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.INMOBI;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET");
    }

    @Override
    public boolean isAdapterStartAsync() {
        // onStart returns before the SDK init finishes, and adapterStarted is completed later from
        // the init callback.
        return true;
    }

    @Override
    public boolean isOnBoard() {
        // Reports false when the SDK's entry class is not on the classpath.
        return Utils.classExists("com.inmobi.sdk.InMobiSdk");
    }

    @Override
    public void muteAdsOnStart(boolean muteOnStart) {
        // do nothing
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        accountId = getConfiguration().getValue("account_id");
        // TextUtils.isEmpty treats both null and an empty string as a missing id.
        if (TextUtils.isEmpty(accountId)) {
            throw new NetworkAdapter.ConfigurationError("InMobi Account ID not present.");
        }

        AdTypeNetworkSets placementIds = getConfiguration().getPlacementIds();
        if (!placementIds.hasNetworksFor(INTERSTITIAL, REWARDED, BANNER)) {
            throw new NetworkAdapter.ConfigurationError("No placements for InMobi");
        }
        // Only types with their own placements are recorded. For example, a config with only
        // banner placements makes the adapter report just BANNER.
        for (Constants.AdType adType : getAllAdTypeCapabilities()) {
            if (placementIds.hasNetworksFor(adType)) {
                configuredAdTypes.add(adType);
            }
        }
    }

    @Override
    public void onStart() {
        // A null error is taken as success: adapterStarted completes with true then, and with
        // false on any error.
        InMobiSdk.init(getContextReference().getApp(), accountId, null, error -> {
            if (error != null) {
                Logger.debug("InMobiAdapter - init failed: ", error.getMessage());
            }
            adapterStarted.set(error == null);
        });
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        // One future is created per fetch, and every branch below either completes it or hands it
        // to a listener that will.
        SettableFuture<DisplayableFetchResult> fetchResult = SettableFuture.create();
        Constants.AdType adType = fetchOptions.getAdType();
        String instance = fetchOptions.getNetworkInstanceId();
        long placementId;
        try {
            // Placement ids must be numeric. "12345" parses, while "abc" or an empty id fails the
            // fetch at once with a configuration error, and nothing is loaded.
            placementId = Long.parseLong(instance);
        } catch (NumberFormatException e) {
            fetchResult.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No valid placement found.")));
            return fetchResult;
        }
        switch (adType) {
            case BANNER: {
                // The loader and the listener complete the same future.
                BannerHolder holder = new BannerHolder(this, placementId, fetchResult, AdDisplay.newBuilder().build());
                // Loading runs on the UI thread executor, and this method returns the future
                // before the load starts.
                uiThreadExecutorService.submit(new BannerLoader(holder, fetchResult));
                break;
            }
            case INTERSTITIAL:
            // Rewarded fetches share the interstitial path and listener, and rewards arrive
            // through onRewardsUnlocked.
            case REWARDED: {
                InterstitialEventListener listener = new InterstitialEventListener(fetchResult, AdDisplay.newBuilder().build());
                uiThreadExecutorService.submit(new InterstitialLoader(this, placementId, listener));
                break;
            }
            default:
                // This branch is reached only for ad types outside the three handled cases.
                fetchResult.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - " + adType)));
        }
        return fetchResult;
    }

    /**
     * SneakyThrows lets the checked JSONException from put escape without a throws clause.
     */
    @SneakyThrows
    @Override
    public void setGdprConsent(int gdprConsent) {
        // Only 0 (no consent) and 1 (consent) are forwarded.
        if (gdprConsent == 0 || gdprConsent == 1) {
            // For example, 1 sends true and 0 sends false, while any other value, such as -1,
            // makes no SDK call at all.
            InMobiSdk.updateGDPRConsent(new JSONObject().put("gdpr_consent_available", gdprConsent == 1));
        }
    }

    /**
     * What BannerLoader needs for one banner load, and what it stores there.
     */
    public static final class BannerHolder {
        public final InMobiAdapter adapter;
        public final long placementId;
        public final SettableFuture<DisplayableFetchResult> future;
        /**
         * The display the banner's show-time events go to.
         */
        public final AdDisplay adDisplay;
        /**
         * The constructor does not set these two fields, so both start null.
         */
        public InMobiBanner banner;
        public FrameLayout layout;

        public BannerHolder(InMobiAdapter adapter, long placementId, SettableFuture<DisplayableFetchResult> future, AdDisplay adDisplay) {
            this.adapter = adapter;
            this.placementId = placementId;
            this.future = future;
            this.adDisplay = adDisplay;
        }
    }

    /**
     * A loaded banner: its show hands the layout holding the banner to the banner container.
     */
    public static final class BannerCachedAd implements CachedAd {
        public final FrameLayout layout;
        public final AdDisplay adDisplay;

        public BannerCachedAd(FrameLayout layout, AdDisplay adDisplay) {
            this.layout = layout;
            this.adDisplay = adDisplay;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            // Each show posts a new wrapper whose getView returns the same layout, and success is
            // sent later by the banner listener's onAdDisplayed.
            adDisplay.displayEventStream.sendEvent(new DisplayResult((BannerWrapper) () -> layout));
            return adDisplay;
        }

        @Override
        public boolean isAvailable() {
            // This is always true, so a banner is never reported NOT_READY, even after it has been
            // shown.
            return true;
        }
    }

    /**
     * Turns the SDK's banner callbacks for one load into a fetch result, and later into display,
     * click and close events on one AdDisplay; as an inner class it keeps a reference to its
     * adapter.
     */
    public final class BannerEventListener extends BannerAdEventListener {
        public final SettableFuture<DisplayableFetchResult> future;
        public final FrameLayout layout;
        public final AdDisplay adDisplay;

        public BannerEventListener(SettableFuture<DisplayableFetchResult> future, FrameLayout layout, AdDisplay adDisplay) {
            this.future = future;
            this.layout = layout;
            this.adDisplay = adDisplay;
        }

        @Override
        public void onAdLoadSucceeded(InMobiBanner ad) {
            Logger.debug("InMobi: banner loaded");
            // The cached ad holds the layout rather than the banner, so the container receives the
            // banner inside its frame.
            future.set(new DisplayableFetchResult(new BannerCachedAd(layout, adDisplay)));
        }

        @Override
        public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {
            Logger.debug("InMobi: banner load failed - " + status.getMessage());
            // A load failure goes to the display stream as well as failing the fetch, unlike the
            // interstitial listener, which only fails the fetch.
            adDisplay.displayEventStream.sendEvent(new DisplayResult(
                    new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, status.getMessage(), RequestFailure.NO_FILL)));
            // Every banner load failure is reported as NO_FILL, whatever the SDK status says.
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, status.getMessage())));
        }

        @Override
        public void onAdDisplayed(InMobiBanner ad) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void onAdClicked(InMobiBanner ad, Map<Object, Object> params) {
            adDisplay.clickEventStream.sendEvent(true);
        }

        @Override
        public void onAdDismissed(InMobiBanner ad) {
            // Banners have no reward, so a dismiss only completes closeListener.
            adDisplay.closeListener.set(true);
        }
    }

    /**
     * A loaded interstitial or rewarded ad.
     */
    public static final class InterstitialCachedAd implements CachedAd {
        public final InMobiInterstitial interstitial;
        public final AdDisplay adDisplay;

        public InterstitialCachedAd(InMobiInterstitial interstitial, AdDisplay adDisplay) {
            this.interstitial = interstitial;
            this.adDisplay = adDisplay;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            // Readiness is checked at show time. When the ad is not ready, the caller gets
            // NOT_READY on the returned display and the SDK is not called.
            if (interstitial.isReady()) {
                interstitial.show();
            } else {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
            return adDisplay;
        }

        @Override
        public boolean isAvailable() {
            return interstitial.isReady();
        }
    }

    /**
     * Turns the SDK's full-screen callbacks for one load into a fetch result, and then into
     * display, click, reward and close events on that load's AdDisplay.
     */
    public final class InterstitialEventListener extends InterstitialAdEventListener {
        public final SettableFuture<DisplayableFetchResult> future;
        public final AdDisplay adDisplay;

        public InterstitialEventListener(SettableFuture<DisplayableFetchResult> future, AdDisplay adDisplay) {
            this.future = future;
            this.adDisplay = adDisplay;
        }

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad) {
            Logger.debug("InMobi: ad loaded");
            // The cached ad wraps the instance that the SDK passes back, so show acts on the ad
            // that loaded.
            future.set(new DisplayableFetchResult(new InterstitialCachedAd(ad, adDisplay)));
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
            Logger.debug("InMobi: ad load failed - " + status.getMessage());
            // Failures become NO_FILL carrying the SDK's message, and nothing is sent to the
            // display stream.
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, status.getMessage())));
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial ad) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial ad) {
            // A show failure after a successful load becomes an INTERNAL_ERROR display result,
            // with UNKNOWN as its request failure.
            adDisplay.displayEventStream.sendEvent(new DisplayResult(
                    new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Display failed", RequestFailure.UNKNOWN)));
        }

        @Override
        public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> params) {
            adDisplay.clickEventStream.sendEvent(true);
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> rewards) {
            // If this runs before the dismiss, the true value holds, because onAdDismissed fills
            // in false only when nothing has been set.
            adDisplay.rewardListener.set(true);
        }

        @Override
        public void onAdDismissed(InMobiInterstitial ad) {
            // For example, a rewarded ad closed early, or an ad with no reward callback, completes
            // the reward with false, and the close signal always follows the reward.
            if (!adDisplay.rewardListener.isDone()) {
                adDisplay.rewardListener.set(false);
            }
            adDisplay.closeListener.set(true);
        }
    }
}
