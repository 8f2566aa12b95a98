// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

/** Shows a loaded interstitial: reports adDisplayed, adClicked, adHidden, posted in order. */
public final class AppLovinInterstitialAdDialog {

    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        this.clickListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (displayListener != null) {
                displayListener.adDisplayed(ad);
            }
        });
        // Unlike the real dialog, this one reports a click on every show, with no user tap.
        main.post(() -> {
            if (clickListener != null) {
                clickListener.adClicked(ad);
            }
        });
        main.post(() -> {
            if (displayListener != null) {
                displayListener.adHidden(ad);
            }
        });
    }
}
