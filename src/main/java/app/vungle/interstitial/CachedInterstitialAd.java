/*
 * Wraps a Vungle placement loaded for interstitial display, together with its AdConfig and the
 * AdDisplay that reports its outcome. isAvailable and show both ask the Vungle SDK whether the
 * placement can play. show either reports NOT_READY on the display or starts playback with an
 * InterstitialPlayCallback, which feeds start, click, close and error back into the same
 * AdDisplay.
 */
package app.vungle.interstitial;

import vungle.adapter.VungleCachedAd;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.vungle.warren.AdConfig;
import com.vungle.warren.Vungle;

public final class CachedInterstitialAd extends VungleCachedAd {
  public final String instanceId;
  public final AdConfig config;
  public final AdDisplay display;

  public CachedInterstitialAd(
    String instanceId,
    AdConfig config,
    AdDisplay display
  ) {
    this.instanceId = instanceId;
    this.config = config;
    this.display = display;
  }

  /**
   * If bit 4 of {@code mask} is set, the given {@link AdDisplay} is ignored and a new one
   * created instead.
   */
  public CachedInterstitialAd(
    String instanceId,
    AdConfig config,
    AdDisplay display,
    int mask
  ) {
    // For example, mask 5 has the 4 bit set, so a new display is built, while mask 3 keeps the one
    // passed in.
    this(instanceId, config, (mask & 4) != 0 ? AdDisplay.newBuilder().build() : display);
  }

  @Override
  public boolean isAvailable() {
    return Vungle.canPlayAd(instanceId);
  }

  @Override
  public AdDisplay show(MediationRequest mediationRequest) {
    Logger.debug("VungleCachedInterstitialAd - show() called");

    // Checked again at show time rather than relying on an earlier isAvailable result.
    if (!Vungle.canPlayAd(instanceId)) {
      display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
    }
    else {
      InterstitialPlayCallback interstitialPlayCallback = new InterstitialPlayCallback(this);
      Vungle.playAd(instanceId, config, interstitialPlayCallback);
    }

    // The same display is returned in both branches; the outcome arrives later through its event
    // streams.
    return display;
  }
}
