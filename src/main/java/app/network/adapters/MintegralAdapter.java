/*
 * Connects the Mintegral SDK to mediation for interstitial and rewarded video. onInit reads the
 * app id, app key and placements, and onStart then initialises the SDK with those credentials and
 * reads the buyer uid that programmatic session info needs. A fetch is loaded on the UI thread
 * executor. It uses a bid handler loaded from markup when the fetch options carry a PMNAd, and a
 * plain handler otherwise. Each load makes a holder whose futures the SDK listener settles, and
 * the holder's fetch future is forwarded to the caller's future. show() creates the AdDisplay that
 * the listener later feeds with display, click, reward and close events.
 */
package app.network.adapters;

import sdk.core.mediation.concurrency.futures.FutureBridge;
import app.mediation.adtypes.AdTypeNetworkSets;

import android.app.Application;
import android.text.TextUtils;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGBidInterstitialVideoHandler;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.mtgbid.out.BidManager;
import com.mintegral.msdk.out.ChannelManager;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGBidRewardVideoHandler;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;

public class MintegralAdapter extends ProgrammaticNetworkAdapter {

    /**
     * Static and shared by every adapter instance. getAllAdTypeCapabilities returns this same set
     * object, not a copy.
     */
    public static final EnumSet<Constants.AdType> adTypeCapabilities = EnumSet.of(INTERSTITIAL, REWARDED);
    /**
     * Empty until onInit adds the types that have placements, so getConfiguredAdTypeCapabilities
     * reports nothing before then.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Set by onInit. It stays null if onInit throws before reaching its assignment, and onStart
     * and getProgrammaticSessionInfo read it.
     */
    public String appId;
    public String appKey;
    /**
     * Null until onStart has initialised the SDK, so getProgrammaticSessionInfo returns null
     * before start.
     */
    public String buyerUid;
    // 1 plays videos muted, 2 plays them with sound
    public int muteMode = 2;

    @Override
    public boolean areCredentialsAvailable() {
        // Null and "" both count as missing under TextUtils.isEmpty, so both values must be
        // non-empty.
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }

    @Override
    public List<String> getActivities() {
        // isOnBoard probes for the first of these class names to decide whether the SDK is
        // bundled.
        return Arrays.asList(
                "com.mintegral.msdk.activity.MTGCommonActivity", 
                "com.mintegral.msdk.reward.player.MTGRewardVideoActivity");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return adTypeCapabilities;
    }

    @Override
    public EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities() {
        // Holds the same two types as adTypeCapabilities, but as a new set built on each call.
        return EnumSet.of(INTERSTITIAL, REWARDED);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public List<String> getCredentialsInfo() {
        // The values are shown unmasked, and an unset field appears as the text "null" through
        // string concatenation.
        return Arrays.asList("App ID: " + appId, "App Key: " + appKey);
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_mintegral;
    }

    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }


    @Override
    public String getMarketingVersion() {
        // Looks up the SDK's version field by class and field name given as strings, with "0"
        // passed as the third argument.
        return Utils.getValueWithoutInlining("com.mintegral.msdk.out.MTGConfiguration", "SDK_VERSION", "0");
    }

    @Override
    public Network getNetwork() {
        return Network.MINTEGRAL;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE");
    }

    @Override
    public ProgrammaticSessionInfo getProgrammaticSessionInfo(NetworkModel networkModel) {
        // Both a placement id and a buyer uid are required. The session pairs appId with buyerUid,
        // and appKey is not included.
        if (!TextUtils.isEmpty(networkModel.getPlacementId()) && !TextUtils.isEmpty(buyerUid)) {
            return new ProgrammaticSessionInfo(appId, buyerUid);
        }
        return null;
    }

    @Override
    public boolean isOnBoard() {
        return Utils.classExists("com.mintegral.msdk.activity.MTGCommonActivity");
    }

    @Override
    public void muteAdsOnStart(boolean mute) {
        // true maps to 1 (muted) and false to 2 (sound). Each load reads muteMode when it creates
        // its handler, so a change affects only later fetches.
        muteMode = mute ? 1 : 2;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        // Checks run in order: app id, then app key, then placements. The first missing value
        // throws, and later fields keep their previous values; for example, a missing app id
        // leaves appKey unset.
        appId = getConfiguration().getValue("app_id");
        if (TextUtils.isEmpty(appId)) {
            throw new NetworkAdapter.ConfigurationError("No App ID for Mintegral");
        }

        appKey = getConfiguration().getValue("app_key");
        if (TextUtils.isEmpty(appKey)) {
            throw new NetworkAdapter.ConfigurationError("No App key for Mintegral");
        }

        AdTypeNetworkSets placementIds = getConfiguration().getPlacementIds();
        // Fails the whole init when this check is false. The two checks below then record each
        // type on its own.
        if (!placementIds.hasNetworksFor(REWARDED, INTERSTITIAL)) {
            throw new ConfigurationError("No placements for Mintegral");
        }

        // configuredAdTypes only grows. Being an EnumSet, a repeated onInit adds no duplicates.
        if (placementIds.hasNetworksFor(INTERSTITIAL)) {
            configuredAdTypes.add(INTERSTITIAL);
        }

        if (placementIds.hasNetworksFor(REWARDED)) {
            configuredAdTypes.add(REWARDED);
        }
    }

