/*
 * Exercises the asynchronous building blocks: SettableFuture's single completion and listener
 * delivery, EventStream replaying events to late listeners, how AdDisplay derives its displayed
 * flag, FutureBridge's timeout wrapper and result callback, and RetryMechanism's delay schedules
 * and attempt loop. Tests that depend on timing create their own single-thread scheduler and shut
 * it down in finally. Waits are bounded by latches or timeouts of a few seconds. The only plain
 * sleep is where a test must show that nothing runs.
 */
package com.fyber.fairbid.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;

import org.junit.Test;

import sdk.core.mediation.common.RetryMechanism;
import sdk.core.mediation.concurrency.futures.FutureBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public class ConcurrencyTest {

    @Test
    public void futureCompletesOnceAndRunsListenersOnTheirExecutor() throws Exception {
        SettableFuture<String> future = SettableFuture.create();
        List<String> log = new ArrayList<>();
        // Logs "executor" before running each command, so the log proves every listener ran
        // through the executor it was registered with.
        Executor tagging = command -> {
            log.add("executor");
            command.run();
        };
        future.addListener((value, error) -> log.add("early " + value + " " + error), tagging);
        assertTrue(future.set("a"));
        // Only the first completion counts. Later set and setException calls return false and
        // leave the value at a.
        assertFalse(future.set("b"));
        assertFalse(future.setException(new IllegalStateException()));
        // A listener added after completion still runs through its executor. That gives the final
        // order: executor, "early a null", executor, "late".
        future.addListener(() -> log.add("late"), tagging);
        assertEquals("a", future.get());
        assertEquals(List.of("executor", "early a null", "executor", "late"), log);
    }

    @Test
    public void failureListenerGetsTheExceptionAsCause() {
        SettableFuture<String> future = SettableFuture.create();
        IllegalStateException failure = new IllegalStateException("boom");
        AtomicReference<Throwable> seen = new AtomicReference<>();
        future.addListener((value, error) -> seen.set(error), Runnable::run);
        assertTrue(future.setException(failure));
        // The two-argument listener receives a wrapper whose cause is the original exception, not
        // the exception itself.
        assertSame(failure, seen.get().getCause());
        try {
            // get rethrows the failure wrapped in an ExecutionException that carries the same
            // original cause.
            future.get();
        } catch (Exception e) {
            assertTrue(e instanceof ExecutionException);
            assertSame(failure, e.getCause());
        }
    }

    @Test
    public void eventStreamReplaysToLateListenersAndCompletesWithTheFirstEvent() throws Exception {
        EventStream<Integer> stream = EventStream.create();
        stream.sendEvent(1);
        stream.sendEvent(2);
        List<Integer> seen = new ArrayList<>();
        // Events 1 and 2 were sent before this listener existed, and they are replayed to it ahead
        // of event 3.
        stream.addListener(seen::add, Runnable::run);
        stream.sendEvent(3);
        assertEquals(List.of(1, 2, 3), seen);
        // firstEvent completes with the first event ever sent, which is 1, no matter how many
        // events follow.
        assertEquals(Integer.valueOf(1), stream.firstEvent.get());
    }

    @Test
    public void adDisplayedFollowsTheFirstDisplayResult() throws Exception {
        AdDisplay failed = AdDisplay.newBuilder().build();
        // NOT_READY comes first, so adDisplayed resolves to false and the later SUCCESS cannot
        // change it.
        failed.displayEventStream.sendEvent(DisplayResult.NOT_READY);
        failed.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        assertFalse(failed.adDisplayedListener.get());

        AdDisplay banner = new AdDisplay(AdDisplay.newBuilder());
        // A DisplayResult built from a lambda counts as a successful first result, so adDisplayed
        // becomes true.
        banner.displayEventStream.sendEvent(new DisplayResult(() -> null));
        assertTrue(banner.adDisplayedListener.get());
    }

    @Test
    public void withTimeoutFailsWithATimeoutCauseOrPassesTheOutcome() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            SettableFuture<String> slow = SettableFuture.create();
            CountDownLatch done = new CountDownLatch(1);
            AtomicReference<Throwable> error = new AtomicReference<>();
            // withTimeout returns a separate future that fails after 50 ms if slow is still
            // pending. The cause of that failure is a TimeoutException.
            FutureBridge.withTimeout(slow, scheduler, 50, TimeUnit.MILLISECONDS).addListener((value, t) -> {
                error.set(t);
                done.countDown();
            }, Runnable::run);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertTrue(error.get().getCause() instanceof TimeoutException);
            // The timeout fails only the wrapper; the wrapped future stays pending.
            assertFalse(slow.isDone());

            SettableFuture<String> fast = SettableFuture.create();
            SettableFuture<String> bounded = FutureBridge.withTimeout(fast, scheduler, 5, TimeUnit.SECONDS);
            // When the source completes before the 5 second limit, the bounded future gets the
            // same value.
            fast.set("ok");
            assertEquals("ok", bounded.get(1, TimeUnit.SECONDS));
        } finally {
            scheduler.shutdownNow();
        }
    }

    @Test
    public void resultCallbackGetsTheValueOrTheException() {
        AtomicReference<String> outcome = new AtomicReference<>();
        SettableFuture<String> future = SettableFuture.create();
        // ResultCallback is given the future it watches and splits the outcome into a result and
        // an exception. On a failure the result is null and the exception carries the message,
        // which gives "null/no fill".
        future.addListener(new FutureBridge.ResultCallback<String>(future) {
            @Override
            public void onWaterfallResult(String result, Exception exception) {
                outcome.set(result + "/" + (exception != null ? exception.getMessage() : null));
            }
        }, Runnable::run);
        future.setException(new IllegalStateException("no fill"));
        assertEquals("null/no fill", outcome.get());
    }

    @Test
    public void retrySchedulesGrowAsConfigured() {
        // The table holds 10, 20 and 40 seconds. Attempt 0 gives 10,000 ms and attempt 2 gives
        // 40,000 ms. Attempts past the end of the table, such as 7, keep the last entry.
        RetryMechanism.Schedule table = new RetryMechanism.ScheduleBuilder(new long[]{10, 20, 40}, TimeUnit.SECONDS);
        assertEquals(10_000, table.delayMillis(0));
        assertEquals(40_000, table.delayMillis(2));
        assertEquals(40_000, table.delayMillis(7));
        // With factor 2.0 and base 4 seconds, the delay is 4 s times 2 to the power of the
        // attempt: 4,000, 8,000 and 16,000 ms for attempts 0 to 2.
        RetryMechanism.Schedule exponential = new RetryMechanism.ExponentialSchedule(2.0, 4, TimeUnit.SECONDS);
        assertEquals(4_000, exponential.delayMillis(0));
        assertEquals(8_000, exponential.delayMillis(1));
        assertEquals(16_000, exponential.delayMillis(2));
    }

    @Test
    public void retryAttemptsFollowTheScheduleAndWaitForResumeAfterReset() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            List<Long> attempts = new CopyOnWriteArrayList<>();
            long start = System.nanoTime();
            CountDownLatch twice = new CountDownLatch(2);
            CountDownLatch thrice = new CountDownLatch(3);
            // Records the elapsed milliseconds of each attempt. It asks for a retry only while
            // fewer than two attempts are logged, so the loop stops by itself after the second
            // attempt.
            RetryMechanism retry = new RetryMechanism(mechanism -> {
                attempts.add(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
                twice.countDown();
                thrice.countDown();
                if (attempts.size() < 2) {
                    mechanism.scheduleRetry();
                }
                return null;
            }, new RetryMechanism.ExponentialSchedule(2.0, 100, TimeUnit.MILLISECONDS), scheduler);
            // The first attempt runs after 0 ms. The retry then waits the schedule's first delay
            // of 100 ms, so the second timestamp must be at least 100.
            retry.schedule(0, TimeUnit.MILLISECONDS);
            assertTrue(twice.await(5, TimeUnit.SECONDS));
            assertTrue(attempts.get(1) >= 100);

            // After reset, reschedule alone does not run the task: 300 ms later there are still
            // only two attempts.
            retry.reset();
            retry.reschedule();
            Thread.sleep(300);
            assertEquals(2, attempts.size());

            // A reschedule followed by resume lets the third attempt run, which releases the
            // thrice latch.
            retry.reschedule();
            retry.resume();
            assertTrue(thrice.await(5, TimeUnit.SECONDS));
        } finally {
            scheduler.shutdownNow();
        }
    }
}
