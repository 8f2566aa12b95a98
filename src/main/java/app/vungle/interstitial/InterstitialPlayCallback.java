/*
 * Turns Vungle playback callbacks into events on the cached interstitial's AdDisplay. Start sends
 * SUCCESS, and end sends an optional click and then completes the close listener. An error sends
 * an internal-error display result with an unknown request failure.
 */
package app.vungle.interstitial;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.vungle.warren.PlayAdCallback;

public final class InterstitialPlayCallback implements PlayAdCallback {
  public final CachedInterstitialAd interstitialAd;

  public InterstitialPlayCallback(CachedInterstitialAd interstitialAd) {
    this.interstitialAd = interstitialAd;
  }

  @Override
  public void onAdStart(String id) {
    Logger.debug("VungleCachedInterstitialAd - onAdStart() triggered");
    interstitialAd.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
  }

  @Override
  public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
    Logger.debug("VungleCachedInterstitialAd - onAdEnd() triggered");
    // The click is sent before close, so click listeners see it first; the completed flag is not
    // used here.
    if (isCTAClicked) {
      interstitialAd.display.clickEventStream.sendEvent(true);
    }
    interstitialAd.display.closeListener.set(true);
  }

  @Override
  public void onError(String id, Throwable cause) {
    Logger.debug("VungleCachedInterstitialAd - onError() triggered - " + cause.getMessage());
    // The error message travels inside the result, and no close is signalled on this path.
    interstitialAd.display.displayEventStream.sendEvent(new DisplayResult(
      new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, cause.getMessage(), RequestFailure.UNKNOWN)));
  }
}
