/*
 * Bridges Facebook banner callbacks to FairBid mediation. A successful load completes the fetch
 * future with the cached banner, and an error reports a failed display, destroys the banner and
 * completes the same future with a fetch failure. Clicks and impressions are passed on to the
 * cached ad's display event streams.
 */
package app.cache.banner;

import facebook.cache.FacebookNetworkAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;

import org.jetbrains.annotations.NotNull;

public final class BannerAdListener implements AdListener {

  @NotNull public final FacebookCachedBannerAd cachedBannerAd;
  @NotNull public final SettableFuture<DisplayableFetchResult> fetchResult;

  public BannerAdListener(@NotNull FacebookCachedBannerAd cachedBannerAd, @NotNull SettableFuture<DisplayableFetchResult> fetchResult) {
    this.cachedBannerAd = cachedBannerAd;
    this.fetchResult = fetchResult;
  }

  @Override public void onAdLoaded(@NotNull Ad ad) {
    Logger.debug("FacebookCachedBannerAd - onLoad() triggered");
    // The future resolves to the cached ad itself, so the caller receives an object it can
    // display.
    fetchResult.set(new DisplayableFetchResult(cachedBannerAd));
  }

  @Override public void onError(@NotNull Ad ad, @NotNull AdError adError) {
    Logger.debug("FacebookCachedBannerAd - onError() triggered - " + adError.getErrorCode() + " - "
        + adError.getErrorMessage() + ".");
    DisplayResult displayResult = new DisplayResult(
        new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, adError.getErrorMessage(),
            FacebookNetworkAdapter.toRequestFailure(adError)));
    // The failure goes to the display stream first, then the banner is destroyed. The fetch future
    // is completed last, with the same mapped failure and message.
    cachedBannerAd.adDisplay.displayEventStream.sendEvent(displayResult);
    cachedBannerAd.bannerAd.destroy();
    fetchResult.set(new DisplayableFetchResult(
        new FetchFailure(FacebookNetworkAdapter.toRequestFailure(adError), adError.getErrorMessage())));
  }

  @Override public void onAdClicked(@NotNull Ad ad) {
    Logger.debug("FacebookCachedBannerAd - onClick() triggered");
    // Each click is sent as a true value.
    cachedBannerAd.adDisplay.clickEventStream.sendEvent(true);
  }

  @Override public void onLoggingImpression(@NotNull Ad ad) {
    Logger.debug("FacebookCachedBannerAd - onImpression() triggered");
    // A logged impression counts as a successful display.
    cachedBannerAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
  }
}
