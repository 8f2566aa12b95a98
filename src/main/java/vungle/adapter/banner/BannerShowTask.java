/*
 * Runnable, submitted by VungleCachedBannerAd.show, that takes the SDK banner for the cached
 * placement and size and publishes it, wrapped, on the ad's display event stream.
 */
package vungle.adapter.banner;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.vungle.warren.Banners;
import com.vungle.warren.VungleBanner;

public final class BannerShowTask implements Runnable {
    public final AdDisplay adDisplay;
    public final VungleCachedBannerAd cachedBannerAd;

    @Override
    public final void run() {
        VungleBanner banner = Banners.getBanner(this.cachedBannerAd.instanceId, this.cachedBannerAd.bannerSize, null);
        if (banner != null) {
            VungleBannerWrapper bannerWrapper = new VungleBannerWrapper(banner);
            DisplayResult displayResult = new DisplayResult(bannerWrapper);
            this.adDisplay.displayEventStream.sendEvent(displayResult);
        } else {
            // A null banner ends the display with NOT_READY rather than an error result.
            this.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
        }

    }

    public BannerShowTask(AdDisplay adDisplay, VungleCachedBannerAd cachedBannerAd) {
        this.adDisplay = adDisplay;
        this.cachedBannerAd = cachedBannerAd;
    }
}
