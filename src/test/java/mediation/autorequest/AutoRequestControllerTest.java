/*
 * Checks the auto-request controller under Robolectric against a real single-thread scheduled
 * executor. It covers which placements may auto-request, the delays its schedule builder produces,
 * and how per-placement retry mechanisms are stopped, cancelled on pause and rescheduled on
 * resume. Each test builds its own controller on the one executor, and tearDown shuts that
 * executor down. pendingRetry plants a mechanism with an hour-long pending delay straight into the
 * controller's map, so the controller's effect shows up in that mechanism's future without any
 * retry firing during the test.
 */
package mediation.autorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.internal.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdk.core.mediation.common.RetryMechanism;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoRequestControllerTest {

    /**
     * JUnit creates a new test instance for each test method, so every test gets a fresh executor.
     * The controller and every planted RetryMechanism share it.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @After
    public void tearDown() {
        // shutdownNow cancels the hour-long tasks that pendingRetry leaves queued, so no scheduled
        // work or executor thread outlives the test.
        executor.shutdownNow();
    }

    private RetryMechanism pendingRetry(AutoRequestController controller, int placementId) {
        // The action lambda only returns null and never runs within a test. The schedule comes
        // from the controller's own builder, so the mechanism uses the controller's delays.
        RetryMechanism retry = new RetryMechanism(mechanism -> null, controller.scheduleBuilder.invoke(), executor);
        // One hour is far longer than any test, so the future stays pending. If it is later
        // cancelled or replaced, the controller did it.
        retry.schedule(1, TimeUnit.HOURS);
        // Inserted directly so the controller treats the mechanism as one of its own when it
        // stops, pauses or resumes.
        controller.retryMechanisms.put(placementId, retry);
        return retry;
    }

    @Test
    public void enablementFollowsThePlacementOverrideThenTheDefaultAndNeverBanners() {
        AutoRequestController controller = new AutoRequestController(true, executor);
        controller.enabledByPlacement.put(7, false);
        controller.enabledByPlacement.put(8, true);
        // Placement 1 has no override, so the constructor default (true) decides.
        assertTrue(controller.isAutoRequestEnabled(Constants.AdType.INTERSTITIAL, 1));
        // Placement 7 is overridden to false, and the override beats the true default.
        assertFalse(controller.isAutoRequestEnabled(Constants.AdType.REWARDED, 7));
        // Banners are refused even though placement 8 is overridden to true.
        assertFalse(controller.isAutoRequestEnabled(Constants.AdType.BANNER, 8));
        // With a false default, a placement that has no override is refused.
        assertFalse(new AutoRequestController(false, executor).isAutoRequestEnabled(Constants.AdType.REWARDED, 1));
    }

    @Test
    public void defaultScheduleDoublesFromTenSeconds() {
        RetryMechanism.Schedule schedule = new AutoRequestController(true, executor).scheduleBuilder.invoke();
        // Each step doubles the previous one, compared in milliseconds. For example, index 0 gives
        // 10 000 and index 3 gives 80 000.
        long[] expected = {10, 20, 40, 80, 160, 320};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(TimeUnit.SECONDS.toMillis(expected[i]), schedule.delayMillis(i));
        }
    }

    @Test
    public void stopRetryRemovesAndResetsTheMechanism() {
        AutoRequestController controller = new AutoRequestController(true, executor);
        RetryMechanism retry = pendingRetry(controller, 3);
        controller.stopRetry(3);
        // Placement 4 has no mechanism; stopping it must not throw or affect placement 3.
        controller.stopRetry(4);
        assertNull(controller.retryMechanisms.get(3));
        // Stopping must also cancel the pending future and disable the mechanism, not just drop it
        // from the map.
        assertTrue(retry.future.isCancelled());
        assertFalse(retry.enabled);
    }

    @Test
    public void pauseResetsAndResumeReschedulesEveryMechanism() {
        AutoRequestController controller = new AutoRequestController(true, executor);
        PauseSignal signal = new PauseSignal();
        // Pause and resume reach the controller only through this listener registration.
        signal.addListener(controller);
        RetryMechanism first = pendingRetry(controller, 1);
        RetryMechanism second = pendingRetry(controller, 2);

        signal.pause();
        assertTrue(first.future.isCancelled() && second.future.isCancelled());
        assertFalse(first.enabled || second.enabled);

        signal.resume();
        assertTrue(first.enabled && second.enabled);
        // After resume, the futures must be fresh pending ones, not the cancelled ones from the
        // pause.
        assertFalse(first.future.isDone() || second.future.isDone());
        // Delta 1 means the delay must be 10 ± 1 s. That is the schedule's first step, not the
        // hour left on the original delay, so resume restarts the schedule.
        assertEquals(10, first.future.getDelay(TimeUnit.SECONDS), 1);
    }
}
