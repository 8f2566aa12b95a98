/*
 * Wraps a VungleBanner so the banner container can reach it through BannerWrapper; getView returns
 * the banner itself as the view to attach.
 */
package vungle.adapter.banner;

import android.view.View;

import com.fyber.fairbid.common.lifecycle.BannerWrapper;
import com.vungle.warren.VungleBanner;

/**
 * Hands a Vungle banner view to the banner container.
 */
public final class VungleBannerWrapper implements BannerWrapper {
    public final VungleBanner banner;

    public VungleBannerWrapper(VungleBanner banner) {
        this.banner = banner;
    }

    @Override
    public View getView() {
        return banner;
    }
}
