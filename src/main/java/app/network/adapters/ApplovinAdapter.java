/*
 * Connects the AppLovin SDK to the mediation layer for interstitial, rewarded and banner ads.
 * onInit checks the sdk_key and trims configuredAdTypes to the types that have placements. onStart
 * builds the shared static sdk, and performNetworkFetch then branches by ad type, handing a
 * SettableFuture to an SDK listener that resolves it with a cached ad or a FetchFailure. A cached
 * ad's show returns an AdDisplay whose event streams and listeners are fed by the SDK's display,
 * click, hide and reward callbacks. performNetworkFetch and the show paths use sdk, so they depend
 * on onStart having run first.
 */
package app.network.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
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

import app.mediation.adtypes.AdTypeNetworkSets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

public final class ApplovinAdapter extends NetworkAdapter {

    /**
     * Reads AppLovinSdk.VERSION by class and field name, falling back to "0"; getMarketingVersion
     * reports this string and setGdprConsent parses it to decide GDPR support.
     */
    public static final String sdkVersion = Utils.getValueWithoutInlining(
            "com.applovin.sdk.AppLovinSdk", "VERSION", "0");

    /**
     * Static, so every adapter instance shares the SDK built in onStart; it stays null until then,
     * which muteAdsOnStart checks for.
     */
    public static AppLovinSdk sdk = null;

    /**
     * Starts with all three supported types; onInit removes those lacking placements, and
     * getConfiguredAdTypeCapabilities returns this same set.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER);

    /**
     * Null until the first setGdprConsent call computes it from sdkVersion; later calls reuse the
     * stored answer.
     */
    public AtomicBoolean gdprSupported;

    /**
     * Resolves one interstitial fetch: a received ad becomes an InterstitialCachedAd, and a
     * failure becomes a FetchFailure whose type comes from toRequestFailure.
     */
    public class AdLoadListener implements AppLovinAdLoadListener {

        public final SettableFuture<DisplayableFetchResult> future;

        public AdLoadListener(SettableFuture<DisplayableFetchResult> future) {
            this.future = future;
        }

        @Override
        public void adReceived(AppLovinAd ad) {
            future.set(new DisplayableFetchResult(new InterstitialCachedAd(ad)));
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            future.set(new DisplayableFetchResult(
                    new FetchFailure(toRequestFailure(errorCode), "AppLovin error code " + errorCode)));
        }
    }

    /**
     * A received interstitial, shown through the SDK's interstitial dialog, whose display, click
     * and hide callbacks drive this ad's display.
     */
    public class InterstitialCachedAd implements CachedAd, AppLovinAdDisplayListener, AppLovinAdClickListener {

        /**
         * Built once per cached ad, so every event from the dialog lands on the same display that
         * show returns.
         */
        public final AdDisplay display = AdDisplay.newBuilder().build();
        public final AppLovinAd ad;

        public InterstitialCachedAd(AppLovinAd ad) {
            this.ad = ad;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            // A new dialog is created for each show call from the static sdk and the application
            // context; both listeners are attached before showAndRender so the dialog's callbacks
            // reach this object.
            AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(sdk, getContextReference().getApp());
            dialog.setAdDisplayListener(this);
            dialog.setAdClickListener(this);
            dialog.showAndRender(ad);
            return display;
        }

        @Override
        public boolean isAvailable() {
            // Always reports available; the received AppLovinAd is held until shown, with no
            // readiness check here.
            return true;
        }

        @Override
        public void adDisplayed(AppLovinAd ad) {
            display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void adClicked(AppLovinAd ad) {
            display.clickEventStream.sendEvent(true);
        }

        @Override
        public void adHidden(AppLovinAd ad) {
            // Hiding completes closeListener; interstitials never touch a reward listener.
            display.closeListener.set(true);
        }
    }

    /**
     * Banner fetch state: the AppLovinAdView is built and loaded on the UI executor, and a
     * BannerAdListener resolves future once the view reports a load result.
     */
    public class BannerCachedAd implements CachedAd {

        public BannerAdListener listener;
        public AppLovinAdView adView;
        public AdDisplay display;
        public SettableFuture<DisplayableFetchResult> future;

        public BannerCachedAd(String placementId) {
            // View creation is queued to the UI executor; fetch later queues loadAd to the same
            // executor, and loadAd fails the fetch if adView is still null.
            uiThreadExecutorService.execute(() -> createAdView(placementId));
        }

