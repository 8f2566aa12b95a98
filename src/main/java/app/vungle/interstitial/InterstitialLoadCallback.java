package app.vungle.interstitial;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.vungle.warren.LoadAdCallback;

/**
 * Vungle LoadAdCallback for interstitials, built with the ad and its fetch-result future.
 */
public final class InterstitialLoadCallback implements LoadAdCallback {
  public InterstitialLoadCallback(
    CachedInterstitialAd interstitialAd,
    SettableFuture<DisplayableFetchResult> fetchResult
  ) {
  }
}
