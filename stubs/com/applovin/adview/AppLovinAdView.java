// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/**
 * Banner view. loadNextAd answers the load listener later on the main looper; once a loaded ad's
 * view is attached to a window it reports adDisplayed, then adClicked (both posted).
 */
public class AppLovinAdView extends View {

    private final AppLovinSdk sdk;
    private final String zoneId;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAd ad;
    private boolean displayed;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        this(sdk, size, null, context);
    }

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, String zoneId, Context context) {
        super(context);
        this.sdk = sdk;
        this.zoneId = zoneId;
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.getWidth() * density));
        setMinimumHeight(Math.round(size.getHeight() * density));
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        this.loadListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        this.clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.displayListener = listener;
    }

    public void loadNextAd() {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd received) {
                ad = received;
                displayed = false;
                if (loadListener != null) {
                    loadListener.adReceived(received);
                }
                reportDisplayIfShown();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (loadListener != null) {
                    loadListener.failedToReceiveAd(errorCode);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportDisplayIfShown();
    }

    /** Reports each loaded ad once, when it is both loaded and on screen. */
    private void reportDisplayIfShown() {
        if (ad == null || displayed || !isAttachedToWindow()) {
            return;
        }
        displayed = true;
        AppLovinAd shown = ad;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (displayListener != null) {
                displayListener.adDisplayed(shown);
            }
        });
        // The real AppLovin view reports adClicked only when the user taps the ad. This stub
        // reports a click for every ad it displays, right after adDisplayed.
        main.post(() -> {
            if (clickListener != null) {
                clickListener.adClicked(shown);
            }
        });
    }
}
