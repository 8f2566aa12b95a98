// Stand-in for the exchange's ad renderer: it shows nothing, and reports the display, click, reward and close.
package sdk.core.renderer;

import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;

/**
 * Renders an exchange ad's markup: each event of the show is posted on the main looper, in order.
 * A rewarded ad grants its reward before the close.
 */
public final class AdRenderer {

    private AdRenderer() {
    }

    public static void render(String markup, boolean rewarded, AdDisplay adDisplay) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS));
        main.post(() -> adDisplay.clickEventStream.sendEvent(true));
        if (rewarded) {
            main.post(() -> adDisplay.rewardListener.set(true));
        }
        main.post(() -> adDisplay.closeListener.set(true));
    }
}
