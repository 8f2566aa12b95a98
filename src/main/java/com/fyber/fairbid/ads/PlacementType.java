/*
 * The three placement kinds the publisher API exposes.
 */
package com.fyber.fairbid.ads;

public enum PlacementType {
    INTERSTITIAL,
    REWARDED,
    BANNER
}