    @Override
    public void onStart() {
        // Builds the SDK configuration from the appId and appKey set by onInit, so onInit must
        // have succeeded first.
        com.mintegral.msdk.system.a mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        Map map = mIntegralSDK.getMTGConfigurationMap(this.appId, this.appKey);
        // The channel is set before init is called.
        ChannelManager.setChannel("Y+H6DFttYrPQYcI2+F2F+F5/Hv==");
        // The cast requires the context reference to hold an Application instance; any other type
        // throws ClassCastException here.
        mIntegralSDK.init(map, (Application) getContextReference().getApp());
        // Read only after init. getProgrammaticSessionInfo returns null while this is empty.
        buyerUid = BidManager.getBuyerUid(getContextReference().getApp());
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        final Constants.AdType adType = fetchOptions.getAdType();
        final String networkInstanceId = fetchOptions.getNetworkInstanceId();

        // An empty instance id fails at once with CONFIGURATION_ERROR. No SDK call is made, and
        // the future is already done when it is returned.
        if (TextUtils.isEmpty(networkInstanceId)) {
            future.set(new DisplayableFetchResult(
                    new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found."))
            );
            return future;
        }

        // For the two supported types the future is returned still pending. It is completed later,
        // when the listener settles the holder and FutureBridge forwards the result.
        switch (adType) {
            case REWARDED: {

                uiThreadExecutorService.submit(() -> loadRewardVideo(fetchOptions, networkInstanceId, future));

                break;
            }
            case INTERSTITIAL: {
                uiThreadExecutorService.submit(() -> loadInterstitial(fetchOptions, networkInstanceId, future));
                break;
            }
            // Any type other than REWARDED or INTERSTITIAL fails immediately with UNKNOWN.
            default: {
                future.set(new DisplayableFetchResult(
                        new FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - " + adType)));
                break;
            }
        }
        return future;
    }

    /**
     * A PMNAd selects the bid path, which calls loadFromBid with its markup; otherwise a plain
     * load() is used. The holder gets exactly one non-null handler, and isAvailable and play
     * choose between handlers on that basis.
     */
    private void loadInterstitial(FetchOptions fetchOptions, String networkInstanceId,
                                  SettableFuture<DisplayableFetchResult> future) {
        final PMNAd pmnAd = fetchOptions.getPMNAd();

        final MintegralInterstitialHolder holder;
        if (pmnAd != null) {
            final MTGBidInterstitialVideoHandler bidMtgInterstitialVideoHandler = new MTGBidInterstitialVideoHandler(this.getContextReference().getApp(), null, networkInstanceId);
            // Mute mode and the listener are attached before loading, so the load callbacks reach
            // the holder.
            bidMtgInterstitialVideoHandler.playVideoMute(muteMode);
            holder = new MintegralInterstitialHolder(null, bidMtgInterstitialVideoHandler);
            bidMtgInterstitialVideoHandler.setInterstitialVideoListener(new MintegralAdapter.MintegralInterstitialListener(holder, pmnAd));
            bidMtgInterstitialVideoHandler.loadFromBid(pmnAd.getMarkup());
        } else {
            final MTGInterstitialVideoHandler mtgInterstitialVideoHandler = new MTGInterstitialVideoHandler(this.getContextReference().getApp(), null, networkInstanceId);
            mtgInterstitialVideoHandler.playVideoMute(muteMode);
            holder = new MintegralInterstitialHolder(mtgInterstitialVideoHandler, null);
            mtgInterstitialVideoHandler.setInterstitialVideoListener(new MintegralAdapter.MintegralInterstitialListener(holder, null));
            mtgInterstitialVideoHandler.load();
        }

        // Links holder.future, which the listener settles through loaded(), to the future the
        // caller already holds, using executorService.
        FutureBridge.forward(holder.future, future, this.executorService);
    }

    /**
     * Mirrors loadInterstitial with the rewarded handlers. A PMNAd picks the bid handler, and its
     * absence picks the plain one.
     */
    private void loadRewardVideo(FetchOptions fetchOptions, String networkInstanceId,
                                 SettableFuture<DisplayableFetchResult> future) {
        final PMNAd pmnAd = fetchOptions.getPMNAd();

        final MintegralRewardHolder holder;
       if (pmnAd != null) {
            final MTGBidRewardVideoHandler bidMtgRewardVideoHandler = new MTGBidRewardVideoHandler(this.getContextReference().getApp(), null, networkInstanceId);
            bidMtgRewardVideoHandler.playVideoMute(muteMode);
            holder = new MintegralRewardHolder(null, bidMtgRewardVideoHandler);
            bidMtgRewardVideoHandler.setRewardVideoListener(new MintegralAdapter.MintegralRewardListener(holder, pmnAd));
            bidMtgRewardVideoHandler.loadFromBid(pmnAd.getMarkup());
        } else {
            final MTGRewardVideoHandler mtgRewardVideoHandler = new MTGRewardVideoHandler(this.getContextReference().getApp(), null, networkInstanceId);
            mtgRewardVideoHandler.playVideoMute(muteMode);
            holder = new MintegralRewardHolder(mtgRewardVideoHandler, null);
            mtgRewardVideoHandler.setRewardVideoListener(new MintegralAdapter.MintegralRewardListener(holder, null));
            mtgRewardVideoHandler.load();
        }

        FutureBridge.forward(holder.future, future, this.executorService);
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        com.mintegral.msdk.system.a mIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        switch (gdprConsent) {
            case 1: {
                mIntegralSDK.setConsentStatus(getContextReference().getApp(), 1);
                break;
            }
            case 0:
                mIntegralSDK.setConsentStatus(getContextReference().getApp(), 0);
                break;
            default:
        }
    }

    /**
     * Shared base for the two holders. It owns the fetch, availability and close futures, and the
     * listener completes them once per fetch through loaded() and onAdClose.
     */
    public abstract static class MintegralFetchHolder implements CachedAd {
        public final SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        public final EventStream<DisplayResult> displayEventStream = EventStream.create();
        public final SettableFuture<Boolean> isAvailableFuture = SettableFuture.create();
        public final EventStream<AdDisplay> adDisplayEvents = EventStream.create();
        public final SettableFuture<Boolean> closeFuture = SettableFuture.create();
        /**
         * The AdDisplay of the show, null until show() runs. The listener reports to it.
         */
        public AdDisplay adDisplay;

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            // A new AdDisplay is built on each show and replaces any earlier one. Click, close and
            // reward callbacks use this field, so they need show() to have run first.
            adDisplay = AdDisplay.newBuilder().build();
            // The display is published before play() starts the SDK, so observers have it before
            // any SDK callback can arrive.
            adDisplayEvents.sendEvent(adDisplay);
            play();
            return adDisplay;
        }

        /**
         * Shows the ad through the non-null handler.
         */
        protected abstract void play();

        /**
         * Settles the fetch: this holder when loaded, otherwise a no fill with the SDK's message.
         */
        void loaded(boolean available, String errorMsg) {
            // Records availability in isAvailableFuture as well as settling the fetch. For
            // example, loaded(false, "no ads") gives a NO_FILL failure carrying "no ads".
            isAvailableFuture.set(available);
            future.set(available ? new DisplayableFetchResult(this)
                    : new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, errorMsg)));
        }

        void shown(DisplayResult displayResult) {
            // The same result goes both to the current show's AdDisplay and to the holder-wide
            // stream. adDisplay must already be set by show().
            adDisplay.displayEventStream.sendEvent(displayResult);
            displayEventStream.sendEvent(displayResult);
        }
    }

