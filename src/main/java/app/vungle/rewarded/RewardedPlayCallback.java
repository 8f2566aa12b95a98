/*
 * Turns Vungle playback callbacks into events on the cached rewarded ad's AdDisplay. Start sends
 * SUCCESS. End sends an optional click, sets the reward listener to whether playback completed,
 * and then completes the close listener. An error sends an internal-error display result with an
 * unknown request failure.
 */
package app.vungle.rewarded;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.vungle.warren.PlayAdCallback;

public final class RewardedPlayCallback implements PlayAdCallback {
  public final CachedRewardedVideoAd rewardedVideoAd;

  public RewardedPlayCallback(CachedRewardedVideoAd rewardedVideoAd) {
    this.rewardedVideoAd = rewardedVideoAd;
  }

  @Override
  public void onAdStart(String id) {
    Logger.debug("VungleCachedRewardedVideoAd - onAdStart() triggered");
    rewardedVideoAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
  }

  @Override
  public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
    Logger.debug("VungleCachedRewardedVideoAd - onAdEnd() triggered");
    // The order is click, reward, close; a video ended early, with completed false, still closes
    // but with the reward set to false.
    if (isCTAClicked) {
      rewardedVideoAd.display.clickEventStream.sendEvent(true);
    }
    // The reward is settled before close, so close listeners see its final value.
    rewardedVideoAd.display.rewardListener.set(completed);
    rewardedVideoAd.display.closeListener.set(true);
  }

  @Override
  public void onError(String id, Throwable cause) {
    Logger.debug("VungleCachedRewardedVideoAd - onError() triggered - " + cause.getMessage());
    // An error sends only a display result; neither the reward nor the close listener is set here.
    rewardedVideoAd.display.displayEventStream.sendEvent(new DisplayResult(
      new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, cause.getMessage(), RequestFailure.UNKNOWN)));
  }
}
