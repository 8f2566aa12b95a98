/*
 * Connects the mediation framework to the Vungle SDK: it reports fixed capabilities, checks the
 * SDK version and app ID, starts the SDK, and turns fetch requests into asynchronous loads. onInit
 * must run before onStart, since onStart passes the appId field that only onInit assigns. A fetch
 * returns a SettableFuture at once. For interstitial and rewarded ads the load is handed to
 * uiThreadExecutorService and the matching load callback completes the future. Banners load
 * through BannerLoadTask on a background executor, and BannerLoadCallback completes the future.
 */
package vungle.adapter;

import app.vungle.interstitial.CachedInterstitialAd;
import app.vungle.interstitial.InterstitialLoadCallback;
import app.vungle.rewarded.CachedRewardedVideoAd;
import app.vungle.rewarded.RewardedLoadCallback;
import vungle.adapter.banner.BannerLoadCallback;
import vungle.adapter.banner.BannerLoadTask;
import vungle.adapter.banner.VungleCachedBannerAd;

import common.concurrency.BackgroundExecutors;

import android.content.Context;
import android.text.TextUtils;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.sdk.R;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class VungleAdapter extends NetworkAdapter {
    /**
     * One set serves as both the full and the configured capability list, so the configured
     * capabilities always equal the full set here.
     */
    public static final EnumSet<Constants.AdType> supportedAdTypes = EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
    
    public static final List<String> activities = Collections.singletonList("com.vungle.warren.ui.VungleActivity");
    public static final List<String> requiredPermissions = Arrays.asList(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
    );
    /**
     * Read once when the class loads, from the SDK BuildConfig VERSION_NAME with "0" as the
     * fallback, and reported as the marketing version.
     */
    public static final String sdkVersion = Utils.getValueWithoutInlining("com.vungle.warren.BuildConfig", "VERSION_NAME", "0");
    
    /**
     * One instance for the whole adapter; muteAdsOnStart changes its muted flag.
     */
    public AdConfig adConfig = new AdConfig();
    
    /**
     * Assigned only in onInit, after the empty check there; onStart hands it to Vungle.init.
     */
    public String appId;
    
    @Override
    public boolean areCredentialsAvailable() {
        // Tests the same app_id key that onInit reads and refuses to start without.
        return !isConfigEmpty("app_id");
    }
    
    @Override
    public List<String> getActivities() {
        return activities;
    }
    
    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return supportedAdTypes;
    }
    
    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return supportedAdTypes;
    }
    
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("App ID: " + getConfiguration().getValue("app_id"));
    }
    
    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_vungle;
    }
    
    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_reference_id;
    }
    
    @Override
    public String getMarketingVersion() {
        return sdkVersion;
    }
    
    @Override
    public Network getNetwork() {
        return Network.VUNGLE;
    }
    
    @Override
    public List<String> getPermissions() {
        return requiredPermissions;
    }
    
    @Override
    public boolean isAdapterStartAsync() {
        // Returns true because onStart only requests initialization; the outcome arrives later in
        // the InitCallback, which sets adapterStarted.
        return true;
    }
    
    @Override
    public boolean isOnBoard() {
        // Detects the SDK by looking up its main Vungle class by name.
        return Utils.classExists("com.vungle.warren.Vungle");
    }
    
    @Override
    public void muteAdsOnStart(boolean mute) {
        // Every interstitial and rewarded load takes adConfig, and their plays hand it to the SDK.
        if (adConfig != null) {
            adConfig.setMuted(mute);
        }
    }
    
    @Override
    public boolean onBackPressed() {
        return false;
    }
    
    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        // The version check runs first, so an unusable SDK fails before the app ID is looked at; a
        // version code that doesn't parse as an integer lands in the catch below.
        try {
            String versionCodeStr = Utils.getValueWithoutInlining("com.vungle.warren.BuildConfig", "VERSION_CODE", "0");
            int versionCode = Integer.parseInt(versionCodeStr);
            // Codes below 60324 are rejected: 60323 fails while 60324 passes. If the lookup yields
            // its "0" fallback, that parses to 0 and fails here too.
            if (versionCode < 60324){
                Logger.error("VungleAdapter - versions 4.x and 5.x not supported, please update to version 6.3.24+");
                throw new NetworkAdapter.ConfigurationError("Vungle version too low!");
            }
        } catch (NumberFormatException e) {
            Logger.debug("VungleAdapter - checkVersionCode error: ", e.getLocalizedMessage());
            throw new NetworkAdapter.ConfigurationError("Vungle version isn't exists!");
        }
        
        // A missing or empty app_id stops initialization with a ConfigurationError rather than
        // failing later fetches.
        appId = getConfiguration().getValue("app_id");
        if (TextUtils.isEmpty(appId))
            throw new NetworkAdapter.ConfigurationError("Vungle App ID not present.");
        
        // Verbose SDK logging, set through system log-tag properties, is turned on only when the
        // framework Logger is enabled.
        if (Logger.isEnabled()) {
            System.setProperty("log.tag.Vungle", "VERBOSE");
            System.setProperty("log.tag.VungleDevice", "VERBOSE");
            System.setProperty("log.tag.VungleDebug", "VERBOSE");
        }
    }
    
    @Override
    public void onStart() {
        Context applicationContext = getContextReference().getApp().getApplicationContext();
        Vungle.init(appId, applicationContext, new InitCallback() {
            @Override
            public void onSuccess() {
                // Success and failure both write adapterStarted, so a failed init leaves it
                // explicitly false.
                adapterStarted.set(true);
            }
            
            @Override
            public void onError(Throwable throwable) {
                Logger.debug("VungleAdapter - init failed: ", throwable.getMessage());
                adapterStarted.set(false);
            }
            
            @Override
            public void onAutoCacheAdAvailable(String placementId) {
            
            }
        });
    }
    
    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        // Created before any check so every branch returns the same future: supported types return
        // it unfinished, and failures are set at the end.
        SettableFuture<DisplayableFetchResult> fetchResultFuture = SettableFuture.create();
        Constants.AdType adType = fetchOptions.getAdType();
        String placementReferenceId = fetchOptions.getNetworkInstanceId();
        final DisplayableFetchResult fetchResult;
        // An empty placement reference ID, or a missing app context below, fails the fetch with
        // CONFIGURATION_ERROR without touching the SDK.
        if (TextUtils.isEmpty(placementReferenceId)) {
            fetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found."));
        } else {
            Context context = getContextReference().getApp();
            if (context == null) {
                fetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Activity"));
            } else {
                // The trailing 4 tells the cached ads to create their own default AdDisplay
                switch (adType) {
                    case INTERSTITIAL:{
                        CachedInterstitialAd cachedAd = new CachedInterstitialAd(placementReferenceId, adConfig, null, 4);
                        // The load runs later on uiThreadExecutorService; the future goes back
                        // uncompleted and InterstitialLoadCallback finishes it.
                        uiThreadExecutorService.submit(() -> loadInterstitial(cachedAd, fetchResultFuture));
                        return fetchResultFuture;
                    }
                    case REWARDED: {
                        CachedRewardedVideoAd cachedAd = new CachedRewardedVideoAd(placementReferenceId, adConfig, null, 4);
                        uiThreadExecutorService.submit(() -> loadRewardedVideo(cachedAd, fetchResultFuture));
                        return fetchResultFuture;
                    }
                    case BANNER: {
                        // Tablets get the leaderboard size and other devices the standard banner;
                        // the cached ad keeps this size for the show step.
                        AdConfig.AdSize adSize = Utils.isTablet(context) ? AdConfig.AdSize.BANNER_LEADERBOARD : AdConfig.AdSize.BANNER;
                        VungleCachedBannerAd cachedAd = new VungleCachedBannerAd(placementReferenceId, adSize, null, 4);

                        BannerLoadCallback bannerCallback = new BannerLoadCallback(cachedAd, fetchResultFuture);
                        // Unlike the full-screen types, the banner load runs on a background
                        // executor; BannerLoadCallback completes the future.
                        BackgroundExecutors.getExecutor().submit(new BannerLoadTask(cachedAd, bannerCallback), true);
                        return fetchResultFuture;
                    }
                    default: {
                        // Any ad type outside the three handled cases fails as UNKNOWN, with the
                        // type named in the message.
                        fetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - " + adType));
                        break;
                    }
                }
            }
        }

        // Reached only by the synchronous failure paths, because every supported ad type has
        // already returned.
        fetchResultFuture.set(fetchResult);
        return fetchResultFuture;
    }

    /**
     * Runs on uiThreadExecutorService from performNetworkFetch; it only starts the load, and
     * RewardedLoadCallback later completes the future.
     */
    public static void loadRewardedVideo(CachedRewardedVideoAd cachedAd, SettableFuture<DisplayableFetchResult> fetchResult) {
        Logger.debug("VungleCachedRewardedVideoAd - load() called");

        RewardedLoadCallback loadCallback = new RewardedLoadCallback(cachedAd, fetchResult);
        Vungle.loadAd(cachedAd.instanceId, loadCallback);
    }

    /**
     * Same flow as loadRewardedVideo, with InterstitialLoadCallback completing the future.
     */
    public static void loadInterstitial(CachedInterstitialAd cachedAd, SettableFuture<DisplayableFetchResult> fetchResult) {
        Logger.debug("VungleCachedInterstitialAd - load() called");

        InterstitialLoadCallback loadCallback = new InterstitialLoadCallback(cachedAd, fetchResult);
        Vungle.loadAd(cachedAd.instanceId, loadCallback);
    }
    
    @Override
    public void setGdprConsent(int status) {
        Logger.debug("VungleAdapter - setGdprConsent() - " + status);
    
        // Only statuses 0 and 1 reach the SDK, as OPTED_OUT and OPTED_IN with the fixed "1.0.0"
        // string; any other status, or any call before initialization, only logs.
        if (isInitialized()) {
            switch (status) {
                case 0:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0");
                    break;
                case 1:
                    Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0");
                    break;
            }
        } else {
            Logger.debug("VungleAdapter - setGdprConsent() - Vungle does not support setting the GDPR consent before starting. Keeping it for after start...");
        }
    }
}