    public static class MintegralInterstitialHolder extends MintegralFetchHolder {
        public MTGInterstitialVideoHandler interstitialAd;
        public MTGBidInterstitialVideoHandler bidInterstitialAd;
         public MintegralInterstitialHolder(MTGInterstitialVideoHandler interstitialAd, MTGBidInterstitialVideoHandler bidInterstitialAd) {
             this.interstitialAd = interstitialAd;
             this.bidInterstitialAd = bidInterstitialAd;
        }
        
        @Override
        public boolean isAvailable() {
            // The plain handler is asked isReady and the bid handler isBidReady, depending on
            // which one the constructor received.
            return interstitialAd != null ? interstitialAd.isReady() : bidInterstitialAd.isBidReady();
        }

        @Override
        protected void play() {
            // Uses the same non-null test as isAvailable: a plain handler calls show(), and a bid
            // handler calls showFromBid().
            if (interstitialAd != null) {
                interstitialAd.show();
            } else {
                bidInterstitialAd.showFromBid();
            }
        }
    }

    public static class MintegralRewardHolder extends MintegralFetchHolder {
        public MTGRewardVideoHandler rewardedAd;
        public MTGBidRewardVideoHandler bidRewardedAd;
         public MintegralRewardHolder(MTGRewardVideoHandler rewardedAd, MTGBidRewardVideoHandler bidRewardedAd) {
            this.rewardedAd = rewardedAd;
            this.bidRewardedAd = bidRewardedAd;
        }
        
