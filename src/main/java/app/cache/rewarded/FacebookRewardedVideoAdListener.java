/*
 * Turns the SDK's rewarded video callbacks into mediation events. A load result completes the
 * fetch future. Afterwards, impression, click, completion and close callbacks go to the cached
 * ad's AdDisplay streams and futures. The reward future is completed with true on completion, or
 * with false on close if it is still open. The close signal is set last.
 */
package app.cache.rewarded;

import facebook.cache.FacebookNetworkAdapter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAdListener;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;

import org.jetbrains.annotations.NotNull;

/**
 * Like the interstitial listener, but it adds reward signalling, and display success comes from
 * the impression callback.
 */
public final class FacebookRewardedVideoAdListener implements RewardedVideoAdListener {

  @NotNull public final FacebookCachedRewardedAd cachedRewardedVideoAd;
  @NotNull public final SettableFuture<DisplayableFetchResult> fetchResult;

  public FacebookRewardedVideoAdListener(@NotNull FacebookCachedRewardedAd cachedRewardedVideoAd,
      @NotNull SettableFuture<DisplayableFetchResult> fetchResult) {
    this.cachedRewardedVideoAd = cachedRewardedVideoAd;
    this.fetchResult = fetchResult;
  }

  @Override public void onAdLoaded(@NotNull Ad ad) {
    Logger.debug("FacebookCachedRewardedVideoAd - onLoad() triggered");
    // The cached ad is handed back as the fetch result, and its AdDisplay is the one that the
    // later callbacks in this listener write to.
    fetchResult.set(new DisplayableFetchResult(cachedRewardedVideoAd));
  }

  @Override public void onError(@NotNull Ad ad, @NotNull AdError error) {
    Logger.debug("FacebookCachedRewardedVideoAd - onError() triggered - " + error.getErrorCode() + " - "
        + error.getErrorMessage() + ".");
    // The ad is released before the fetch fails. Nothing is sent on the display stream for a load
    // error.
    cachedRewardedVideoAd.rewardedVideoAd.destroy();
    fetchResult.set(
        new DisplayableFetchResult(new FetchFailure(FacebookNetworkAdapter.toRequestFailure(error), error.getErrorMessage())));
  }

  @Override public void onAdClicked(@NotNull Ad ad) {
    Logger.debug("FacebookCachedRewardedVideoAd - onClick() triggered");
    // Each click sends true, so repeated clicks produce repeated events.
    cachedRewardedVideoAd.adDisplay.clickEventStream.sendEvent(true);
  }

  @Override public void onLoggingImpression(@NotNull Ad ad) {
    Logger.debug("FacebookCachedRewardedVideoAd - onImpression() triggered");
    cachedRewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
  }

  @Override public void onRewardedVideoCompleted() {
    Logger.debug("FacebookCachedRewardedVideoAd - onCompletion() triggered");
    // A completed video grants the reward before any close callback can run.
    cachedRewardedVideoAd.adDisplay.rewardListener.set(true);
  }

  @Override public void onRewardedVideoClosed() {
    // Close follows a fixed order: settle the reward, release the ad, then signal close. This way
    // close listeners always see a final reward value.
    Logger.debug("FacebookCachedRewardedVideoAd - onClose() triggered");
    // No reward yet means the video was closed before completion.
    if (!cachedRewardedVideoAd.adDisplay.rewardListener.isDone()) {
      // For example, if the video is closed midway, completion never ran and isDone is false, so
      // the reward becomes false. After a completion, isDone is true and the true value stays.
      cachedRewardedVideoAd.adDisplay.rewardListener.set(false);
    }
    cachedRewardedVideoAd.rewardedVideoAd.destroy();
    cachedRewardedVideoAd.adDisplay.closeListener.set(true);
  }
}
