package app.vungle.interstitial;

import com.vungle.warren.PlayAdCallback;

/**
 * Vungle PlayAdCallback; show() builds a new one for every play attempt.
 */
public final class InterstitialPlayCallback implements PlayAdCallback {
  public InterstitialPlayCallback(CachedInterstitialAd interstitialAd) {
  }
}
