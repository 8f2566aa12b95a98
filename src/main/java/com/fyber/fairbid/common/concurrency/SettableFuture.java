/*
 * Future completed by its owner through set or setException. Callback listeners are wrapped in
 * ListenerRunnable, which reads the finished outcome and passes the value or the error to
 * onComplete.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * A future completed by whoever holds it. Listeners get the value, or on failure a throwable whose
 * cause is the exception that was set.
 */
public class SettableFuture<V> extends AbstractFuture<V> {

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    /**
     * Returns true only if this call completed the future.
     */
    public boolean set(V value) {
        return complete(value, null, false);
    }

    /**
     * Returns true only if this call completed the future.
     */
    public boolean setException(Throwable throwable) {
        return complete(null, throwable, false);
    }

    public void addListener(Listener<V> listener, Executor executor) {
        // The runnable is queued or run by AbstractFuture.addListener only after completion, so
        // its get call never blocks.
        addListener(new ListenerRunnable<>(this, listener), executor);
    }

    /**
     * Receives the outcome of a finished future: the value and a null error, or a null value and
     * the error.
     */
    public interface Listener<V> {
        void onComplete(V value, Throwable error);
    }

    /**
     * Reads the finished future and hands its outcome to the listener.
     */
    public static class ListenerRunnable<V> implements Runnable {
        public final SettableFuture<V> future;
        public final Listener<V> listener;

        public ListenerRunnable(SettableFuture<V> future, Listener<V> listener) {
            this.future = future;
            this.listener = listener;
        }

        @Override
        public void run() {
            V value;
            try {
                value = future.get();
            } catch (ExecutionException e) {
                listener.onComplete(null, e);
                return;
            } catch (Exception e) {
                // Cancellation shows up here as a CancellationException, and is wrapped so that
                // the listener always receives an ExecutionException.
                listener.onComplete(null, new ExecutionException(e));
                return;
            }
            listener.onComplete(value, null);
        }
    }
}
