/*
 * Replaying event stream. sendEvent stores each event and hands it to the current subscriptions.
 * addListener replays the stored events to a new subscription, then keeps it for later ones. Both
 * take a snapshot under the lock and deliver outside it, each delivery going through the
 * subscription's executor. firstEvent completes from the first sendEvent.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A stream of events. Every listener gets every event, in order, on its own executor, including
 * the events sent before it was added. firstEvent completes with the first event.
 */
public class EventStream<T> {

    public final SettableFuture<T> firstEvent = SettableFuture.create();
    /**
     * Every event sent is kept here for replay to later listeners; nothing is ever removed.
     */
    private final List<T> events = new ArrayList<>();
    private final List<Subscription<T>> subscriptions = new ArrayList<>();

    public static <T> EventStream<T> create() {
        return new EventStream<>();
    }

    public void sendEvent(T event) {
        List<Subscription<T>> current;
        synchronized (this) {
            events.add(event);
            // The event is stored and the subscriptions are copied inside the same lock used by
            // addListener. A listener added concurrently therefore gets this event either in its
            // replay or from this delivery, but never both and never neither.
            current = new ArrayList<>(subscriptions);
        }
        // Only the first call completes firstEvent; later set calls return false.
        firstEvent.set(event);
        for (Subscription<T> subscription : current) {
            subscription.deliver(event);
        }
    }

    public void addListener(EventListener<T> listener, Executor executor) {
        Subscription<T> subscription = new Subscription<>(listener, executor);
        List<T> past;
        synchronized (this) {
            // Past events are delivered before any event sent later, as long as the subscription's
            // executor runs tasks in order.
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
    public interface EventListener<T> {
        void onEvent(T event);
    }

    private static final class Subscription<T> {
        final EventListener<T> listener;
        final Executor executor;

        Subscription(EventListener<T> listener, Executor executor) {
            this.listener = listener;
            this.executor = executor;
        }

        void deliver(T event) {
            // Delivery only submits the task, so listener code runs on the executor and not under
            // the stream's lock.
            executor.execute(() -> listener.onEvent(event));
        }
    }
}
