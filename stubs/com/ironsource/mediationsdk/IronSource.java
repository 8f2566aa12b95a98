// Stand-in for the IronSource SDK: only the members the adapter calls, answering loads and shows locally.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Demand-only entry point. Ads are keyed by instance id; an id starting with "nofill" never
 * loads. Every callback is posted on the main looper, after the calling method has returned.
 */
public final class IronSource {

    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL }

    private static final Set<String> readyInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> readyRewarded = ConcurrentHashMap.newKeySet();
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedListener;

    private IronSource() {
    }

    /** Nothing to do locally: the stand-in keeps no per-activity state. */
    public static void onResume(Activity activity) {
    }

    /** Accepted and ignored: the stand-in reports no mediation analytics. */
    public static void setMediationType(String mediationType) {
    }

    /** Accepted; loads work for every ad unit, so there is nothing to set up. */
    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    /** The last consent given through setConsent, or null before any. */
    public static volatile Boolean consent;

    /** Kept in consent; the stand-in serves no personalised ads either way. */
    public static void setConsent(boolean consent) {
        // This is only stored, whereas the real consent flag changes how the SDK and its networks
        // may use data.
        IronSource.consent = consent;
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    // Interstitial

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return instanceId != null && readyInterstitials.contains(instanceId);
    }

    public static void loadISDemandOnlyInterstitial(String instanceId) {
        post(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            // Fill is decided locally from the instance id prefix, with no network request such as
            // the real SDK makes.
            if (isNoFill(instanceId)) {
                if (l != null) {
                    l.onInterstitialAdLoadFailed(instanceId, noFill());
                }
                return;
            }
            readyInterstitials.add(instanceId);
            if (l != null) {
                l.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        if (instanceId == null || !readyInterstitials.remove(instanceId)) {
            post(() -> {
                ISDemandOnlyInterstitialListener l = interstitialListener;
                if (l != null) {
                    l.onInterstitialAdShowFailed(instanceId, notReady());
                }
            });
            return;
        }
        ISDemandOnlyInterstitialListener l = interstitialListener;
        if (l != null) {
            post(() -> l.onInterstitialAdOpened(instanceId));
            // Opened, clicked and closed follow each other with no user action, while the real SDK
            // reports a click only when the user taps.
            post(() -> l.onInterstitialAdClicked(instanceId));
            post(() -> l.onInterstitialAdClosed(instanceId));
        }
    }

    // Rewarded video

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return instanceId != null && readyRewarded.contains(instanceId);
    }

    public static void loadISDemandOnlyRewardedVideo(String instanceId) {
        post(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedListener;
            if (isNoFill(instanceId)) {
                if (l != null) {
                    l.onRewardedVideoAdLoadFailed(instanceId, noFill());
                }
                return;
            }
            readyRewarded.add(instanceId);
            if (l != null) {
                l.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        if (instanceId == null || !readyRewarded.remove(instanceId)) {
            post(() -> {
                ISDemandOnlyRewardedVideoListener l = rewardedListener;
                if (l != null) {
                    l.onRewardedVideoAdShowFailed(instanceId, notReady());
                }
            });
            return;
        }
        ISDemandOnlyRewardedVideoListener l = rewardedListener;
        if (l != null) {
            post(() -> l.onRewardedVideoAdOpened(instanceId));
            post(() -> l.onRewardedVideoAdClicked(instanceId));
            // The click and the reward come with no user action, unlike the real SDK, which
            // rewards only after the video has been watched.
            post(() -> l.onRewardedVideoAdRewarded(instanceId));
            post(() -> l.onRewardedVideoAdClosed(instanceId));
        }
    }

    // Helpers

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static boolean isNoFill(String instanceId) {
        return instanceId == null || instanceId.startsWith("nofill");
    }

    private static IronSourceError noFill() {
        return new IronSourceError(IronSourceError.ERROR_CODE_NO_FILL, "No fill");
    }

    private static IronSourceError notReady() {
        return new IronSourceError(IronSourceError.ERROR_CODE_NOT_READY, "No ad loaded for this instance");
    }
}
