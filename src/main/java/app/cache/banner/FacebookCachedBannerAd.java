/*
 * Caches a loaded banner view as a displayable ad. show posts a display result that carries the
 * view and returns the AdDisplay whose streams the banner's listener feeds. The three-argument
 * constructor resolves the defaults mask and then delegates to the two-argument one, which only
 * stores both values.
 */
package app.cache.banner;

import facebook.cache.FacebookCachedAd;

import com.facebook.ads.AdView;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import org.jetbrains.annotations.NotNull;

/**
 * isAvailable is always true, so show() never reports NOT_READY for a banner.
 */
public final class FacebookCachedBannerAd extends FacebookCachedAd {

  @NotNull public final AdView bannerAd;
  @NotNull public final AdDisplay adDisplay;

  // When bit 2 of the mask is set, a freshly built AdDisplay replaces the given one.
  public FacebookCachedBannerAd(@NotNull AdView bannerAd, AdDisplay adDisplay, int defaults) {
    // adDisplay may be null only when bit 2 is set. For example, defaults 3 gives 3 & 2 = 2, so a
    // new AdDisplay is built, while defaults 1 keeps the argument.
    this(bannerAd, (defaults & 2) != 0 ? AdDisplay.newBuilder().build() : adDisplay);
  }

  /**
   * Every instance is built through this constructor, and both arguments are stored exactly as
   * given.
   */
  public FacebookCachedBannerAd(@NotNull AdView bannerAd, @NotNull AdDisplay adDisplay) {
    this.bannerAd = bannerAd;
    this.adDisplay = adDisplay;
  }

  @NotNull @Override public AdDisplay show(@NotNull MediationRequest mediationRequest) {
    Logger.debug("FacebookCachedBannerAd - onShow() called");
    // Each call posts a new wrapper around the same view. Success is sent later by the listener's
    // impression callback.
    DisplayResult displayResult = new DisplayResult(new BannerAdWrapper(bannerAd));
    adDisplay.displayEventStream.sendEvent(displayResult);
    return adDisplay;
  }

  /**
   * No ready check is made, so a cached banner still reports itself available after it has been
   * shown.
   */
  @Override public boolean isAvailable() {
    return true;
  }
}
