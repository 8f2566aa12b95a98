package com.fyber.fairbid.ads.banner.internal;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerError;

public final class BannerView {

    private BannerView() {
    }

    public static BannerError createBannerError(String message, RequestFailure failure) {
        return new BannerError(message, failure);
    }
}
