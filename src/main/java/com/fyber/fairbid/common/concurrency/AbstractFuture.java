/*
 * One-shot future on a monitor lock. complete records the outcome once, wakes blocked get calls
 * and drains the queued listeners. addListener either queues a listener or, after completion, runs
 * it at once. get and get-with-timeout wait on the same monitor and turn the outcome into a value,
 * a CancellationException or an ExecutionException.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that completes once, with a value or an exception, and runs its listeners on their
 * executors when it does (at once for listeners added after completion).
 */
public abstract class AbstractFuture<V> implements Future<V> {

    private final List<Runnable> listeners = new ArrayList<>();
    private boolean done;
    private boolean cancelled;
    private V value;
    private Throwable exception;

    /**
     * Runs the listener on the executor once this future is done.
     */
    public void addListener(Runnable listener, Executor executor) {
        // Wrapping the hand-off means complete and addListener both just call run; the listener
        // itself always runs on its executor.
        Runnable task = () -> executor.execute(listener);
        synchronized (this) {
            // The check and the add share the lock with complete. A listener is therefore either
            // queued and drained by complete, or run here, exactly once either way.
            if (!done) {
                listeners.add(task);
                return;
            }
        }
        task.run();
    }

    /**
     * Completes the future unless it is already done. Returns whether this call completed it.
     */
    protected boolean complete(V value, Throwable exception, boolean cancelled) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) {
                // Any later set, setException or cancel returns false and leaves the first outcome
                // unchanged.
                return false;
            }
            this.done = true;
            this.value = value;
            this.exception = exception;
            this.cancelled = cancelled;
            // The snapshot and clear happen under the lock, and the listeners run outside it, so a
            // slow executor does not hold up other threads calling get or isDone.
            toRun = new ArrayList<>(listeners);
            listeners.clear();
            notifyAll();
        }
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // mayInterruptIfRunning is ignored. The call returns false if the future had already
        // completed.
        return complete(null, null, true);
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized V get() throws InterruptedException, ExecutionException {
        while (!done) {
            // The loop guards against spurious wakeups; notifyAll in complete ends the wait.
            wait();
        }
        return result();
    }

    @Override
    public synchronized V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // A 2 SECONDS timeout gives a deadline 2,000,000,000 ns ahead. Each wakeup waits only for
        // the time that remains.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!done) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new TimeoutException("Timed out after " + timeout + " " + unit);
            }
            // timedWait releases the monitor while waiting, so complete can take the lock.
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
        return result();
    }

    private V result() throws ExecutionException {
        // Cancellation is checked first; cancel leaves the value and exception null.
        if (cancelled) {
            throw new CancellationException();
        }
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return value;
    }
}
