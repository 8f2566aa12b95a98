// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

/**
 * Rewarded ad for one zone. preload answers the listener later; after adReceived the ad is ready
 * until shown. show reports, posted in order: adDisplayed, videoPlaybackBegan,
 * videoPlaybackEnded(100%, fully watched), userRewardVerified, adClicked, adHidden.
 */
public final class AppLovinIncentivizedInterstitial {

    private final String zoneId;
    private final AppLovinSdk sdk;
    private volatile AppLovinAd readyAd;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                readyAd = ad;
                listener.adReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                listener.failedToReceiveAd(errorCode);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return readyAd != null;
    }

    /** Does nothing when no ad is ready (this API has no show-failure callback). */
    public void show(Context context, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        AppLovinAd ad = readyAd;
        if (ad == null) {
            return;
        }
        readyAd = null;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> displayListener.adDisplayed(ad));
        main.post(() -> playbackListener.videoPlaybackBegan(ad));
        main.post(() -> playbackListener.videoPlaybackEnded(ad, 100.0, true));
        // The real SDK passes its reward response map here; this stub always passes an empty map.
        // It also reports a click with no user tap.
        main.post(() -> rewardListener.userRewardVerified(ad, Collections.emptyMap()));
        main.post(() -> clickListener.adClicked(ad));
        main.post(() -> displayListener.adHidden(ad));
    }
}
