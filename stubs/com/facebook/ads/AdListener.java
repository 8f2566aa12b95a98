// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

/** Load and event callbacks shared by every ad format; all are called on the main looper. */
public interface AdListener {

    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
