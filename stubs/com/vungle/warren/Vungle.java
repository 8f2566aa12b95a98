// Stand-in for the com.vungle.warren SDK: only the members the adapter calls, answering init, loads and
// plays locally. Callbacks are posted on the main looper. A placement id starting with "nofill" answers
// "no fill"; any other load succeeds and makes canPlayAd(id) true until the ad is played.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    /** Kept from init; Banners builds its views with it. */
    static volatile Context appContext;

    private static final Set<String> loadedPlacements = ConcurrentHashMap.newKeySet();
    public static volatile Consent consent;
    private static volatile String consentMessageVersion;

    private Vungle() {
    }

    public static void init(String appId, Context context, InitCallback callback) {
        if (TextUtils.isEmpty(appId) || context == null) {
            post(() -> callback.onError(new IllegalArgumentException("App id and context are required")));
            return;
        }
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        post(callback::onSuccess);
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        post(() -> {
            if (isNoFill(placementId)) {
                callback.onError(placementId, new Exception("No fill for placement " + placementId));
            } else {
                loadedPlacements.add(placementId);
                callback.onAdLoad(placementId);
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        return placementId != null && loadedPlacements.contains(placementId);
    }

    /** Plays a loaded placement: onAdStart, then onAdEnd(id, completed = true, clicked = true). */
    public static void playAd(String placementId, AdConfig config, PlayAdCallback callback) {
        if (placementId == null || !loadedPlacements.remove(placementId)) {
            if (callback != null) {
                post(() -> callback.onError(placementId, new IllegalStateException("Placement not loaded: " + placementId)));
            }
            return;
        }
        if (callback != null) {
            post(() -> callback.onAdStart(placementId));
            // Always reports the ad as completed and clicked, whereas the real SDK reports what
            // the viewer did.
            post(() -> callback.onAdEnd(placementId, true, true));
        }
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
        consent = status;
        Vungle.consentMessageVersion = consentMessageVersion;
    }

    static boolean isNoFill(String placementId) {
        return placementId == null || placementId.startsWith("nofill");
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
