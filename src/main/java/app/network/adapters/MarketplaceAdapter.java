/*
 * Mediation adapter for the exchange's own demand. performNetworkFetch takes the ad markup from
 * the exchange bid in the FetchOptions. It completes the returned future at once, with either a
 * MarketplaceCachedAd or a CONFIGURATION_ERROR failure. The cached ad renders that markup through
 * AdRenderer the first time it is shown. Every later show gets NOT_READY. The remaining overrides
 * report fixed capabilities: no credentials, no activities, only the internet permission, and
 * interstitial, rewarded and banner ad types.
 */
package app.network.adapters;

import android.text.TextUtils;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;

import sdk.core.internal.marketplace.ExchangeBid;
import sdk.core.renderer.AdRenderer;
import vendor.marketplace.sdk.bidding.BidClient;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * The exchange's own adapter: its fetch takes the ad of the exchange bid, and its show renders the
 * ad's markup.
 */
public class MarketplaceAdapter extends NetworkAdapter {

    public final BidClient bidClient = new BidClient();

    @Override
    public boolean areCredentialsAvailable() {
        // Returns true unconditionally, since the adapter uses no credentials; getCredentialsInfo
        // accordingly lists none.
        return true;
    }

    @Override
    public List<String> getActivities() {
        return Collections.emptyList();
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        // The configured set is always the full capability set, so nothing here narrows which of
        // the three ad types are served.
        return getAllAdTypeCapabilities();
    }

    @Override
    public List<String> getCredentialsInfo() {
        return Collections.emptyList();
    }

    /**
     * No icon.
     */
    @Override
    public int getIconResource() {
        return 0;
    }

    @Override
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    @Override
    public String getMarketingVersion() {
        return BidClient.VERSION;
    }

    @Override
    public Network getNetwork() {
        return Network.FYBERMARKETPLACE;
    }

    @Override
    public List<String> getPermissions() {
        return Collections.singletonList("android.permission.INTERNET");
    }

    @Override
    public boolean isOnBoard() {
        return true;
    }

    @Override
    public void muteAdsOnStart(boolean muteOnStart) {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        // The exchange gets the consent with each auction request, from the privacy preferences.
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        ExchangeBid exchangeBid = fetchOptions.getExchangeBid();
        // The markup is read from the "markup" field of the bid body's "ad" entry; with no
        // exchange bid the markup stays null.
        String markup = exchangeBid != null ? Utils.getJSONEntryOrEmpty(exchangeBid.body, "ad").optString("markup") : null;
        // TextUtils.isEmpty covers both a null and a "" markup, so a missing bid and an ad without
        // markup fail the same way.
        if (TextUtils.isEmpty(markup)) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No exchange ad")));
        } else {
            future.set(new DisplayableFetchResult(new MarketplaceCachedAd(markup, fetchOptions.getAdType())));
        }
        // The future is already complete when returned, so a listener the caller adds later runs
        // at once through AbstractFuture.addListener.
        return future;
    }

    /**
     * An exchange ad, shown once.
     */
    public static class MarketplaceCachedAd implements CachedAd {
        public final String markup;
        public final Constants.AdType adType;
        /**
         * Guarded by this object's lock; it turns true on the first show and never turns back,
         * which makes isAvailable false from then on.
         */
        private boolean shown;

        public MarketplaceCachedAd(String markup, Constants.AdType adType) {
            this.markup = markup;
            this.adType = adType;
        }

        @Override
        public synchronized boolean isAvailable() {
            return !shown;
        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest) {
            AdDisplay adDisplay = AdDisplay.newBuilder().build();
            // Checking and setting the flag under one lock means that when two threads show at
            // once, only one of them renders. The other's display stream gets NOT_READY, which
            // completes its adDisplayedListener with false.
            synchronized (this) {
                if (shown) {
                    adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                    return adDisplay;
                }
                shown = true;
            }
            // Rendering runs outside the lock, so a slow render does not block isAvailable; the
            // boolean is true only for REWARDED ads.
            AdRenderer.render(markup, adType == Constants.AdType.REWARDED, adDisplay);
            return adDisplay;
        }
    }
}
