/*
 * Empty abstract type that implements the mediation library's CachedAd interface and adds no
 * members.
 */
package facebook.cache;

import com.fyber.fairbid.mediation.abstr.CachedAd;

public abstract class FacebookCachedAd implements CachedAd {
}
