// Stand-in for the com.vungle.warren SDK: banner load and fetch, answered locally. A load of a placement
// id starting with "nofill" answers "no fill"; any other load remembers (id, size) until getBanner takes it.
// Load callbacks are posted on the main looper even when called from a background thread.
package com.vungle.warren;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Banners {
    private static final Map<String, AdConfig.AdSize> loadedBanners = new ConcurrentHashMap<>();

    private Banners() {
    }

    public static void loadBanner(String placementId, AdConfig.AdSize adSize, LoadAdCallback callback) {
        Vungle.post(() -> {
            if (Vungle.isNoFill(placementId)) {
                callback.onError(placementId, new Exception("No fill for placement " + placementId));
            } else {
                loadedBanners.put(placementId, adSize);
                callback.onAdLoad(placementId);
            }
        });
    }

    /**
     * Returns the banner View for a placement loaded with the same size (and forgets that load), or null
     * when there is none or the SDK was not initialised (no Context to build the View with).
     */
    public static VungleBanner getBanner(String placementId, AdConfig.AdSize adSize, PlayAdCallback callback) {
        if (placementId == null || Vungle.appContext == null || !loadedBanners.remove(placementId, adSize)) {
            if (callback != null) {
                Vungle.post(() -> callback.onError(placementId, new IllegalStateException("Banner not loaded: " + placementId)));
            }
            return null;
        }
        VungleBanner banner = new VungleBanner(Vungle.appContext);
        if (callback != null) {
            Vungle.post(() -> callback.onAdStart(placementId));
        }
        return banner;
    }
}
