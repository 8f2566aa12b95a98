// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

/** What to cache before an interstitial reports loaded; the stand-in has nothing to pre-cache. */
public enum CacheFlag {
    ALL
}
