/*
 * Pairs each ad type with its public placement type. UNKNOWN maps to null, so callers of
 * getPlacementType must handle a null result.
 */
package com.fyber.fairbid.internal;

import com.fyber.fairbid.ads.PlacementType;

public final class Constants {

    private Constants() {
    }

    /**
     * The ad formats.
     */
    public enum AdType {
        UNKNOWN(null),
        INTERSTITIAL(PlacementType.INTERSTITIAL),
        REWARDED(PlacementType.REWARDED),
        BANNER(PlacementType.BANNER);

        private final PlacementType placementType;

        AdType(PlacementType placementType) {
            this.placementType = placementType;
        }

        public PlacementType getPlacementType() {
            return placementType;
        }
    }
}
