/*
 * Connects the Chartboost SDK to the mediation layer for interstitial and rewarded ads, and
 * refuses banners. Chartboost reports events per location through one global delegate, so ads are
 * tracked in two maps keyed by ad type and location. performNetworkFetch puts a LocationCachedAd
 * in pendingAds and asks the SDK to cache it, showAd moves the entry into shownAds, and
 * ChartboostListener looks entries up in those maps to resolve fetch futures and feed display,
 * click, reward and close events. onInit reads the app id and signature and fills
 * configuredAdTypes, while onStart installs the delegate and starts the SDK, which reports
 * readiness asynchronously through didInitialize.
 */
package app.network.adapters;

import android.text.TextUtils;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.GDPR;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Framework;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartboostAdapter extends NetworkAdapter {
    /**
     * Empty at construction; onInit adds each type that has placements.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes;
    public String appId;
    public String appSignature;
    /**
     * Created in onStart and installed again before each fetch and each show.
     */
    public ChartboostListener delegate;


    /**
     * Turns SDK callbacks, which carry only a location, into lookups on pendingAds and shownAds by
     * pairing the location with the callback's ad type.
     */
    public class ChartboostListener extends ChartboostDelegate {

        @Override
        public void didInitialize() {
            // Completes the inherited adapterStarted flag, which is how the asynchronous start
            // declared by isAdapterStartAsync finishes.
            adapterStarted.set(true);
        }

        @Override
        public void didCacheInterstitial(String location) {
            onCached(new AdTypeLocation(Constants.AdType.INTERSTITIAL, location));
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError error) {
            onFailedToLoad(new AdTypeLocation(Constants.AdType.INTERSTITIAL, location), error);
        }

        @Override
        public void didDisplayInterstitial(String location) {
            onDisplay(new AdTypeLocation(Constants.AdType.INTERSTITIAL, location));
        }

        @Override
        public void didClickInterstitial(String location) {
            onClick(new AdTypeLocation(Constants.AdType.INTERSTITIAL, location));
        }

        @Override
        public void didDismissInterstitial(String location) {
            onDismiss(new AdTypeLocation(Constants.AdType.INTERSTITIAL, location));
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            onCached(new AdTypeLocation(Constants.AdType.REWARDED, location));
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError error) {
            onFailedToLoad(new AdTypeLocation(Constants.AdType.REWARDED, location), error);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            onDisplay(new AdTypeLocation(Constants.AdType.REWARDED, location));
        }

        @Override
        public void didClickRewardedVideo(String location) {
            onClick(new AdTypeLocation(Constants.AdType.REWARDED, location));
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            // Completion grants the reward; the reward amount passed by the SDK is not used.
            AdDisplay display = shownDisplay(new AdTypeLocation(Constants.AdType.REWARDED, location));
            if (display != null) {
                display.rewardListener.set(true);
            }
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            onDismiss(new AdTypeLocation(Constants.AdType.REWARDED, location));
        }

        // The pending ad stays in pendingAds: showAd moves it to shownAds.
        private void onCached(AdTypeLocation adTypeLocation) {
            LocationCachedAd pendingAd = pendingAds.get(adTypeLocation);
            if (pendingAd != null) {
                // Resolves the fetch with the cached ad itself; a callback for a pair with no
                // pending entry is ignored.
                pendingAd.future.set(new DisplayableFetchResult(pendingAd));
            }
        }

        private void onFailedToLoad(AdTypeLocation adTypeLocation, CBError error) {
            // A failed load removes the pending entry, so nothing for that pair is left to show.
            LocationCachedAd pendingAd = pendingAds.remove(adTypeLocation);
            if (pendingAd != null) {
                // NO_AD_FOUND maps to NO_FILL and any other error code to UNKNOWN; the SDK's
                // message becomes the failure text.
                RequestFailure requestFailure = error.getCode() == CBError.NO_AD_FOUND
                        ? RequestFailure.NO_FILL : RequestFailure.UNKNOWN;
                pendingAd.future.set(new DisplayableFetchResult(new FetchFailure(requestFailure, error.getMessage())));
            }
        }

        private void onDisplay(AdTypeLocation adTypeLocation) {
            // Display and click events reach only an ad that showAd has placed in shownAds.
            AdDisplay display = shownDisplay(adTypeLocation);
            if (display != null) {
                display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        private void onClick(AdTypeLocation adTypeLocation) {
            AdDisplay display = shownDisplay(adTypeLocation);
            if (display != null) {
                display.clickEventStream.sendEvent(true);
            }
        }

        // A rewarded video dismissed before it completed gets no reward.
        private void onDismiss(AdTypeLocation adTypeLocation) {
            AdDisplay display = shownDisplay(adTypeLocation);
            if (display != null) {
                if (adTypeLocation.adType == Constants.AdType.REWARDED && !display.rewardListener.isDone()) {
                    display.rewardListener.set(false);
                }
                // The reward outcome is settled before closeListener completes.
                display.closeListener.set(true);
            }
            // The entry is removed even when no display was found, so each shown ad is tracked
            // only until its dismissal.
            shownAds.remove(adTypeLocation);
        }

        // showAd may have stored null, or an ad that was never shown, so the display can be missing.
        private AdDisplay shownDisplay(AdTypeLocation adTypeLocation) {
            LocationCachedAd shownAd = shownAds.get(adTypeLocation);
            return shownAd != null ? shownAd.display : null;
        }
    }

    /**
     * Map key pairing an ad type with a location; each callback builds a new instance, so equality
     * and hashing compare the two fields by value rather than by identity.
     */
    public class AdTypeLocation {
        public Constants.AdType adType;
        public String location;

        public AdTypeLocation(Constants.AdType adType, String location) {
            this.adType = adType;
            this.location = location;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || AdTypeLocation.class != o.getClass()) {
                return false;
            }
            AdTypeLocation that = (AdTypeLocation) o;
            if (adType != that.adType) {
                return false;
            }
            // Two null locations count as equal; otherwise String.equals decides.
            return location != null ? location.equals(that.location) : that.location == null;
        }

        @Override
        public int hashCode() {
            // With both fields null the hash is 0; otherwise it is 31 times the adType hash plus
            // the location hash, matching equals.
            int result = adType != null ? adType.hashCode() : 0;
            result = 31 * result + (location != null ? location.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AdTypeToLocation{");
            sb.append("adType=").append(adType);
            sb.append(", location='").append(location).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }


    public ChartboostAdapter() {
        // The maps are created here so they exist before any fetch or callback; a key holds at
        // most one ad, so a second fetch for the same type and location replaces the earlier
        // pending entry.
        this.configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
        // ad type and location -> cached ad
        this.pendingAds = new HashMap<>();
        this.shownAds = new HashMap<>();
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // Banners are not among the capabilities, and performNetworkFetch fails any banner
        // request.
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public Network getNetwork() {
        return Network.CHARTBOOST;
    }

    @Override
    public boolean isAdapterStartAsync() {
        // Start counts as complete only once the SDK calls didInitialize on the delegate.
        return true;
    }

    @Override
    public String getMarketingVersion() {
        return Chartboost.getSDKVersion();
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.chartboost.sdk.CBImpressionActivity");
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_chartboost;
    }


    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_named_location;
    }

    @Override
    public boolean isOnBoard() {
        // Both the main SDK class and its error model class must be loadable for the adapter to
        // count as present.
        return Utils.classExists("com.chartboost.sdk.Chartboost") &&
                Utils.classExists("com.chartboost.sdk.Model.CBError");
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList("android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET");
    }

    @Override
    public void onInit() throws ConfigurationError {
        this.appId = getConfiguration().getValue("app_id");
        this.appSignature = getConfiguration().getValue("app_signature");


        // Only null values are rejected here; empty strings pass, while areCredentialsAvailable
        // treats an empty value as missing.
        if (appId == null || appSignature == null) {
            throw new ConfigurationError("App id or signature not defined.");
        }

        AdTypeNetworkSets adTypeToNetworkIds = getConfiguration().getPlacementIds();

        // Init fails when hasNetworksFor reports nothing for rewarded and interstitial together;
        // otherwise each type with its own placements is added.
        if (!adTypeToNetworkIds.hasNetworksFor(Constants.AdType.REWARDED,
                Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for Chartboost");
        } else {
            if (adTypeToNetworkIds.hasNetworksFor(Constants.AdType.INTERSTITIAL)) {
                configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
            }
            if (adTypeToNetworkIds.hasNetworksFor(Constants.AdType.REWARDED)) {
                configuredAdTypes.add(Constants.AdType.REWARDED);
            }
            // as long as there is at least one placement, the SDK is well configured
        }
    }

    @Override
    public void onStart() {
        delegate = new ChartboostListener();

        ContextReference contextReference = getContextReference();
        // The delegate is set before startWithAppId so that didInitialize reaches this adapter.
        Chartboost.setDelegate(delegate);

        Chartboost.startWithAppId(contextReference.getApp(), appId, appSignature);

        Chartboost.setMediation(Chartboost.CBMediation.CBMediationFairbid, "3.8.0");

        // Only unity3d, air and cordova are reported to the SDK; any other or empty framework name
        // sets nothing.
        String framework = Framework.framework;
        if (!TextUtils.isEmpty(framework)) {
            switch (framework) {
                case "unity3d":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, Framework.frameworkVersion);

                    break;
                case "air":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkAir, Framework.frameworkVersion);
                    break;
                case "cordova":
                    Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkCordova, Framework.frameworkVersion);
                    break;
            }
        }
        // SDK logging is either all or none, following whether Logger is enabled.
        Chartboost.setLoggingLevel(Logger.isEnabled() ? CBLogging.Level.ALL : CBLogging.Level.NONE);
    }


    @Override
    public List<String> getCredentialsInfo() {
        return Arrays.asList(
                "App ID: " + getConfiguration().getValue("app_id"),
                "Signature: " + getConfiguration().getValue("app_signature"));

    }



    @Override
    public boolean areCredentialsAvailable() {
        // Both keys must be non-empty.
        return !isConfigEmpty("app_id") && !isConfigEmpty("app_signature");
    }

    @Override
    public void muteAdsOnStart(boolean isMuted) {

    }



    /**
     * Base for the two full-screen ad kinds: cache asks the SDK to load the location, showAd does
     * the map move and the SDK show, and show wraps that with a fresh display.
     */
    public abstract class LocationCachedAd implements CachedAd {

        public String location;
        public AdDisplay display;
        public SettableFuture<DisplayableFetchResult> future;

        public LocationCachedAd(String location, SettableFuture<DisplayableFetchResult> future) {
            this.location = location;
            this.future = future;
        }



        public abstract void cache();

        public abstract void showAd();

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            // A new AdDisplay per show, assigned before showAd so that both its NOT_READY path and
            // the callbacks that find this ad through shownAds use it.
            display = new AdDisplay(AdDisplay.newBuilder());

            // Installs the delegate again before the show, since the SDK holds a single static
            // delegate for its callbacks.
            Chartboost.setDelegate(delegate);
            showAd();

            return display;
        }
    }

    public class InterstitialCachedAd extends LocationCachedAd {
        public InterstitialCachedAd(String location, SettableFuture<DisplayableFetchResult> future) {
            super(location, future);

        }

        @Override
        public void cache() {
            Chartboost.cacheInterstitial(location);
        }

        @Override
        public void showAd() {
            // The SDK decides readiness; when nothing is cached for the location, the display gets
            // NOT_READY and both maps stay as they were.
            if (Chartboost.hasInterstitial(location)) {

                AdTypeLocation adTypeLocation = new AdTypeLocation(Constants.AdType.INTERSTITIAL, location);

                // The ad moves from pendingAds to shownAds around the show call, so later display,
                // click and dismiss callbacks find it in shownAds.
                LocationCachedAd pendingAd = pendingAds.remove(adTypeLocation);

                Chartboost.showInterstitial(location);

                shownAds.put(adTypeLocation, pendingAd);
            } else {
                Logger.error("Chartboost Interstitial Ad is not ready");
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }

        @Override
        public boolean isAvailable() {
            // Availability is the SDK's own cache state for the location.
            return Chartboost.hasInterstitial(location);
        }
    }



    public class RewardedCachedAd extends LocationCachedAd {
        public RewardedCachedAd(String location, SettableFuture<DisplayableFetchResult> future) {
            super(location, future);
        }

        @Override
        public void cache() {
            Chartboost.cacheRewardedVideo(location);
        }


        @Override
        public void showAd() {
            if (Chartboost.hasRewardedVideo(location)) {

                AdTypeLocation adTypeLocation = new AdTypeLocation(Constants.AdType.REWARDED, location);

                // Same move as for interstitials but under the REWARDED key, so a rewarded and an
                // interstitial ad at one location stay separate.
                LocationCachedAd pendingAd = pendingAds.remove(adTypeLocation);

                Chartboost.showRewardedVideo(location);

                shownAds.put(adTypeLocation, pendingAd);
            } else {
                Logger.warn("Chartboost Rewarded Ad is not ready");
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            }
        }

        @Override
        public boolean isAvailable() {
            return Chartboost.hasRewardedVideo(location);
        }
    }

    /**
     * Ads fetched and waiting for a cache result or a show, keyed by ad type and location;
     * performNetworkFetch writes them, and the listener and showAd read or remove them.
     */
    public Map<AdTypeLocation, LocationCachedAd> pendingAds;
    /**
     * Ads handed to showAd, kept until dismissal so display, click, reward and close callbacks can
     * reach their display.
     */
    public Map<AdTypeLocation, LocationCachedAd> shownAds;


    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        final Constants.AdType adType = fetchOptions.getAdType();
        final String location = fetchOptions.getNetworkInstanceId();

        SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        // An empty location fails at once with CONFIGURATION_ERROR before any SDK call.
        if (TextUtils.isEmpty(location)) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No location found.")));
            return future;
        }

        switch (adType) {
            case INTERSTITIAL:
            case REWARDED: {
                // The delegate is installed again before caching so the cache callbacks reach this
                // adapter's maps.
                Chartboost.setDelegate(delegate);
                AdTypeLocation adTypeLocation = new AdTypeLocation(adType, location);

                LocationCachedAd locationCachedAd = null;


                switch (adType) {


                    case INTERSTITIAL:
                        locationCachedAd = new InterstitialCachedAd(location, future);
                        break;
                    case REWARDED:
                        locationCachedAd = new RewardedCachedAd(location, future);
                        break;
                    default:
                        Logger.warn("createCachedAdForAdType called with unsupported ad type: " + adType);
                        break;
                }
                // Registered before cache() so that a cache callback for this pair finds the
                // entry.
                pendingAds.put(adTypeLocation, locationCachedAd);
                locationCachedAd.cache();
                break;
            }
            case BANNER:

                // Banner requests resolve at once with CONFIGURATION_ERROR.
                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                        "Chartboost does not support banners")));
                break;
            default:

                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                        "Unknown ad type? We shouldn't get here")));
                return future;
        }

        // For the two supported types the future is still open here and is set later by onCached
        // or onFailedToLoad.
        return future;
    }


    @Override
    public void setGdprConsent(final int consentStatus) {
        // Status 1 records behavioral consent and 0 non-behavioral consent; any other status
        // clears the stored gdpr consent.
        switch (consentStatus) {
            case 1:
                Chartboost.addDataUseConsent(getContextReference().getApp(), new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
                break;
            case 0:
                Chartboost.addDataUseConsent(getContextReference().getApp(), new GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL));
                break;
            default:
                Chartboost.clearDataUseConsent(getContextReference().getApp(), "gdpr");
                break;
        }
    }
}
