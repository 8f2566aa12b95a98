/*
 * The task receives the mechanism itself, so each attempt decides whether to call scheduleRetry,
 * reschedule or nothing. Every schedule call cancels the previous future first, so at most one
 * attempt stays queued; scheduling state is guarded by the instance lock. Calling reset and then
 * resume restarts from the first delay; without resume, attempts that fire skip the task.
 */
package sdk.core.mediation.common;

import mediation.functional.Transformer;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs an attempt task on a schedule of growing delays. A reset cancels the pending attempt,
 * returns to the first delay and holds attempts until resume.
 */
public class RetryMechanism {

    public final Transformer<RetryMechanism, ?> task;
    public final Schedule schedule;
    public final ScheduledExecutorService executor;
    /**
     * False between a reset and the next resume; attempts that come due meanwhile are skipped.
     */
    public volatile boolean enabled = true;
    /**
     * The pending attempt.
     */
    public volatile ScheduledFuture<?> future;
    /**
     * Index into the schedule; scheduleRetry advances it, and reset returns it to 0.
     */
    private int attempt;

    public RetryMechanism(Transformer<RetryMechanism, ?> task, Schedule schedule, ScheduledExecutorService executor) {
        this.task = task;
        this.schedule = schedule;
        this.executor = executor;
    }

    /**
     * Replaces any pending attempt with one after the delay.
     */
    public synchronized void schedule(long delay, TimeUnit unit) {
        cancelPending();
        future = executor.schedule(this::runAttempt, delay, unit);
    }

    /**
     * Schedules the next attempt with the next delay of the schedule.
     */
    public synchronized void scheduleRetry() {
        // Post-increment: the first retry uses entry 0, then 1, and so on. For example, the table
        // {1, 5, 30} seconds gives delays of 1 s, 5 s, 30 s, then 30 s again.
        schedule(schedule.delayMillis(attempt++), TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules an attempt with the current delay of the schedule.
     */
    public synchronized void reschedule() {
        schedule(schedule.delayMillis(attempt), TimeUnit.MILLISECONDS);
    }

    public synchronized void cancelPending() {
        if (future != null) {
            // false lets an attempt that is already running finish.
            future.cancel(false);
        }
    }

    public synchronized void reset() {
        cancelPending();
        attempt = 0;
        // Attempts that fire before the next resume see false and skip the task.
        enabled = false;
    }

    public void resume() {
        enabled = true;
    }

    private void runAttempt() {
        // Checked when the attempt fires, not when it was scheduled.
        if (enabled) {
            task.transform(this);
        }
    }

    /**
     * The delay before each attempt, counted from 0.
     */
    public interface Schedule {
        long delayMillis(int attempt);
    }

    /**
     * Delays from a table; attempts past its end keep its last delay.
     */
    public static class ScheduleBuilder implements Schedule {
        public final long[] intervals;
        public final TimeUnit unit;

        public ScheduleBuilder(long[] intervals, TimeUnit unit) {
            this.intervals = intervals;
            this.unit = unit;
        }

        @Override
        public long delayMillis(int attempt) {
            // Clamps the index to the last entry, so the table must hold at least one delay.
            return unit.toMillis(intervals[Math.min(attempt, intervals.length - 1)]);
        }
    }

    /**
     * Delays that grow by a factor: initialDelay * factor^attempt.
     */
    public static class ExponentialSchedule implements Schedule {
        public final double factor;
        public final long initialDelay;
        public final TimeUnit unit;

        public ExponentialSchedule(double factor, long initialDelay, TimeUnit unit) {
            this.factor = factor;
            this.initialDelay = initialDelay;
            this.unit = unit;
        }

        @Override
        public long delayMillis(int attempt) {
            // For example, factor 2 with 500 ms initial gives 500, 1000, 2000 and 4000 ms for
            // attempts 0 to 3; the double product is truncated to long.
            return (long) (unit.toMillis(initialDelay) * Math.pow(factor, attempt));
        }
    }
}
