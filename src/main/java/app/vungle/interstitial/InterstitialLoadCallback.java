/*
 * Adapts a Vungle load callback to a SettableFuture. A successful load sets a result wrapping the
 * cached interstitial, and an error sets a no-fill failure result carrying the error message. The
 * id argument is not used in either case.
 */
package app.vungle.interstitial;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.vungle.warren.LoadAdCallback;

public final class InterstitialLoadCallback implements LoadAdCallback {
  public final CachedInterstitialAd interstitialAd;
  public final SettableFuture<DisplayableFetchResult> fetchResult;

  public InterstitialLoadCallback(
    CachedInterstitialAd interstitialAd,
    SettableFuture<DisplayableFetchResult> fetchResult
  ) {
    this.interstitialAd = interstitialAd;
    this.fetchResult = fetchResult;
  }

  @Override
  public void onAdLoad(String id) {
    Logger.debug("VungleCachedInterstitialAd - onAdLoad() triggered");
    fetchResult.set(new DisplayableFetchResult(interstitialAd));
  }

  @Override
  public void onError(String id, Throwable cause) {
    // cause must be non-null, since its message is read for both the log and the failure.
    Logger.debug("VungleCachedInterstitialAd - onError() triggered - " + cause.getMessage());
    // The cause carries no failure code, so a failed load counts as no fill.
    fetchResult.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, cause.getMessage())));
  }
}
