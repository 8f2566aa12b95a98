/*
 * Bridges the SDK's interstitial callbacks to the mediation layer. A load success or a load error
 * completes the fetch future handed in for that load. After show, the displayed, click and dismiss
 * callbacks are forwarded to the AdDisplay of the same cached ad, so the cached ad and this
 * listener share that AdDisplay. Both the error callback and the dismiss callback destroy the SDK
 * ad.
 */
package app.cache.interstitial;

import facebook.cache.FacebookNetworkAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;

import org.jetbrains.annotations.NotNull;

/**
 * Settles the fetch future for one load and forwards later SDK callbacks to the cached ad's
 * AdDisplay.
 */
public final class FacebookInterstitialAdListener implements InterstitialAdListener {

  @NotNull public final FacebookCachedInterstitialAd cachedInterstitialAd;
  @NotNull public final SettableFuture<DisplayableFetchResult> fetchResult;

  public FacebookInterstitialAdListener(@NotNull FacebookCachedInterstitialAd cachedInterstitialAd,
      @NotNull SettableFuture<DisplayableFetchResult> fetchResult) {
    this.cachedInterstitialAd = cachedInterstitialAd;
    this.fetchResult = fetchResult;
  }

  @Override public void onAdLoaded(@NotNull Ad ad) {
    Logger.debug("FacebookCachedInterstitialAd - onLoad() triggered");
    // The fetch result wraps the cached ad itself, so the caller later calls show on it and
    // listens on its AdDisplay.
    fetchResult.set(new DisplayableFetchResult(cachedInterstitialAd));
  }

  @Override public void onError(@NotNull Ad ad, @NotNull AdError error) {
    Logger.debug("FacebookCachedInterstitialAd - onError() triggered - " + error.getErrorCode() + " - "
        + error.getErrorMessage() + ".");
    // A failed load sends nothing on the display stream, unlike the banner listener. Only the
    // fetch future reports it.
    cachedInterstitialAd.interstitialAd.destroy();
    // The network adapter maps the SDK error to a request failure, and the SDK's message is
    // carried along as the failure text.
    fetchResult.set(
        new DisplayableFetchResult(new FetchFailure(FacebookNetworkAdapter.toRequestFailure(error), error.getErrorMessage())));
  }

  @Override public void onAdClicked(@NotNull Ad ad) {
    Logger.debug("FacebookCachedInterstitialAd - onClick() triggered");
    // Every click is sent as true, and nothing here limits clicks to one per ad.
    cachedInterstitialAd.adDisplay.clickEventStream.sendEvent(true);
  }

  @Override public void onLoggingImpression(@NotNull Ad ad) {

  }

  /**
   * Display success is tied to the interstitial being shown, not to the impression callback.
   */
  @Override public void onInterstitialDisplayed(@NotNull Ad ad) {
    Logger.debug("FacebookCachedInterstitialAd - onImpression() triggered");
    cachedInterstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
  }

  @Override public void onInterstitialDismissed(@NotNull Ad ad) {
    Logger.debug("FacebookCachedInterstitialAd - onClose() triggered");
    // The ad is destroyed before close is signalled, so anything reacting to close finds a
    // released ad and must fetch again.
    cachedInterstitialAd.interstitialAd.destroy();
    cachedInterstitialAd.adDisplay.closeListener.set(true);
  }
}