        @Override
        public boolean isAvailable() {
            // Checks a plain handler with isReady and a bid handler with isBidReady, matching
            // whichever one the load created.
            return rewardedAd != null ? rewardedAd.isReady() : bidRewardedAd.isBidReady();
        }

        @Override
        protected void play() {
            // A plain handler calls show(), and a bid handler calls showFromBid().
            if (rewardedAd != null) {
                rewardedAd.show();
            } else {
                bidRewardedAd.showFromBid();
            }
        }
    }

    /**
     * Inner class that turns interstitial SDK callbacks into holder updates. It is registered on
     * the handler before load().
     */
    public class MintegralInterstitialListener implements InterstitialVideoListener {
        private MintegralInterstitialHolder holder;
        private PMNAd pmnAd;

         public MintegralInterstitialListener(final MintegralInterstitialHolder holder, final PMNAd pmnAd) {
            this.holder = holder;
            this.pmnAd = pmnAd;
        }

        @Override
        public void onVideoLoadSuccess(String unitId) {
            // unitId is not used. A successful load settles the fetch with the holder itself and
            // no error message.
            holder.loaded(true, null);
        }

        @Override
        public void onVideoLoadFail(String errorMsg) {
            // The SDK's message becomes the text of the NO_FILL failure.
            holder.loaded(false, errorMsg);
        }

        @Override
        public void onAdShow() {
            holder.shown(DisplayResult.SUCCESS);
        }

        @Override
        public void onShowFail(String errorMsg) {
            // A failed show is reported as INTERNAL_ERROR with RequestFailure.UNKNOWN, carrying
            // the SDK's message.
            holder.shown(new DisplayResult(new DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR, errorMsg, RequestFailure.UNKNOWN)));
        }

        @Override
        public void onVideoAdClicked(String unitId) {
            // Goes to the AdDisplay of the current show, so it relies on show() having set it.
            holder.adDisplay.clickEventStream.sendEvent(true);
        }

        @Override
        public void onAdClose(boolean isCompleteView) {
            // isCompleteView is not used for interstitials. The show's close listener is completed
            // first, then the holder's closeFuture.
            holder.adDisplay.closeListener.set(true);
            holder.closeFuture.set(true);
        }
    }

    /**
     * Rewarded counterpart of the interstitial listener. It differs only in onAdClose, which also
     * settles the reward.
     */
    public class MintegralRewardListener implements RewardVideoListener {
        private MintegralRewardHolder holder;
        private PMNAd pmnAd;

         public MintegralRewardListener(final MintegralRewardHolder holder, final PMNAd pmnAd) {
            this.holder = holder;
            this.pmnAd = pmnAd;
        }

        @Override
        public void onVideoLoadSuccess(String unitId) {
            // Settles the fetch with the holder as the result.
            holder.loaded(true, null);
        }

        @Override
        public void onVideoLoadFail(String errorMsg) {
            // Turns the SDK's error message into a NO_FILL failure.
            holder.loaded(false, errorMsg);
        }

        @Override
        public void onAdShow() {
            // Sends SUCCESS to both the show's stream and the holder's stream.
            holder.shown(DisplayResult.SUCCESS);
        }

        @Override
        public void onShowFail(String errorMsg) {
            // Reported the same way as an interstitial show failure: INTERNAL_ERROR with UNKNOWN.
            holder.shown(new DisplayResult(new DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR, errorMsg, RequestFailure.UNKNOWN)));
        }

        @Override
        public void onVideoAdClicked(String unitId) {
            // Sends true on the current show's click stream.
            holder.adDisplay.clickEventStream.sendEvent(true);
        }

        /**
         * rewardName and rewardAmount are not read. Only whether the view completed decides the
         * reward.
         */
        @Override
        public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
            // The reward is settled before the close: a view closed before completion gets none.
            holder.adDisplay.rewardListener.set(isCompleteView);
            holder.adDisplay.closeListener.set(true);
            holder.closeFuture.set(true);
        }
    }
}
