// Stand-in for the com.vungle.warren SDK: play options (mute) and the banner sizes.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize {
        BANNER,
        BANNER_LEADERBOARD
    }

    private boolean muted;

    public AdConfig() {
    }

    public void setMuted(boolean muted) {
        // Only stored: playAd here never reads the config, whereas the real SDK starts the ad
        // muted.
        this.muted = muted;
    }
}
