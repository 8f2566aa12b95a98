/*
 * Connects the Tapjoy SDK to mediation for interstitial and rewarded placements. onInit validates
 * the SDK key and placements, records the configured types and starts an asynchronous connect, and
 * the connect listener reports the outcome through adapterStarted. performNetworkFetch rejects
 * unconfigured types, a missing connection or an empty instance id. Otherwise it requests
 * placement content, attaching auction data taken from programmatic markup when present, and the
 * placement listener settles the fetch future. show() creates the AdDisplay and runs the display
 * on the UI thread, and the listeners then push display, click, reward and close events into it.
 */
package app.network.adapters;

import app.mediation.adtypes.AdTypeNetworkSets;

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
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.json.JSONObject;

import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;

public class TapjoyAdapter extends ProgrammaticNetworkAdapter {
    /**
     * Filled by onInit. performNetworkFetch rejects any type that is not in this set.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * Set in onInit and later paired with userToken in programmatic session info.
     */
    public String sdkKey;
    /**
     * Fetched lazily by getProgrammaticSessionInfo. It stays null until a fetch succeeds.
     */
    public String userToken;

    /**
     * Created on the first setGdprConsent call, which stores the result of the version check for
     * later calls.
     */
    public AtomicBoolean gdprSupported;
    @Override
    public boolean areCredentialsAvailable() {
        // Reads the configuration directly rather than the sdkKey field, so it gives an answer
        // even before onInit runs.
        return !isConfigEmpty("sdk_key");
    }

    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.tapjoy.TJAdUnitActivity",
                "com.tapjoy.TJContentActivity");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // Lists the same two types as the programmatic capabilities, in a new set built on each
        // call.
        return EnumSet.of(REWARDED, INTERSTITIAL);
    }


    @Override
    public EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities() {
        return EnumSet.of(INTERSTITIAL, REWARDED);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public List<String> getCredentialsInfo() {
        // Taken from the configuration, so it does not depend on onInit having stored sdkKey.
        return Collections.singletonList("SDK key: " + getConfiguration().getValue("sdk_key"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_tapjoy;
    }

    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_name;
    }

    @Override
    public String getMarketingVersion() {
        return Tapjoy.getVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.TAPJOY;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET");
    }


    @Override
    public ProgrammaticSessionInfo getProgrammaticSessionInfo(NetworkModel networkModel) {
        // The token is fetched at most until it succeeds. A thrown error is swallowed and leaves
        // the field null, so the next call tries again, and session info may carry a null token
        // meanwhile.
        if (userToken == null) {
            try {
                userToken = Tapjoy.getUserToken();
            } catch (Throwable ignored) {
            }
        }

        // The token lookup above runs even when the placement id is empty and null is returned.
        if (TextUtils.isEmpty(networkModel.getPlacementId())) {
            return null;
        }

        return new ProgrammaticSessionInfo(sdkKey, userToken);
    }

    @Override
    public boolean isAdapterStartAsync() {
        // true means start completes later, when TapjoyConnectListener sets adapterStarted after
        // the connect that onInit begins.
        return true;
    }

    @Override
    public boolean isOnBoard() {
        return Utils.classExists("com.tapjoy.Tapjoy");
    }

    @Override
    public void muteAdsOnStart(boolean mute) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @SneakyThrows
    @Override
    public void onInit() {
        // Checks run in order: application context, SDK key, then placements. The first failure
        // throws before Tapjoy.connect is reached.
        if (getContextReference().getApp() == null) {
            throw new ConfigurationError("There is no application context, something went wrong. Tapjoy will not be enabled for this session");
        }

        sdkKey = getConfiguration().getValue("sdk_key");
        if (TextUtils.isEmpty(sdkKey)) {
            throw new ConfigurationError("No SDK Key for Tapjoy");
        }

        AdTypeNetworkSets placementIds = getConfiguration().getPlacementIds();
        if (!placementIds.hasNetworksFor(REWARDED, INTERSTITIAL)) {
            throw new ConfigurationError("No placement for Tapjoy");
        }

        if (placementIds.hasNetworksFor(INTERSTITIAL)) {
            configuredAdTypes.add(INTERSTITIAL);
        }

        if (placementIds.hasNetworksFor(REWARDED)) {
            configuredAdTypes.add(REWARDED);
        }

        // Starts empty. Logging is added to the flags, and SDK debug mode turned on, only when the
        // mediation Logger is enabled.
        Hashtable<String, Object> connectFlags = new Hashtable<>();

        if (Logger.isEnabled()) {
            connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
            Tapjoy.setDebugEnabled(true);
        }

        // Connects asynchronously; TapjoyConnectListener reports the result. This is why onStart
        // has no work to do.
        Tapjoy.connect(getContextReference().getApp(), sdkKey,
                connectFlags,
                new TapjoyConnectListener());
    }

    @Override
    public void onStart() {
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> future = SettableFuture.create();

        Constants.AdType adType = fetchOptions.getAdType();
        // Any type other than REWARDED is handled with the non-video listener.
        boolean rewarded = adType == Constants.AdType.REWARDED;

        String networkInstanceId = fetchOptions.getNetworkInstanceId();
        PMNAd pmnAd = fetchOptions.getPMNAd();

        // Checks run in order: configured type, then connection, then instance id. Each failure
        // completes the future at once and returns it without contacting the placement.
        if (!configuredAdTypes.contains(adType)) {
            future.set(new DisplayableFetchResult(
                    new FetchFailure(RequestFailure.INTERNAL, "Unsupported Creative Type"))
            );
            return future;
        }

        if (!Tapjoy.isConnected()) {
            future.set(new DisplayableFetchResult(
                    new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Not connected to Tapjoy")));
            return future;
        }

        if (TextUtils.isEmpty(networkInstanceId)) {
            future.set(new DisplayableFetchResult(
                    new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return future;
        }

        // Rewarded fetches get the video listener, which also settles the reward. Others get the
        // plain placement listener.
        TapjoyCachedAd tapjoyCachedAd = new TapjoyCachedAd(future, pmnAd, rewarded);
        TJPlacement placement =  Tapjoy.getPlacement(networkInstanceId,
                tapjoyCachedAd.rewarded ? new TapjoyVideoPlacementListener(tapjoyCachedAd) :
                        new TapjoyPlacementListener(tapjoyCachedAd));
        placement.setMediationName("heyzap");
        placement.setAdapterVersion("1.0");
        // Auction data is attached only when the PMNAd markup yields both an id and ext_data.
        HashMap responseData = getResponseData(tapjoyCachedAd.pmnAd);
        if (responseData != null) {
            placement.setAuctionData(responseData);
        }
        // The listener settles the future asynchronously. tapjoyCachedAd.future is the same object
        // created at the top of the method.
        placement.requestContent();
        return tapjoyCachedAd.future;
    }

    // Auction data taken from the programmatic markup, or null when it lacks an id or ext_data
    private HashMap getResponseData(PMNAd pmnAd) {
        HashMap hashMap = null;
        if (pmnAd != null) {
            String markup = pmnAd.getMarkup();
            JSONObject jsonObject = null;
            try {
                // Markup that does not parse as JSON is swallowed, leaving jsonObject null and
                // giving null auction data.
                jsonObject = new JSONObject(markup);
            } catch (Throwable ignored) {
            }

            if (jsonObject != null) {
                String crid = jsonObject.optString("id");
                String extData = jsonObject.optString("ext_data");
                // For example, {"id":"a","ext_data":"b"} yields a map of both keys. If either is
                // absent, optString returns "" and the method returns null.
                if (!TextUtils.isEmpty(extData) && !TextUtils.isEmpty(crid)) {
                    hashMap = new HashMap();
                    hashMap.put("id", crid);
                    hashMap.put("ext_data", extData);
                    return hashMap;
                }
            }
        }
        return hashMap;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with gdprConsent = %s",
                Tapjoy.getVersion(), gdprConsent));

        // The SDK version comparison runs once and is reused by later calls.
        if (gdprSupported == null) {
            gdprSupported = new AtomicBoolean(false);
            gdprSupported.set(Utils.isSemVersionEqualOrGreaterThan(Tapjoy.getVersion(), "12.6.0"));
        }

        if (gdprSupported.get()) {
            // -1 is skipped and any other value is passed as text, so 1 becomes "1".
            if (gdprConsent != -1) {
                Tapjoy.getPrivacyPolicy().setUserConsent(Integer.toString(gdprConsent));
            }
        } else {
            Logger.warn(String.format(Locale.ENGLISH,
                    "This version of Tapjoy SDK - v%s - is not supporting GDPR or contains deprecated methods.\nPlease update to 12.6.0+",
                    Tapjoy.getVersion()));
        }
    }

    /**
     * The cached result of one fetch. placement stays null until onContentReady stores it, and
     * adDisplay stays null until show() runs.
     */
    public class TapjoyCachedAd implements CachedAd {
        public SettableFuture<DisplayableFetchResult> future;
        public AdDisplay adDisplay;
        public PMNAd pmnAd;
        public TJPlacement placement;
        public boolean rewarded;

         public TapjoyCachedAd(SettableFuture<DisplayableFetchResult> future, PMNAd pmnAd, boolean rewarded) {
            this.future = future;
            this.pmnAd = pmnAd;
            this.rewarded = rewarded;
        }

        /**
         * A missing placement or missing content sends NOT_READY to the current AdDisplay and logs
         * an error instead of showing.
         */
        private void showAd() {
            if(placement == null) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("Tapjoy ad is null. Load the ad first.");
                return;
            }

            if (!placement.isContentAvailable()) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("No content available for Tapjoy. Ad will not be displayed.");
                return;
            }
            placement.showContent();
        }

        @Override
        public boolean isAvailable() {
            // Reads placement, which onContentReady sets before it completes the fetch future.
            return placement.isContentAvailable();
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            // A new AdDisplay is created per show. showAd runs on the UI thread, so this returns
            // before any display outcome is known.
            adDisplay = new AdDisplay(AdDisplay.newBuilder());
            uiThreadExecutorService.submit(() -> showAd());
            return adDisplay;
        }

    }

    /**
     * Extends the placement listener for rewarded fetches. It adds reward handling on completion
     * and on dismiss.
     */
    public class TapjoyVideoPlacementListener extends TapjoyPlacementListener implements TJVideoListener {
        private TapjoyCachedAd cachedAd;

         public TapjoyVideoPlacementListener(final TapjoyCachedAd cachedAd) {
            super(cachedAd);
            this.cachedAd = cachedAd;
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            // No reward yet means the video was closed before completion.
            if (!cachedAd.adDisplay.rewardListener.isDone()) {
                cachedAd.adDisplay.rewardListener.set(false);
            }
            cachedAd.adDisplay.closeListener.set(true);
        }

        @Override
        public void onVideoComplete(TJPlacement placement) {
            // Marks the reward earned, so onContentDismiss finds rewardListener already done and
            // does not set it to false.
            cachedAd.adDisplay.rewardListener.set(true);
        }

    }

    public class TapjoyPlacementListener implements TJPlacementListener {
        private TapjoyCachedAd cachedAd;

         public TapjoyPlacementListener(final TapjoyCachedAd cachedAd) {
            this.cachedAd = cachedAd;
        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            // With content, onContentReady follows and completes the fetch.
            if (!placement.isContentAvailable()) {
                // A successful request without available content ends the fetch as NO_FILL.
                cachedAd.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content")));
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            // Ends the fetch as UNKNOWN, carrying Tapjoy's error message.
            cachedAd.future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, error.message)));
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            // The placement is stored before the future completes, so isAvailable and showAd can
            // see it as soon as the fetch result arrives.
            cachedAd.placement = placement;
            cachedAd.future.set(new DisplayableFetchResult(cachedAd));
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            // Sends SUCCESS to the AdDisplay created by show().
            cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void onClick(TJPlacement placement) {
            cachedAd.adDisplay.clickEventStream.sendEvent(true);
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            // The plain listener only closes the display. The video subclass also settles the
            // reward here.
            cachedAd.adDisplay.closeListener.set(true);
        }

    }

    public class TapjoyConnectListener implements TJConnectListener {

        @Override
        public void onConnectSuccess() {
            // Reports the start outcome asynchronously. Success sets adapterStarted to true and
            // failure sets it to false.
            adapterStarted.set(true);
        }

        @Override
        public void onConnectFailure() {
            adapterStarted.set(false);
        }

    }
}
