package app.vungle.rewarded;

import com.vungle.warren.PlayAdCallback;

/**
 * Vungle PlayAdCallback; show() builds a new one for every play attempt.
 */
public final class RewardedPlayCallback implements PlayAdCallback {
  public RewardedPlayCallback(CachedRewardedVideoAd rewardedVideoAd) {
  }
}
