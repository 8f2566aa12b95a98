/*
 * Holds a banner placement's ID, size and display handle between fetch and show. show() returns
 * the AdDisplay at once and leaves the real outcome to BannerShowTask, which runs in the
 * background and posts to that display's event stream.
 */
package vungle.adapter.banner;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.vungle.warren.AdConfig;

import common.concurrency.BackgroundExecutors;

import vungle.adapter.VungleCachedAd;

public final class VungleCachedBannerAd extends VungleCachedAd {
    public final String instanceId;
    public final AdConfig.AdSize bannerSize;
    public final AdDisplay adDisplay;

    public VungleCachedBannerAd(String instanceId, AdConfig.AdSize bannerSize, AdDisplay adDisplay) {
        this.instanceId = instanceId;
        this.bannerSize = bannerSize;
        this.adDisplay = adDisplay;
    }

    // Default-arguments constructor: bit 4 of defaults replaces adDisplay with a freshly built one
    public VungleCachedBannerAd(String instanceId, AdConfig.AdSize bannerSize, AdDisplay adDisplay, int defaults) {
        // For example, defaults 4 gives 4 & 4 = 4, so a new AdDisplay is built; defaults 0 keeps
        // the passed one.
        this(instanceId, bannerSize, (defaults & 4) != 0 ? AdDisplay.newBuilder().build() : adDisplay);
    }

    @Override
    public boolean isAvailable() {
        // Always true, whatever the load state; a missing banner shows up only at show time, as
        // NOT_READY.
        return true;
    }

    @Override
    public AdDisplay show(MediationRequest mediationRequest) {
        Logger.debug("VungleCachedBannerAd - show() called");
        BackgroundExecutors.getExecutor().submit(new BannerShowTask(adDisplay, this), true);
        return adDisplay;
    }
}
