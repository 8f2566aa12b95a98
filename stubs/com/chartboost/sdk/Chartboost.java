// Stand-in for the com.chartboost SDK: only the members the adapter calls, answering loads and shows locally.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.chartboost.sdk.Privacy.model.GDPR;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All static. Callbacks go to the delegate registered when the call was made, posted on the main
 * looper. A location starting with "nofill" fails to load with {@link CBError#NO_AD_FOUND}.
 */
public final class Chartboost {

    public enum CBMediation { CBMediationFairbid }

    public enum CBFramework { CBFrameworkUnity, CBFrameworkAir, CBFrameworkCordova }

    private static final String SDK_VERSION = "8.2.1";
    /** Reward amount passed to didCompleteRewardedVideo. */
    private static final int REWARD_AMOUNT = 1;

    private static volatile ChartboostDelegate delegate;
    private static final Set<String> cachedInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> cachedRewardedVideos = ConcurrentHashMap.newKeySet();
    public static final Map<String, Object> dataUseConsents = new ConcurrentHashMap<>();

    private Chartboost() {
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    /** Reports didInitialize() later. */
    public static void startWithAppId(Context context, String appId, String appSignature) {
        ChartboostDelegate target = current();
        // Unlike the real SDK, the app id and signature are never checked, and initialization
        // always succeeds.
        post(() -> target.didInitialize());
    }

    public static void setMediation(CBMediation mediation, String version) {
        // Reporting metadata only; nothing local depends on it.
    }

    public static void setFramework(CBFramework framework, String frameworkVersion) {
        // Reporting metadata only; nothing local depends on it.
    }

    public static void setLoggingLevel(CBLogging.Level level) {
        // The stand-in does not log.
    }

    public static void cacheInterstitial(String location) {
        ChartboostDelegate target = current();
        post(() -> {
            if (isNoFill(location)) {
                target.didFailToLoadInterstitial(location, noFill());
            } else {
                cachedInterstitials.add(location);
                target.didCacheInterstitial(location);
            }
        });
    }

    public static boolean hasInterstitial(String location) {
        return location != null && cachedInterstitials.contains(location);
    }

    /** Reports didDisplay, didClick, didDismiss (posted) when cached; does nothing otherwise. */
    public static void showInterstitial(String location) {
        if (location == null || !cachedInterstitials.remove(location)) {
            return;
        }
        ChartboostDelegate target = current();
        post(() -> target.didDisplayInterstitial(location));
        // Unlike the real SDK, which reports a click only on a user tap, this stub reports one on
        // every show.
        post(() -> target.didClickInterstitial(location));
        post(() -> target.didDismissInterstitial(location));
    }

    public static void cacheRewardedVideo(String location) {
        ChartboostDelegate target = current();
        post(() -> {
            if (isNoFill(location)) {
                target.didFailToLoadRewardedVideo(location, noFill());
            } else {
                cachedRewardedVideos.add(location);
                target.didCacheRewardedVideo(location);
            }
        });
    }

    public static boolean hasRewardedVideo(String location) {
        return location != null && cachedRewardedVideos.contains(location);
    }

    /** Reports didDisplay, didClick, didComplete, didDismiss (posted) when cached; does nothing otherwise. */
    public static void showRewardedVideo(String location) {
        if (location == null || !cachedRewardedVideos.remove(location)) {
            return;
        }
        ChartboostDelegate target = current();
        post(() -> target.didDisplayRewardedVideo(location));
        post(() -> target.didClickRewardedVideo(location));
        // The reward is always 1 here, whatever amount the location would have.
        post(() -> target.didCompleteRewardedVideo(location, REWARD_AMOUNT));
        post(() -> target.didDismissRewardedVideo(location));
    }

    public static void addDataUseConsent(Context context, GDPR consent) {
        dataUseConsents.put(GDPR.GDPR_STANDARD, consent);
    }

    public static void clearDataUseConsent(Context context, String privacyStandard) {
        dataUseConsents.remove(privacyStandard);
    }

    /** The registered delegate, or a no-op one when none is set yet. */
    private static ChartboostDelegate current() {
        ChartboostDelegate target = delegate;
        return target != null ? target : new ChartboostDelegate() { };
    }

    private static boolean isNoFill(String location) {
        return location == null || location.startsWith("nofill");
    }

    private static CBError noFill() {
        return new CBError(CBError.NO_AD_FOUND, "No ad found");
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
