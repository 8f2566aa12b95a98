/*
 * Mediation adapter that connects the Audience Network SDK to FairBid's programmatic adapter
 * framework. onInit records which of interstitial, rewarded and banner have configured placements,
 * onStart initializes the SDK, and isOnBoard uses getAdapterDisabledReason to decide whether the
 * adapter may run. performNetworkFetch builds the SDK ad object for the requested type and returns
 * a future that the per-type listener classes complete later. Interstitial and rewarded loads run
 * on the UI thread executor and load a PMN bid's markup when the fetch options carry one.
 * getProgrammaticSessionInfo supplies the bidder token and a placement-id prefix for programmatic
 * auctions.
 */
package facebook.cache;

import mediation.events.IntegrationError;
import app.mediation.adtypes.AdTypeNetworkSets;
import app.cache.banner.BannerAdListener;
import app.cache.banner.FacebookCachedBannerAd;
import app.cache.interstitial.FacebookCachedInterstitialAd;
import app.cache.interstitial.FacebookInterstitialAdListener;
import app.cache.rewarded.FacebookCachedRewardedAd;
import app.cache.rewarded.FacebookRewardedVideoAdListener;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.BidderTokenProvider;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.RewardedVideoAd;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.http.FairBidHttpUtils;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class FacebookNetworkAdapter extends ProgrammaticNetworkAdapter {

    /**
     * Version name of the linked SDK, looked up by class and field name with "0" as the fallback,
     * and reported by getMarketingVersion.
     */
    public static final String SDK_VERSION = Utils.getValueWithoutInlining(
            "com.facebook.ads.BuildConfig", "VERSION_NAME", "0");

    /**
     * Written by isOnBoard and getAdapterDisabledReason; null means no integration problem has
     * been found.
     */
    public IntegrationError disabledReason;
    /**
     * Starts empty and is filled only by onInit, once per ad type that has placements.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes;
    /**
     * Tri-state cache of whether the SDK's rewarded class is on the class path; null means it has
     * not been checked yet.
     */
    public Boolean rewardedAvailable = null;

    public FacebookNetworkAdapter() {
        configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    }

    @Override
    public boolean isOnBoard() {
        // Stores the reason as well as testing it, so callers can read disabledReason after a
        // false result.
        disabledReason = getAdapterDisabledReason();
        return disabledReason == null;
    }


    @Override
    public boolean areCredentialsAvailable() {
         return true;
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_facebook;
    }

    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    @Override
    public void muteAdsOnStart(boolean muteOnStart) {
        // do nothing
    }

    @Override
    public void setTestMode(boolean enable) {
        if (enable) {
            // The device hash is read from the SDK's own "FBAdPrefs" preferences, so it is null if
            // that key has never been written there.
            AdSettings.addTestDevice(getContextReference().getApp().getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE)
                    .getString("deviceIdHash", null));
        } else {
            AdSettings.clearTestDevices();
        }
    }

    @Override
    public boolean hasTestMode() {
        return true;
    }

    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        AdTypeNetworkSets placementIds = getConfiguration().getPlacementIds();

        // Fails configuration only when none of the three ad types has a placement; having any one
        // of them is enough to continue.
        if (!placementIds.hasNetworksFor(AdType.REWARDED, AdType.INTERSTITIAL, AdType.BANNER)) {
            throw new NetworkAdapter.ConfigurationError("No placements for Facebook");
        }

        if (placementIds.hasNetworksFor(AdType.INTERSTITIAL)) {
            configuredAdTypes.add(AdType.INTERSTITIAL);
        }

        if (placementIds.hasNetworksFor(AdType.REWARDED)) {
            configuredAdTypes.add(AdType.REWARDED);
        }

        if (placementIds.hasNetworksFor(AdType.BANNER)) {
            configuredAdTypes.add(AdType.BANNER);
        }
    }

    @Override
    public void setGdprConsent(int gdprConsent) {

    }

    @Override
    public void onStart() {
        // Uses the application context, so initialization does not depend on any particular
        // activity.
        AudienceNetworkAds.initialize(this.getContextReference().getApp());
    }

    @Override
    public IntegrationError getAdapterDisabledReason() {
        if (!Utils.classExists("com.facebook.ads.InterstitialAd")) {
            Logger.error(getCanonicalName() + " not 'on board': class com.facebook.ads.InterstitialAd not found in the class path. Make sure you've declared the facebook dependency.");
            disabledReason = IntegrationError.SDK_NOT_INTEGRATED;
        }
        // The adapter is also considered off when the app's network security config forbids
        // cleartext traffic to the loopback address 127.0.0.1.
        if (!FairBidHttpUtils.isCleartextPermitted("127.0.0.1")) {
            Logger.error(getCanonicalName()+" not 'on board'.\n" +
                    "Facebook performs very poorly when 'clearTextTrafficPermitted' is not enabled.\n" +
                    "Deeming Facebook not 'on board' to prevent overall poor performance in this integration.\n" +
                    "Read our documentation for more information: \n" +
                    "https://mediation-docs.example/docs/facebook-audience-network"
            );
            // Checked second, so when both checks fail this reason replaces SDK_NOT_INTEGRATED.
            disabledReason = IntegrationError.CLEAR_TEXT_PERMITTED_IS_FALSE;
        }
        return disabledReason;
    }

    @Override
    public EnumSet<AdType> getAllAdTypeCapabilities() {
        // The class lookup runs only on the first call and the Boolean is reused afterwards.
        if (rewardedAvailable == null)
            rewardedAvailable = Utils.classExists("com.facebook.ads.RewardedVideoAd");

        if (rewardedAvailable)
            return EnumSet.of(AdType.INTERSTITIAL, AdType.BANNER, AdType.REWARDED);
        else
            return EnumSet.of(AdType.INTERSTITIAL, AdType.BANNER);
    }

    @Override
    public EnumSet<AdType> getAllProgrammaticAdTypeCapabilities() {
        // Unlike getAllAdTypeCapabilities, this does not depend on whether the rewarded class is
        // present.
        return EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER);
    }

    @Override
    public EnumSet<AdType> getConfiguredAdTypeCapabilities() {
        // Returns the field itself rather than a copy, so callers see the set that onInit filled.
        return configuredAdTypes;
    }

    @Override
    public List<String> getCredentialsInfo() {
        return Collections.emptyList();
    }

    @Override
    public Network getNetwork() {
        return Network.FACEBOOK;
    }

    @Override
    public String getMarketingVersion() {
        return SDK_VERSION;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        );
    }

    @Override
    public List<String> getActivities() {
        // Exactly one activity is declared: AudienceNetworkActivity when that class exists,
        // otherwise the InterstitialAdActivity name.
        return Collections.singletonList(
                Utils.classExists("com.facebook.ads.AudienceNetworkActivity")
                        ? "com.facebook.ads.AudienceNetworkActivity"
                        : "com.facebook.ads.InterstitialAdActivity"
        );
    }

    @Override
    public Pair<String, Boolean> getTestModeState() {
        // Before initialization, the context and the SDK are not touched, and the result is (null,
        // false).
        if (isInitialized()) {
            Context context = getContextReference().getApp();
            String deviceHash = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE).getString("deviceIdHash", null);
            boolean testMode = AdSettings.isTestMode(context);

            return new Pair<>(deviceHash, testMode);
        } else {
            return new Pair<>(null, false);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        // The future is returned at once; on success paths the listener passed to the SDK sets it
        // when loading ends.
        final SettableFuture<DisplayableFetchResult> fetchResult = SettableFuture.create();
        final AdType adType = fetchOptions.getAdType();
        String instance = fetchOptions.getNetworkInstanceId();
        DisplayableFetchResult result;
        // A null or empty placement id fails right away with CONFIGURATION_ERROR and never reaches
        // the SDK.
        if (TextUtils.isEmpty(instance)) {
            result = new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found."));
        } else {
            Context context = getContextReference().getApp();
            if (context != null) {
                switch (adType) {
                    case BANNER: {
                        // Unlike the other two types, the banner load starts on the calling thread
                        // and not through uiThreadExecutorService.
                        FacebookCachedBannerAd bannerAd = createBannerAd(context, instance);
                        // banners are loaded right away and never with a PMN bid
                        Logger.debug("FacebookCachedBannerAd - load() called");
                        BannerAdListener listener = new BannerAdListener(bannerAd, fetchResult);
                        AdView.AdViewLoadConfigBuilder builder = bannerAd.bannerAd.buildLoadAdConfig().withAdListener(listener);
                        bannerAd.bannerAd.loadAd(builder.build());
                        break;
                    }
                    case INTERSTITIAL: {
                        final FacebookCachedInterstitialAd ad = new FacebookCachedInterstitialAd(new InterstitialAd(context, instance), null, 2);
                        uiThreadExecutorService.submit(() -> loadInterstitial(fetchOptions, ad, fetchResult));
                        break;
                    }
                    case REWARDED: {
                        final FacebookCachedRewardedAd ad = new FacebookCachedRewardedAd(new RewardedVideoAd(context, instance));
                        uiThreadExecutorService.submit(() -> loadRewarded(fetchOptions, ad, fetchResult));
                        break;
                    }
                    default:
                        // Any type other than banner, interstitial or rewarded completes the
                        // future at once with an UNKNOWN failure.
                        fetchResult.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - " + adType)));
                }
                // Returns before the shared set at the end, because result is assigned only on the
                // two failure paths.
                return fetchResult;
            } else {
                result = new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Activity"));
            }
        }
        fetchResult.set(result);
        return fetchResult;
    }

    /**
     * Runs on the UI thread executor; both branches attach a FacebookInterstitialAdListener that
     * completes fetchResult.
     */
    private void loadInterstitial(FetchOptions fetchOptions,
                                  FacebookCachedInterstitialAd ad,
                                  SettableFuture<DisplayableFetchResult> fetchResult) {
        if (fetchOptions.getPMNAd() != null) {
            PMNAd pmnAd = fetchOptions.getPMNAd();
            Logger.debug("FacebookCachedInterstitialAd - loadPmn() called. PMN = " + pmnAd);
            FacebookInterstitialAdListener listener = new FacebookInterstitialAdListener(ad, fetchResult);
            InterstitialAd.InterstitialAdLoadConfigBuilder builder = ad.interstitialAd.buildLoadAdConfig().withAdListener(listener);
            // For a PMN bid, the bid markup is loaded with every cache flag set; the plain branch
            // below leaves the SDK's defaults in place.
            builder.withCacheFlags(CacheFlag.ALL).withBid(pmnAd.getMarkup());
            ad.interstitialAd.loadAd(builder.build());
        } else {
            Logger.debug("FacebookCachedInterstitialAd - load() called");
            FacebookInterstitialAdListener listener = new FacebookInterstitialAdListener(ad, fetchResult);
            InterstitialAd.InterstitialAdLoadConfigBuilder builder = ad.interstitialAd.buildLoadAdConfig().withAdListener(listener);
            ad.interstitialAd.loadAd(builder.build());
        }
    }

    /**
     * Mirrors loadInterstitial and also runs on the UI thread executor; the listener completes
     * fetchResult.
     */
    private void loadRewarded(FetchOptions fetchOptions, FacebookCachedRewardedAd ad, SettableFuture<DisplayableFetchResult> fetchResult) {
        if (fetchOptions.getPMNAd() != null) {
            PMNAd pmnAd = fetchOptions.getPMNAd();
            Logger.debug("FacebookCachedRewardedVideoAd - loadPmn() called. PMN = " + pmnAd);
            FacebookRewardedVideoAdListener listener = new FacebookRewardedVideoAdListener(ad, fetchResult);
            RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder = ad.rewardedVideoAd.buildLoadAdConfig().withAdListener(listener);
            // For a PMN bid, failing to cache the creative fails the load, and the bid markup is
            // what gets loaded.
            builder.withFailOnCacheFailureEnabled(true).withBid(pmnAd.getMarkup());
            ad.rewardedVideoAd.loadAd(builder.build());
        } else {
            Logger.debug("FacebookCachedRewardedVideoAd - load() called");
            FacebookRewardedVideoAdListener listener = new FacebookRewardedVideoAdListener(ad, fetchResult);
            RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder = ad.rewardedVideoAd.buildLoadAdConfig().withAdListener(listener);
            ad.rewardedVideoAd.loadAd(builder.build());
        }
    }

    private FacebookCachedBannerAd createBannerAd(Context context, String instance) {
        AdView adView = new AdView(
            context,
            instance,
            Utils.isTablet(context) ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50
        );
        return new FacebookCachedBannerAd(adView, null, 2);
    }

    // Maps Audience Network error codes to request failures
    public static RequestFailure toRequestFailure(AdError error) {
        // Only the five listed codes have their own failure; for example 1001 and 1002 both give
        // NO_FILL, and 1003 falls through to UNKNOWN.
        switch (error.getErrorCode()) {
            case 1000: return RequestFailure.NETWORK_ERROR;
            case 2000: return RequestFailure.REMOTE_ERROR;
            case 2001: return RequestFailure.INTERNAL;
            case 1001:
            case 1002: return RequestFailure.NO_FILL;
            default: return RequestFailure.UNKNOWN;
        }
    }

    @Override
    public ProgrammaticSessionInfo getProgrammaticSessionInfo(NetworkModel networkModel) {
        String placementId = networkModel.getPlacementId();
        // A null or empty placement id gives no session info at all, and no bidder token is
        // requested.
        if (!TextUtils.isEmpty(placementId)) {
            String bidderToken = BidderTokenProvider.getBidderToken(getContextReference().getApp());

            // the part of the placement id before the first '_', or empty
            return new ProgrammaticSessionInfo(
                    !TextUtils.isEmpty(placementId) && placementId.indexOf('_') > 0
                            ? placementId.split("_")[0]
                            : "",
                    bidderToken
            );
        } else {
            return null;
        }
    }
}
