/*
 * Banner callbacks keyed by placement id. onShow carries the impression data, and onError carries
 * a BannerError.
 */
package com.fyber.fairbid.ads.banner;

import com.fyber.fairbid.ads.ImpressionData;

/**
 * The publisher's banner callbacks, by placement id.
 */
public interface BannerListener {
    void onError(String placementId, BannerError error);

    void onLoad(String placementId);

    void onShow(String placementId, ImpressionData impressionData);

    void onClick(String placementId);

    void onRequestStart(String placementId);
}