        /**
         * Construct an ad view for the AppLovin SDK.
         *
         * @param placementId The unique zone identifier
         */
        private void createAdView(String placementId) {

            // Without a foreground activity no view is built, adView stays null, and the later
            // loadAd reports CONFIGURATION_ERROR with the message "No Activity".
            Activity activity = getContextReference().getForegroundActivity();

            if (activity != null) {
                AppLovinAdSize adSize;

                // Tablets get the LEADER size, other devices BANNER.
                if (Utils.isTablet(getContextReference().getApp())) {
                    adSize = AppLovinAdSize.LEADER;
                } else {
                    adSize = AppLovinAdSize.BANNER;
                }

                // An empty placementId builds the view without a zone; otherwise the zone id is
                // passed to the SDK.
                if (TextUtils.isEmpty(placementId)) {
                    adView = new AppLovinAdView(sdk, adSize, activity);
                } else {
                    adView = new AppLovinAdView(sdk, adSize, placementId, activity);
                }

            } else {
                Logger.debug("No activity for requesting an AppLovin Ad");
            }
        }

        private void loadAd(SettableFuture<DisplayableFetchResult> future) {
            if (adView != null) {
                // The listener captures the display assigned in fetch, so fetch must set display
                // before this runs.
                listener = new BannerAdListener(this, adView, display);

                adView.setAdLoadListener(listener);
                adView.setAdClickListener(listener);
                adView.setAdDisplayListener(listener);

                // The result arrives later through BannerAdListener.adReceived or
                // failedToReceiveAd, which set the stored future.
                adView.loadNextAd();
            } else {
                future.set(new DisplayableFetchResult(
                        new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Activity")));
            }
        }

        public void fetch(SettableFuture<DisplayableFetchResult> future) {
            // A fresh display and the future are stored before loadAd is queued, because
            // BannerAdListener reads both.
            display = new AdDisplay(AdDisplay.newBuilder());
            this.future = future;

            uiThreadExecutorService.execute(() -> loadAd(future));
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            // Showing hands the view to the display stream wrapped as a BannerWrapper, which
            // counts as a display result at once; the SDK's adDisplayed callback may send SUCCESS
            // again later.
            display.displayEventStream.sendEvent(new DisplayResult((BannerWrapper) () -> adView));
            return display;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    }

    /**
     * Rewarded ad: performNetworkFetch fills incentivizedAd and future, then preloads with
     * listener, which resolves future and later drives display, click, reward and close events.
     */
    public class IncentivizedCachedAd implements CachedAd {

        public final AdDisplay display = AdDisplay.newBuilder().build();
        /**
         * One IncentivizedListener serves every listener role for this ad and reaches back to it
         * through cachedAd.
         */
        public final IncentivizedListener listener = new IncentivizedListener(this);
        public AppLovinIncentivizedInterstitial incentivizedAd;
        public SettableFuture<DisplayableFetchResult> future;

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            // If the SDK has no ad ready, the display gets NOT_READY and nothing is shown; the
            // display is returned either way.
            if (incentivizedAd.isAdReadyToDisplay()) {
                // The same listener object is passed for all four listener parameters of the SDK's
                // show call.
                incentivizedAd.show(getContextReference().getApp(), listener, listener, listener, listener);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("Ad is not ready");
            }

            return display;
        }

        @Override
        public boolean isAvailable() {
            // Unlike the interstitial and banner ads here, availability follows the SDK's
            // readiness rather than always being true.
            return incentivizedAd.isAdReadyToDisplay();
        }
    }

    /**
     * Forwards banner view callbacks: load results resolve the owning BannerCachedAd's future,
     * while clicks and displays go to the display captured at construction.
     */
    public class BannerAdListener implements AppLovinAdLoadListener, AppLovinAdClickListener,
            AppLovinAdDisplayListener {

        public final BannerCachedAd cachedAd;
        public final AppLovinAdView adView;
        public final AdDisplay display;

        public BannerAdListener(BannerCachedAd cachedAd, AppLovinAdView adView, AdDisplay display) {
            this.cachedAd = cachedAd;
            this.adView = adView;
            this.display = display;
        }

        @Override
        public void adReceived(AppLovinAd ad) {
            cachedAd.future.set(new DisplayableFetchResult(cachedAd));
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            String message = "AppLovin error code " + errorCode;
            // A load failure is reported twice: as an INTERNAL_ERROR display result on the display
            // stream and as a FetchFailure on the fetch future, both with the same message and
            // mapped failure.
            display.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR, message, toRequestFailure(errorCode))));
            cachedAd.future.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(errorCode), message)));
        }

        @Override
        public void adClicked(AppLovinAd ad) {
            display.clickEventStream.sendEvent(true);
        }

        @Override
        public void adDisplayed(AppLovinAd ad) {
            display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void adHidden(AppLovinAd ad) {
            // A banner stays until its container removes it, so hiding does not close it.
        }
    }

    /**
     * Static, so it reaches its ad only through cachedAd; it resolves that ad's future on load and
     * feeds its display's streams, reward listener and close listener.
     */
    public static class IncentivizedListener implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdRewardListener, AppLovinAdLoadListener {

        public final IncentivizedCachedAd cachedAd;

        public IncentivizedListener(IncentivizedCachedAd cachedAd) {
            this.cachedAd = cachedAd;
        }

        @Override
        public void adReceived(AppLovinAd ad) {
            // Resolves the fetch with the cached ad itself, which the mediation layer later shows.
            cachedAd.future.set(new DisplayableFetchResult(cachedAd));
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            cachedAd.future.set(new DisplayableFetchResult(
                    new FetchFailure(toRequestFailure(errorCode), "AppLovin error code " + errorCode)));
        }

        @Override
        public void adDisplayed(AppLovinAd ad) {
            cachedAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void adClicked(AppLovinAd ad) {
            cachedAd.display.clickEventStream.sendEvent(true);
        }

        /**
         * Playback start and end have no effect; the reward outcome comes only from the
         * verification callbacks and adHidden.
         */
        @Override
        public void videoPlaybackBegan(AppLovinAd ad) {
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        }

        @Override
        public void userRewardVerified(AppLovinAd ad, Map response) {
            // A verified reward completes rewardListener with true, a rejection completes it with
            // false.
            cachedAd.display.rewardListener.set(true);
        }

        @Override
        public void userRewardRejected(AppLovinAd ad, Map response) {
            cachedAd.display.rewardListener.set(false);
        }

        @Override
        public void adHidden(AppLovinAd ad) {
            // Hidden without a verified reward means no reward.
            if (!cachedAd.display.rewardListener.isDone()) {
                cachedAd.display.rewardListener.set(false);
            }
            // closeListener is completed only after the reward outcome has been set, so the reward
            // is settled before the close is signalled.
            cachedAd.display.closeListener.set(true);
        }
    }

    // Maps AppLovin load error codes to request failures
    public static RequestFailure toRequestFailure(int errorCode) {
        // Only a code equal to AppLovinErrorCodes.NO_FILL gives RequestFailure.NO_FILL; any other
        // code gives UNKNOWN, and callers put the raw code in the failure message.
        return errorCode == AppLovinErrorCodes.NO_FILL ? RequestFailure.NO_FILL : RequestFailure.UNKNOWN;
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are not consumed by this adapter.
        return false;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // Fixed full set of what the adapter can serve, separate from configuredAdTypes, which
        // onInit may shrink.
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);

    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public Network getNetwork() {
        return Network.APPLOVIN;
    }

    @Override
    public String getMarketingVersion() {
        return sdkVersion;
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.applovin.adview.AppLovinInterstitialActivity");
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_applovin;
    }

    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_zone_id;
    }


    @Override
    public boolean isOnBoard() {
        // The adapter counts as present when the AppLovin SDK class can be found at runtime.
        return Utils.classExists("com.applovin.sdk.AppLovinSdk");
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList("android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET");
    }

    @Override
    public void onInit() throws ConfigurationError {
        // A missing or empty sdk_key stops initialization with a ConfigurationError before
        // placements are checked.
        if (TextUtils.isEmpty(getConfiguration().getValue("sdk_key"))) {
            throw new ConfigurationError("Applovin applovinSdk key is missing. Applovin applovinSdk will not start.");
        }

        AdTypeNetworkSets adTypeToNetworkIds = getConfiguration().getPlacementIds();
        // Init fails when hasNetworksFor reports nothing for the three types together; otherwise
        // each type with no placements of its own is removed from configuredAdTypes.
        if (!adTypeToNetworkIds.hasNetworksFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL, Constants.AdType.BANNER)) {
            throw new ConfigurationError("No placements for Applovin");
        } else {
            if (!adTypeToNetworkIds.hasNetworksFor(Constants.AdType.INTERSTITIAL)) {
                configuredAdTypes.remove(Constants.AdType.INTERSTITIAL);
            }
            if (!adTypeToNetworkIds.hasNetworksFor(Constants.AdType.REWARDED)) {
                configuredAdTypes.remove(Constants.AdType.REWARDED);
            }
            if (!adTypeToNetworkIds.hasNetworksFor(Constants.AdType.BANNER)) {
                configuredAdTypes.remove(Constants.AdType.BANNER);
            }
        }

    }

    @Override
    public void onStart() {
        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        // SDK verbose logging follows whether this library's Logger is enabled at start time.
        settings.setVerboseLogging(Logger.isEnabled());
        // Builds the SDK from the configured sdk_key, the settings and the application context,
        // and stores it in the static field that fetch and show use.
        sdk = AppLovinSdk.getInstance(getConfiguration().getValue("sdk_key"), settings, getContextReference().getApp());
        sdk.setPluginVersion("HeyZapBanner-1.0");
        sdk.setMediationProvider("heyzap");


        // initializeSdk is called last, after the plugin version and mediation provider are set on
        // the instance.
        sdk.initializeSdk();
    }

    @Override
    public void muteAdsOnStart(boolean isMuted) {
        if (sdk != null) {
            // Before onStart sdk is null and the mute request is dropped.
            sdk.getSettings().setMuted(isMuted);
        }
    }

    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("SDK key: " + getConfiguration().getValue("sdk_key"));
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Checks the same sdk_key that onInit requires, through isConfigEmpty.
        return !isConfigEmpty("sdk_key");
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        String placement = fetchOptions.getNetworkInstanceId();

        // An empty network instance id fails the fetch at once with CONFIGURATION_ERROR, and no
        // SDK call is made.
        if (TextUtils.isEmpty(placement)) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return future;
        }

        Constants.AdType adType = fetchOptions.getAdType();

        switch (adType) {
            case INTERSTITIAL: {
                AdLoadListener adLoadListener = new AdLoadListener(future);
                // The SDK loads an ad for the zone; AdLoadListener sets the future later.
                sdk.getAdService().loadNextAdForZoneId(placement, adLoadListener);
                break;
            }
            case REWARDED: {
                IncentivizedCachedAd incentivizedCachedAd = new IncentivizedCachedAd();
                // Created per fetch for this zone; the future is stored before preload because the
                // listener's adReceived sets cachedAd.future.
                incentivizedCachedAd.incentivizedAd = AppLovinIncentivizedInterstitial.create(placement, sdk);
                incentivizedCachedAd.future = future;
                incentivizedCachedAd.incentivizedAd.preload(incentivizedCachedAd.listener);
                break;
            }
            case BANNER: {
                BannerCachedAd bannerCachedAd = new BannerCachedAd(placement);
                // The constructor queues view creation and fetch queues the load, so this future
                // is set asynchronously from the UI executor.
                bannerCachedAd.fetch(future);
                break;
            }
            default: {
                // Any other ad type resolves at once with an INTERNAL failure.
                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")));
                break;
            }
        }

        // In the three supported branches the future is returned still open, and SDK callbacks
        // complete it later.
        return future;
    }

    @Override
    public void setGdprConsent(int consentStatus) {
        Logger.debug(String.format(Locale.ENGLISH,
                "AppLovin applovinSdk v%s called with gdprConsent = %s", sdkVersion, consentStatus));

        // Computed once: support starts false and becomes true when sdkVersion matches
        // Utils.SEMVER_PATTERN and its first group parses to at least 8, so a first group of 9
        // gives true and 7 gives false.
        if (gdprSupported == null) {
            gdprSupported = new AtomicBoolean(false);

            Matcher matcher = Utils.SEMVER_PATTERN.matcher(sdkVersion);
            if (matcher.matches()) {
                gdprSupported.set(Integer.parseInt(matcher.group(1)) >= 8);
            }
        }

        if (gdprSupported.get()) {
            Context ctx = getContextReference().getApp();

            if (ctx != null) {
                // Status 1 grants consent and 0 withholds it; any other value leaves the SDK's
                // consent setting untouched.
                switch (consentStatus) {
                    case 1:
                        AppLovinPrivacySettings.setHasUserConsent(true, ctx);
                        break;

                    case 0:
                        AppLovinPrivacySettings.setHasUserConsent(false, ctx);
                        break;

                }
            } else {
                // Without an application context nothing is passed to the SDK.
                Logger.warn("There was no `context`, not calling AppLovin for gdpr consent = " + consentStatus);
            }
        } else {
            Logger.warn(String.format(Locale.ENGLISH, "This version of AppLovin applovinSdk - v%s - is not supporting GDPR yet.\n" +
                    "Please update to 8.+", sdkVersion));
        }
    }
}
