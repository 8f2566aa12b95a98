package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A stream of events. Every listener gets every event, in order, on its own executor, including
 * the events sent before it was added. c completes with the first event.
 */
public class EventStream<T> {

    public final SettableFuture<T> c = SettableFuture.create();
    private final List<T> events = new ArrayList<>();
    private final List<Subscription<T>> subscriptions = new ArrayList<>();

    public static <T> EventStream<T> create() {
        return new EventStream<>();
    }

    public void sendEvent(T event) {
        List<Subscription<T>> current;
        synchronized (this) {
            events.add(event);
            current = new ArrayList<>(subscriptions);
        }
        c.set(event);
        for (Subscription<T> subscription : current) {
            subscription.deliver(event);
        }
    }

    public void addListener(c_2<T> listener, Executor executor) {
        Subscription<T> subscription = new Subscription<>(listener, executor);
        List<T> past;
        synchronized (this) {
            past = new ArrayList<>(events);
            subscriptions.add(subscription);
        }
        for (T event : past) {
            subscription.deliver(event);
        }
    }

    /**
     * Receives the events of a stream.
     */
    public interface c_2<T> {
        void onEvent(T event);
    }

    private static final class Subscription<T> {
        final c_2<T> listener;
        final Executor executor;

        Subscription(c_2<T> listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        void deliver(T event) {
            executor.execute(() -> listener.onEvent(event));
        }
    }
}
