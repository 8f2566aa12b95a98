/*
 * Holds a loaded rewarded video and its own AdDisplay. That AdDisplay is built in the constructor
 * rather than passed in, so the listener must be given this same instance to reach it. show either
 * starts the video or, when the SDK reports it not loaded, sends NOT_READY at once. Both paths
 * return that AdDisplay.
 */
package app.cache.rewarded;

import facebook.cache.FacebookCachedAd;

import com.facebook.ads.RewardedVideoAd;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import org.jetbrains.annotations.NotNull;

/**
 * A loaded Audience Network rewarded video. Display success, reward and close come from its
 * listener.
 */
public final class FacebookCachedRewardedAd extends FacebookCachedAd {

  @NotNull public final RewardedVideoAd rewardedVideoAd;
  @NotNull public final AdDisplay adDisplay;

  public FacebookCachedRewardedAd(@NotNull RewardedVideoAd rewardedVideoAd) {
    this.rewardedVideoAd = rewardedVideoAd;
    this.adDisplay = AdDisplay.newBuilder().build();
  }

  @Override public boolean isAvailable() {
    // The loaded flag is asked from the SDK on each call and never cached here.
    return rewardedVideoAd.isAdLoaded();
  }

  @NotNull @Override public AdDisplay show(@NotNull MediationRequest mediationRequest) {
    Logger.debug("FacebookCachedRewardedVideoAd - show() called");
    if (!rewardedVideoAd.isAdLoaded()) {
      adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
    } else {
      rewardedVideoAd.show();
    }
    return adDisplay;
  }
}
