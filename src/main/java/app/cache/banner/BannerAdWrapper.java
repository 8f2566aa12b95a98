/*
 * Wraps a banner view so that the banner container can reach it through the BannerWrapper
 * interface; getView returns the same view object on every call.
 */
package app.cache.banner;

import android.view.View;

import com.facebook.ads.AdView;
import com.fyber.fairbid.common.lifecycle.BannerWrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Hands an Audience Network banner view to the banner container.
 */
public final class BannerAdWrapper implements BannerWrapper {

  @NotNull public final AdView adView;

  public BannerAdWrapper(@NotNull AdView adView) {
    this.adView = adView;
  }

  @Override public View getView() {
    return adView;
  }
}
