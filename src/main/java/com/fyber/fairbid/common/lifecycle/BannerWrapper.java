/*
 * A loaded banner creative that supplies the View to show.
 */
package com.fyber.fairbid.common.lifecycle;

import android.view.View;

/**
 * A loaded banner creative, handed to the banner container through a DisplayResult.
 */
public interface BannerWrapper {
    View getView();
}
