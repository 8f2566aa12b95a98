/*
 * Caches a loaded interstitial together with the AdDisplay that its listener writes to.
 * isAvailable and show both read the SDK's loaded flag at the moment of the call. show then either
 * starts the SDK's full-screen display or reports NOT_READY, and the caller receives the later
 * display, click and close events through the returned AdDisplay.
 */
package app.cache.interstitial;

import facebook.cache.FacebookCachedAd;

import com.facebook.ads.InterstitialAd;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;

import org.jetbrains.annotations.NotNull;

public final class FacebookCachedInterstitialAd extends FacebookCachedAd {

    @NotNull public final InterstitialAd interstitialAd;
    @NotNull public final AdDisplay adDisplay;

    // When bit 2 of the mask is set, a freshly built AdDisplay replaces the given one.
    public FacebookCachedInterstitialAd(@NotNull InterstitialAd interstitialAd, AdDisplay adDisplay, int defaults) {
        // For example, defaults 2 or 3 gives a non-zero result for & 2 and builds a new AdDisplay,
        // while defaults 0 or 1 keeps the argument, which must then be non-null.
        this(interstitialAd, (defaults & 2) != 0 ? AdDisplay.newBuilder().build() : adDisplay);
    }

    public FacebookCachedInterstitialAd(@NotNull InterstitialAd interstitialAd, @NotNull AdDisplay adDisplay) {
        this.interstitialAd = interstitialAd;
        this.adDisplay = adDisplay;
    }

    @Override
    public boolean isAvailable() {
        // Availability follows the SDK's loaded flag, not only whether the fetch succeeded.
        return interstitialAd.isAdLoaded();
    }

    @NotNull
    @Override
    public AdDisplay show(@NotNull MediationRequest mediationRequest) {
        Logger.debug("FacebookCachedInterstitialAd - show() called");
        // The flag is read again here rather than relying on an earlier isAvailable result, so a
        // change of state between the two calls is caught.
        if (!interstitialAd.isAdLoaded()) {
            // Only the not-ready case is reported here. On success, the display result comes later
            // from the listener's onInterstitialDisplayed.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
        } else {
            interstitialAd.show();
        }
        // Both branches return the same AdDisplay, so callers subscribe to the streams that this
        // ad's listener writes to.
        return adDisplay;
    }
}
