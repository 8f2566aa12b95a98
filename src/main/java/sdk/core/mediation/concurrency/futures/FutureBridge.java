/*
 * forward copies one settable future's outcome into another through a listener, and withTimeout
 * builds on it by adding a scheduled failure. ResultCallback is a Runnable that reads a finished
 * future and reports its value or exception to one method.
 */
package sdk.core.mediation.concurrency.futures;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Joins futures together.
 */
public final class FutureBridge {

    private FutureBridge() {
    }

    /**
     * Completes to with from's value or exception once from completes, on the executor.
     */
    public static <V> void forward(SettableFuture<V> from, SettableFuture<V> to, Executor executor) {
        from.addListener((value, error) -> {
            if (error != null) {
                // Unwraps one level of cause when present, so the target fails with the underlying
                // error rather than its wrapper.
                to.setException(error.getCause() != null ? error.getCause() : error);
            } else {
                to.set(value);
            }
        }, executor);
    }

    /**
     * A new future with the input's outcome, or a TimeoutException if the input is not done after
     * the delay.
     */
    public static <V> SettableFuture<V> withTimeout(SettableFuture<V> future, ScheduledExecutorService scheduler,
                                                    long delay, TimeUnit unit) {
        SettableFuture<V> result = SettableFuture.create();
        // Runnable::run forwards on the completing thread, with no hand-off.
        forward(future, result, Runnable::run);
        // The message names the delay and unit, for example "Timed out after 5 SECONDS".
        scheduler.schedule(() -> result.setException(new TimeoutException("Timed out after " + delay + " " + unit)),
                delay, unit);
        return result;
    }

    /**
     * Hands the outcome of a finished future to onWaterfallResult: the value, or the exception it
     * failed with.
     */
    public abstract static class ResultCallback<V> implements Runnable {
        public final Future<V> future;

        public ResultCallback(Future<V> future) {
            this.future = future;
        }

        public abstract void onWaterfallResult(V result, Exception exception);

        @Override
        public void run() {
            V result;
            try {
                // get blocks until the future is done, so run this once the future has completed.
                result = future.get();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Unwraps an ExecutionException to its cause when that cause is an Exception; an
                // Error cause is passed on still wrapped.
                onWaterfallResult(null, cause instanceof Exception ? (Exception) cause : e);
                return;
            } catch (Exception e) {
                // Other failures, such as interruption or cancellation, are reported as they are.
                onWaterfallResult(null, e);
                return;
            }
            // Called outside the try, so an exception thrown by the callback itself is not
            // reported back as the future's failure.
            onWaterfallResult(result, null);
        }
    }
}
