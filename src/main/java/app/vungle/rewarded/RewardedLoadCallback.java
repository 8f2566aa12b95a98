package app.vungle.rewarded;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.vungle.warren.LoadAdCallback;

/**
 * Vungle LoadAdCallback for rewarded ads, built with the ad and its fetch-result future.
 */
public final class RewardedLoadCallback implements LoadAdCallback {
  public RewardedLoadCallback(
    CachedRewardedVideoAd rewardedVideoAd,
    SettableFuture<DisplayableFetchResult> fetchResult
  ) {
  }
}
