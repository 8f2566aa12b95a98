/*
 * Receives the outcome of a Vungle banner load and turns it into the fetch result that
 * performNetworkFetch returned. On success it hands back the cached banner itself as displayable.
 * On failure it reports NO_FILL on both the display stream and the fetch future.
 */
package vungle.adapter.banner;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.vungle.warren.LoadAdCallback;

public final class BannerLoadCallback implements LoadAdCallback {
    public final VungleCachedBannerAd bannerAd;
    public final SettableFuture<DisplayableFetchResult> fetchResult;

    public BannerLoadCallback(VungleCachedBannerAd bannerAd, SettableFuture<DisplayableFetchResult> fetchResult) {
        this.bannerAd = bannerAd;
        this.fetchResult = fetchResult;
    }
    
    @Override
    public void onAdLoad(final String id) {
        Logger.debug("VungleCachedBannerAd - onAdLoad() triggered");
        // The future resolves to the cached ad, whose show() later takes the loaded view from the
        // SDK.
        fetchResult.set(new DisplayableFetchResult(bannerAd));
    }
    
    @Override
    public void onError(final String id, final Throwable cause) {
        Logger.debug("VungleCachedBannerAd - onError() triggered - " + cause.getMessage());
        // As for the other banners, a failed load is also sent on the display stream.
        bannerAd.adDisplay.displayEventStream.sendEvent(new DisplayResult(
                new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, cause.getMessage(), RequestFailure.NO_FILL)));
        // Every load error counts as NO_FILL and carries the SDK's message text.
        fetchResult.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, cause.getMessage())));
    }
}
