package vungle.adapter.banner;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.vungle.warren.LoadAdCallback;

/**
 * Listener passed to Banners.loadBanner; one is built per banner fetch with that fetch's cached ad
 * and future.
 */
public final class BannerLoadCallback implements LoadAdCallback {
    public BannerLoadCallback(VungleCachedBannerAd bannerAd, SettableFuture<DisplayableFetchResult> fetchResult) {
    }
    
    @Override
    public void onAdLoad(final String id) {
    
    }
    
    @Override
    public void onError(final String id, final Throwable cause) {
    
    }
}
