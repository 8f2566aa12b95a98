// Stand-in for the com.vungle.warren SDK: the banner View that Banners.getBanner hands out.
package com.vungle.warren;

import android.content.Context;
import android.view.View;

public class VungleBanner extends View {
    VungleBanner(Context context) {
        super(context);
    }
}
