// Stand-in for the com.inmobi.ads SDK: a banner View that loads locally. Placement ids are longs, so a
// negative placement id stands for "no fill" (there is no string id to start with "nofill"). Callbacks are
// posted on the main looper: a load answers onAdLoadSucceeded / onAdLoadFailed; a loaded banner reports
// onAdDisplayed when attached to a window, then onAdClicked, and onAdDismissed when detached again.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiBanner extends FrameLayout {
    private final long placementId;
    private Map<String, String> extras = new HashMap<>();
    private BannerAdEventListener listener;
    private boolean autoRefresh = true;
    private boolean loaded;
    private boolean displayed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setExtras(Map<String, String> extras) {
        // The extras are kept but never read by load, unlike the real SDK, which sends them with
        // the ad request.
        this.extras = extras == null ? new HashMap<>() : new HashMap<>(extras);
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setEnableAutoRefresh(boolean enabled) {
        // This is stored but unused, because the stub never refreshes, whereas the real banner
        // reloads on a timer while auto refresh is on.
        this.autoRefresh = enabled;
    }

    public void load(Context context) {
        BannerAdEventListener l = listener;
        postMain(() -> {
            if (placementId < 0) {
                if (l != null) {
                    l.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill for placement " + placementId));
                }
                return;
            }
            loaded = true;
            if (l != null) {
                l.onAdLoadSucceeded(this);
            }
            if (isAttachedToWindow()) {
                reportDisplay();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) {
            reportDisplay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (displayed) {
            displayed = false;
            BannerAdEventListener l = listener;
            if (l != null) {
                postMain(() -> l.onAdDismissed(this));
            }
        }
    }

    /** A shown banner uses up its load: displayed, then a click. */
    private void reportDisplay() {
        loaded = false;
        displayed = true;
        BannerAdEventListener l = listener;
        if (l != null) {
            postMain(() -> l.onAdDisplayed(this));
            // The real banner reports a click only when the user taps it.
            postMain(() -> l.onAdClicked(this, new HashMap<>()));
        }
    }

    private static void postMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
