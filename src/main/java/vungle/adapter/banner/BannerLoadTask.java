/*
 * Runnable that asks the Vungle Banners API to load one placement at the cached ad's size and
 * report to the given BannerLoadCallback; performNetworkFetch runs it on a background executor.
 */
package vungle.adapter.banner;

import com.vungle.warren.Banners;

public final class BannerLoadTask implements Runnable {

    public final VungleCachedBannerAd bannerAd;
    public final BannerLoadCallback bannerCallback;

    @Override
    public final void run() {
        Banners.loadBanner(bannerAd.instanceId, bannerAd.bannerSize, bannerCallback);
    }

    public BannerLoadTask(VungleCachedBannerAd bannerAd, BannerLoadCallback bannerCallback) {
        this.bannerAd = bannerAd;
        this.bannerCallback = bannerCallback;
    }
}
