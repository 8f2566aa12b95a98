// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

/** Banner height in dp; the banner view takes the full width. */
public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
