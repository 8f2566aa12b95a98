/*
 * Builds an InMobi banner for the current foreground Activity and starts loading it. The banner is
 * wrapped in a new FrameLayout, and both are stored on the shared holder so other code can reach
 * them after this runnable finishes. The banner is sized at 320x50 dp, or 728x90 dp on tablets.
 * The load outcome is delivered through a BannerEventListener built from the holder's future,
 * layout and adDisplay. With no foreground Activity, the future passed in is completed at once
 * with a failure and no view is created.
 */
package app.network.adapters;

import android.app.Activity;
import android.view.ViewManager;
import android.widget.FrameLayout;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.inmobi.ads.InMobiBanner;

public final class BannerLoader implements Runnable {
	public final InMobiAdapter.BannerHolder holder;
	public final SettableFuture<DisplayableFetchResult> future;

	public BannerLoader(InMobiAdapter.BannerHolder holder, SettableFuture<DisplayableFetchResult> future) {
		this.holder = holder;
		this.future = future;
	}

	@Override
	public final void run() {
		ContextReference contextReference = holder.adapter.getContextReference();
		Activity foregroundActivity = contextReference.getForegroundActivity();
		// The banner needs an Activity to be built, so without one the fetch ends here as a
		// CONFIGURATION_ERROR and the holder's banner and layout fields are left unchanged.
		if (foregroundActivity == null) {
			future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Activity")));
			return;
		}

		InMobiBanner banner = new InMobiBanner(foregroundActivity, holder.placementId);
		banner.setExtras(holder.adapter.extras);
		// The holder keeps the banner and its container so they can be shown later.
		holder.banner = banner;

		FrameLayout layout = new FrameLayout(foregroundActivity);
		holder.layout = layout;

		// detach the banner from any current parent before adding it to the new layout
		ViewManager parent = (ViewManager) banner.getParent();
		if (parent != null) {
			parent.removeView(banner);
		}

		// Sizes are in dp and become pixels via dpToPx below: a phone gets 320x50 dp and a tablet
		// gets 728x90 dp, each scaled by the screen density.
		int paramsWidth = 320;
		int paramsHeight = 50;
		if (Utils.isTablet(foregroundActivity)) {
			paramsWidth = 728;
			paramsHeight = 90;
		}

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				/*width = */Utils.dpToPx(foregroundActivity, paramsWidth),
				/*height = */Utils.dpToPx(foregroundActivity, paramsHeight)
		);
		layout.addView(banner, lp);

		// The load outcome goes to the listener with holder.future; the adapter passes that same
		// future as this.future, so the no-Activity path above completes it too.
		banner.setListener(holder.adapter.new BannerEventListener(holder.future, layout, holder.adDisplay));
		// Auto refresh is turned off before the load starts.
		banner.setEnableAutoRefresh(false);
		banner.load(foregroundActivity);
	}
}
