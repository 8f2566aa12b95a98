/*
 * Empty abstract base for this adapter's cached ads; VungleCachedBannerAd extends it.
 */
package vungle.adapter;

import com.fyber.fairbid.mediation.abstr.CachedAd;

public abstract class VungleCachedAd implements CachedAd {
}
