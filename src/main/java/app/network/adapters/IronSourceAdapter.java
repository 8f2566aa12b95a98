/*
 * Connects the IronSource demand-only SDK to the mediation NetworkAdapter contract for rewarded
 * and interstitial ads. onInit checks the config and records which of the two ad types have
 * placements. onStart then initializes the SDK on the UI thread and registers the two listener
 * classes. performNetworkFetch creates per-instance ad objects in interstitialAds or rewardedAds,
 * keyed by instance id, and returns each object's fetchFuture. The SDK's callbacks find the object
 * by that id, complete its future on load, and route open, click, reward and close events to its
 * current AdDisplay.
 */
package app.network.adapters;

import app.mediation.adtypes.AdTypeNetworkSets;

import android.app.Activity;
import android.text.TextUtils;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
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
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import com.ironsource.sdk.utils.SDKUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceAdapter extends NetworkAdapter {

    /**
     * Empty until onInit adds INTERSTITIAL and/or REWARDED, so it is always a subset of
     * getAllAdTypeCapabilities.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Stays null until the first setGdprConsent call, which fills it with the result of a one-time
     * reflective check.
     */
    public AtomicBoolean consentSupported;
    /**
     * Every interstitial fetch puts a new entry here, replacing any older one for the same id. A
     * load failure removes the entry. Callbacks for an id with no entry are ignored.
     */
    public Map<String, InterstitialAd> interstitialAds = new HashMap<>();
    /**
     * Entries are added when a rewarded load starts and removed on load failure. An entry whose ad
     * is still available is reused by the next fetch instead of being replaced.
     */
    public Map<String, RewardedAd> rewardedAds = new HashMap<>();

    public class RewardedAd extends DemandOnlyAd {
        public RewardedAd(String instanceId) {
            super(instanceId);
        }

        @Override
        public boolean isAvailable() {
            return IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId);
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            // Each show swaps in a new AdDisplay, so later open, click, reward and close callbacks
            // for this id reach the display returned here, not the placeholder from the
            // constructor.
            adDisplay = new AdDisplay(AdDisplay.newBuilder());
            // When the SDK has no video ready, NOT_READY is sent on the new display and the SDK
            // show call is skipped.
            if (!IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            } else {
                // Before showing, the entry stored for this id gets a fresh, unset fetchFuture;
                // futures already handed out by earlier fetches are left as they were.
                if (rewardedAds.containsKey(instanceId)) {
                    rewardedAds.get(instanceId).fetchFuture = SettableFuture.create();
                }
                IronSource.showISDemandOnlyRewardedVideo(instanceId);
            }
            return adDisplay;
        }
    }

    public class InterstitialAd extends DemandOnlyAd {
        public InterstitialAd(String instanceId) {
            super(instanceId);
        }

        @Override
        public boolean isAvailable() {
            return IronSource.isISDemandOnlyInterstitialReady(instanceId);
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            adDisplay = new AdDisplay(AdDisplay.newBuilder());
            // Same readiness gate as the rewarded show: NOT_READY goes out and the SDK is not
            // asked to show.
            if (!IronSource.isISDemandOnlyInterstitialReady(instanceId)) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            } else {
                IronSource.showISDemandOnlyInterstitial(instanceId);
            }
            return adDisplay;
        }
    }

    /**
     * Shared state for one IronSource instance id. fetchFuture is completed by a load callback,
     * and adDisplay receives display events. The constructor builds a placeholder AdDisplay that
     * show later replaces.
     */
    public abstract class DemandOnlyAd implements CachedAd {
        public final String instanceId;
        public SettableFuture<DisplayableFetchResult> fetchFuture;
        public AdDisplay adDisplay;

        public DemandOnlyAd(String instanceId) {
            this.fetchFuture = SettableFuture.create();
            adDisplay = AdDisplay.newBuilder().build();
            this.instanceId = instanceId;
        }

    }

    // interstitial
    public class DemandOnlyInterstitialListener implements ISDemandOnlyInterstitialListener {
        @Override
        public void onInterstitialAdReady(String instanceId) {
            InterstitialAd interstitialAd = interstitialAds.get(instanceId);
            if (interstitialAd != null) {
                // A ready callback completes the fetch with the ad object itself, which later
                // serves as the CachedAd to show.
                interstitialAd.fetchFuture.set(new DisplayableFetchResult(interstitialAd));
            }
        }

        @Override
        public void onInterstitialAdLoadFailed(String instanceId, IronSourceError error) {
            // The entry is removed, so later callbacks for this id are ignored and the next fetch
            // builds a fresh ad.
            InterstitialAd interstitialAd = interstitialAds.remove(instanceId);
            if (interstitialAd != null) {
                // The IronSource error is mapped to NO_FILL or UNKNOWN, and its message is carried
                // into the FetchFailure.
                interstitialAd.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(error), error.getErrorMessage())));
            }
        }

        @Override
        public void onInterstitialAdOpened(String instanceId) {
            InterstitialAd interstitialAd = interstitialAds.get(instanceId);
            if (interstitialAd != null) {
                interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public void onInterstitialAdClicked(String instanceId) {
            InterstitialAd interstitialAd = interstitialAds.get(instanceId);
            if (interstitialAd != null) {
                interstitialAd.adDisplay.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public void onInterstitialAdClosed(String instanceId) {
            InterstitialAd interstitialAd = interstitialAds.get(instanceId);
            if (interstitialAd != null) {
                // Closing the interstitial completes closeListener with true; an interstitial has
                // no reward step.
                interstitialAd.adDisplay.closeListener.set(true);
            }
        }

        @Override
        public void onInterstitialAdShowFailed(String instanceId, IronSourceError error) {
            InterstitialAd interstitialAd = interstitialAds.get(instanceId);
            if (interstitialAd != null) {
                // Show failures are reported as INTERNAL_ERROR with RequestFailure.UNKNOWN,
                // whatever the IronSource error code was.
                interstitialAd.adDisplay.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error.getErrorMessage(), RequestFailure.UNKNOWN)));
            }
        }
    }

    // rewarded video
    public class DemandOnlyRewardedListener implements ISDemandOnlyRewardedVideoListener {
        @Override
        public void onRewardedVideoAdLoadSuccess(String instanceId) {
            RewardedAd rewardedAd = rewardedAds.get(instanceId);
            if (rewardedAd != null) {
                // The future returned by the fetch that created this entry is completed with the
                // entry itself.
                rewardedAd.fetchFuture.set(new DisplayableFetchResult(rewardedAd));
            }
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String instanceId, IronSourceError error) {
            RewardedAd rewardedAd = rewardedAds.remove(instanceId);
            if (rewardedAd != null) {
                rewardedAd.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(toRequestFailure(error), error.getErrorMessage())));
            }
        }

        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
            RewardedAd rewardedAd = rewardedAds.get(instanceId);
            if (rewardedAd != null) {
                rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String instanceId) {
            RewardedAd rewardedAd = rewardedAds.get(instanceId);
            if (rewardedAd != null) {
                rewardedAd.adDisplay.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(String instanceId) {
            RewardedAd rewardedAd = rewardedAds.get(instanceId);
            if (rewardedAd != null) {
                // The reward callback settles rewardListener with true, so the close handler below
                // will not overwrite it with false.
                rewardedAd.adDisplay.rewardListener.set(true);
            }
        }

        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            RewardedAd rewardedAd = rewardedAds.get(instanceId);
            if (rewardedAd != null) {
                // No reward yet means the video was closed before completion.
                if (!rewardedAd.adDisplay.rewardListener.isDone()) {
                    rewardedAd.adDisplay.rewardListener.set(false);
                }
                // The reward outcome is settled before close is signalled, so anything waiting on
                // close finds rewardListener already done.
                rewardedAd.adDisplay.closeListener.set(true);
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {
            RewardedAd rewardedAd = rewardedAds.get(instanceId);
            if (rewardedAd != null) {
                rewardedAd.adDisplay.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error.getErrorMessage(), RequestFailure.UNKNOWN)));
            }
        }
    }

    // Load failures other than a no fill are reported as UNKNOWN.
    private static RequestFailure toRequestFailure(IronSourceError error) {
        return error.getErrorCode() == IronSourceError.ERROR_CODE_NO_FILL ? RequestFailure.NO_FILL : RequestFailure.UNKNOWN;
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Credentials count as present when the app_id config value is non-empty; the same key is
        // shown as the App Key below.
        return !isConfigEmpty("app_id");
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.ironsource.sdk.controller.ControllerActivity",
                "com.ironsource.sdk.controller.InterstitialActivity",
                "com.ironsource.sdk.controller.OpenUrlActivity");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("App Key: " + getConfiguration().getValue("app_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_ironsource;
    }

    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_instance_id;
    }

    @Override
    public String getMarketingVersion() {
        return SDKUtils.getSDKVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.IRONSOURCE;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public boolean isAdapterStartAsync() {
        // Start is asynchronous: onStart reports its outcome later through adapterStarted rather
        // than by returning.
        return true;
    }

    @Override
    public boolean isOnBoard() {
        // The adapter counts as on board only when the IronSource SDK class can be found at
        // runtime.
        return Utils.classExists("com.ironsource.mediationsdk.IronSource");
    }

    @Override
    public void muteAdsOnStart(boolean mute) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        // A missing or empty app_id fails init before any placements are checked.
        if (TextUtils.isEmpty(getConfiguration().getValue("app_id"))) {
            throw new NetworkAdapter.ConfigurationError("No App Key for Iron Source");
        }

        AdTypeNetworkSets adTypeNetworkSets = getConfiguration().getPlacementIds();

        // If hasNetworksFor is false for the two types passed together, init fails; otherwise each
        // type is checked on its own below.
        if (!adTypeNetworkSets.hasNetworksFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new NetworkAdapter.ConfigurationError("No placements for IronSource");
        }
        if (adTypeNetworkSets.hasNetworksFor(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (adTypeNetworkSets.hasNetworksFor(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    public void onStart() {
        // Start runs on the UI thread executor and needs a foreground Activity; without one
        // adapterStarted is set to false and the SDK is not initialized.
        uiThreadExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Activity activity = getContextReference().getForegroundActivity();
                if (activity == null) {
                    adapterStarted.set(false);
                } else {
                    String appKey = getConfiguration().getValue("app_id");
                    IronSource.onResume(activity);
                    IronSource.setMediationType("heyzap");
                    // Both ad units are initialized in demand-only mode, and the listeners are
                    // registered afterwards. Those listeners are what complete the futures
                    // returned by performNetworkFetch.
                    IronSource.initISDemandOnly(activity, appKey, new IronSource.AD_UNIT[]{IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.INTERSTITIAL});
                    IronSource.setISDemandOnlyInterstitialListener(new DemandOnlyInterstitialListener());
                    IronSource.setISDemandOnlyRewardedVideoListener(new DemandOnlyRewardedListener());
                    // Start is reported as successful only after init and listener registration
                    // are done.
                    adapterStarted.set(true);
                }
            }
        });
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> fetchableFuture;
        String instanceId = fetchOptions.getNetworkInstanceId();
        // A null or empty instance id returns a future that is already failed with
        // CONFIGURATION_ERROR, and no SDK call is made.
        if (TextUtils.isEmpty(instanceId)) {
            fetchableFuture = SettableFuture.create();
            fetchableFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No instance found.")));
            return fetchableFuture;
        }

        switch (fetchOptions.getAdType()) {
            case INTERSTITIAL:
                // Every interstitial fetch builds a new ad object. If the SDK already has an ad
                // ready, the future is completed at once and no load is issued. Otherwise the
                // future waits for onInterstitialAdReady or onInterstitialAdLoadFailed.
                InterstitialAd interstitialAd = new InterstitialAd(instanceId);
                if (IronSource.isISDemandOnlyInterstitialReady(instanceId)){
                    interstitialAd.fetchFuture.set(new DisplayableFetchResult(interstitialAd));
                } else {
                    IronSource.loadISDemandOnlyInterstitial(interstitialAd.instanceId);
                }
                interstitialAds.put(instanceId, interstitialAd);
                return interstitialAd.fetchFuture;
            case REWARDED:
                // A rewarded ad is reused only when an entry exists and the SDK still reports it
                // available. The caller then gets a new, already-completed future wrapping that
                // existing entry, and no load is made.
                if (rewardedAds.containsKey(instanceId) && IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)) {
                    fetchableFuture = SettableFuture.create();
                    fetchableFuture.set(new DisplayableFetchResult(rewardedAds.get(instanceId)));
                    return fetchableFuture;
                }

                RewardedAd rewardedAd = new RewardedAd(instanceId);
                // The entry is stored before the load is requested, so the load callbacks can find
                // it by instance id.
                rewardedAds.put(instanceId, rewardedAd);
                IronSource.loadISDemandOnlyRewardedVideo(instanceId);
                return rewardedAd.fetchFuture;
            default:
                // Any other ad type gets an immediately failed INTERNAL result.
                fetchableFuture = SettableFuture.create();
                fetchableFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type")));
                return fetchableFuture;
        }
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "IronSource SDK v%s called with gdprConsent = %s", SDKUtils.getSDKVersion(), gdprConsent));
        // The reflective lookup for setConsent(boolean) runs only once; its outcome is cached in
        // consentSupported for later calls.
        if (consentSupported == null) {
            consentSupported = new AtomicBoolean(false);
            try {
                IronSource.class.getMethod("setConsent", new Class[]{Boolean.TYPE});
                consentSupported.set(true);
            } catch (NoSuchMethodException e) {
            }
        }
        if (consentSupported.get()) {
            // A value of 0 withholds consent and 1 grants it. Any other value changes nothing and
            // returns without logging the message below.
            switch (gdprConsent) {
                case 0:
                    IronSource.setConsent(false);
                    return;
                case 1:
                    IronSource.setConsent(true);
                    return;
                default:
                    return;
            }
        }
        // Reached only when the SDK has no setConsent method, in which case consent is logged but
        // never forwarded.
        Logger.debug(String.format(Locale.ENGLISH, "This version of IronSource SDK - v%s - is not supporting GDPR yet.\nPlease update to 6.7.9 or higher", SDKUtils.getSDKVersion()));
    }
}
