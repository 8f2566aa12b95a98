/*
 * Keeps a per-placement auto-request on/off setting and falls back to a default when a placement
 * has none. It also holds one retry mechanism per placement and drives them as a PauseSignal
 * listener: each is reset when the signal pauses, and rescheduled then resumed when it resumes.
 * stopRetry removes a placement's mechanism, so later pause and resume calls no longer reach it.
 */
package mediation.autorequest;

import sdk.core.mediation.common.RetryMechanism;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

public final class AutoRequestController implements PauseSignal.Listener {

    /**
     * Doubling delays, read as seconds by DefaultRetryScheduleBuilder, so the waits run 10, 20, 40
     * and on up to 320 seconds.
     */
    public static final long[] retryIntervals = { 10, 20, 40, 80, 160, 320 };

    public final boolean defaultEnabled;
    public final ScheduledExecutorService executorService;
    public final Function0<RetryMechanism.ScheduleBuilder> scheduleBuilder;
    public final Map<Integer, Boolean> enabledByPlacement;
    public final Map<Integer, RetryMechanism> retryMechanisms;

    public AutoRequestController(boolean defaultEnabled, ScheduledExecutorService scheduledExecutorService) {
        // Passing mask 4 makes (4 & 4) != 0 true in the bridge constructor, so this overload
        // always ends up with DefaultRetryScheduleBuilder.instance.
        this(defaultEnabled, scheduledExecutorService, null, 4);
    }

    public AutoRequestController(boolean defaultEnabled, ScheduledExecutorService scheduledExecutorService, Function0<? extends RetryMechanism.ScheduleBuilder> scheduleBuilder) {
        Intrinsics.checkNotNullParameter(scheduledExecutorService, "scheduledExecutorService");
        // Both the executor and the builder must be non-null, or checkNotNullParameter throws
        // before any field is set.
        Intrinsics.checkNotNullParameter(scheduleBuilder, "scheduleBuilder");
        this.defaultEnabled = defaultEnabled;
        this.executorService = scheduledExecutorService;
        this.scheduleBuilder = (Function0<RetryMechanism.ScheduleBuilder>) scheduleBuilder;
        // LinkedHashMap keeps insertion order, so onPause and onResume visit placements in the
        // order their entries were added.
        this.enabledByPlacement = new LinkedHashMap<>();
        this.retryMechanisms = new LinkedHashMap<>();
    }

    // Default-arguments bridge: bit 4 selects the default schedule builder
    public AutoRequestController(boolean defaultEnabled, ScheduledExecutorService scheduledExecutorService, Function0 scheduleBuilder, int mask) {
        this(defaultEnabled, scheduledExecutorService, (mask & 4) != 0 ? DefaultRetryScheduleBuilder.instance : null);
    }

    public final void stopRetry(int placementId) {
        // The mechanism is removed before it is reset, so later pause or resume calls cannot
        // restart it; an unknown placement is a no-op with no log.
        RetryMechanism retryMechanism = this.retryMechanisms.remove(Integer.valueOf(placementId));
        if (retryMechanism != null) {
            retryMechanism.reset();
            Logger.debug("AutoRequestController - Stopping retry mechanism for " + placementId);
        }
    }

    /**
     * Banners always return false whatever is stored; for other types a stored value for the
     * placement wins, else defaultEnabled, e.g. no entry with defaultEnabled true gives true.
     */
    public final boolean isAutoRequestEnabled(Constants.AdType adType, int placementId) {
        Intrinsics.checkNotNullParameter(adType, "adType");
        if (adType == Constants.AdType.BANNER) {
            return false;
        }
        Boolean isEnabled = this.enabledByPlacement.get(placementId);
        return isEnabled != null ? isEnabled : this.defaultEnabled;
    }

    @Override
    public void onPause(PauseSignal pauseSignal) {
        Intrinsics.checkNotNullParameter(pauseSignal, "pauseSignal");
        // Mechanisms are reset but kept in the map, so onResume can bring the same ones back.
        for (Map.Entry<Integer, RetryMechanism> entry : this.retryMechanisms.entrySet()) {
            int placement = entry.getKey();
            RetryMechanism retryMechanism = entry.getValue();
            Logger.debug("AutoRequestController - Resetting retry interval for placement " + placement);
            retryMechanism.reset();
        }
    }

    @Override
    public void onResume(PauseSignal pauseSignal) {
        Intrinsics.checkNotNullParameter(pauseSignal, "pauseSignal");
        for (Map.Entry<Integer, RetryMechanism> entry : this.retryMechanisms.entrySet()) {
            int placement = entry.getKey();
            RetryMechanism retryMechanism = entry.getValue();
            Logger.debug("AutoRequestController - Resuming retry mechanism for placement " + placement);
            // Rescheduling comes before resume, so each mechanism has a fresh schedule when it
            // starts running again.
            retryMechanism.reschedule();
            retryMechanism.resume();
        }
    }
}
