/*
 * FrameLayout container for a placement's banner. It also offers a static helper that builds
 * BannerError values.
 */
package com.fyber.fairbid.ads.banner.internal;

import android.content.Context;
import android.widget.FrameLayout;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;

/**
 * Holds a banner placement's shown banner on the foreground activity; a refresh replaces the view
 * inside it.
 */
public final class BannerView extends FrameLayout {

    public BannerView(Context context) {
        super(context);
    }

    /**
     * Builds the error with no further checks; both arguments may be null.
     */
    public static BannerError createBannerError(String message, RequestFailure failure) {
        return new BannerError(message, failure);
    }
}
