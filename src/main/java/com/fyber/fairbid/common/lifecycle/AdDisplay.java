/*
 * Outcome channels for one ad show: streams for display results and clicks, and one-shot futures
 * for close, display and reward.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

/**
 * The lifecycle of one shown ad. Adapters send display results, clicks, the reward and the close;
 * adDisplayedListener completes from the first display result.
 */
public class AdDisplay {

    public final EventStream<DisplayResult> displayEventStream = EventStream.create();
    public final EventStream<Boolean> clickEventStream = EventStream.create();
    public final SettableFuture<Boolean> closeListener = SettableFuture.create();
    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();
    public final SettableFuture<Boolean> rewardListener = SettableFuture.create();

    public AdDisplay(Builder builder) {
        // Runnable::run runs the listener on the sender's thread. The first DisplayResult
        // therefore completes adDisplayedListener with its isSuccess before sendEvent returns.
        // Later results' set calls return false and change nothing.
        displayEventStream.addListener(result -> adDisplayedListener.set(result.isSuccess()), Runnable::run);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public AdDisplay build() {
            // The builder carries no settings, and the constructor ignores it.
            return new AdDisplay(this);
        }
    }
}
