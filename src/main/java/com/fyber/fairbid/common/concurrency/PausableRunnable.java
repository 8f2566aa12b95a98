/*
 * Base for work that must not run while the app is paused. It runs on the caller's thread when not
 * paused; otherwise a one-shot PauseSignal listener runs it on the executor at the next resume.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.Executor;

/**
 * Runs its work at once when the app is not paused; otherwise it waits for the resume and then
 * runs the work on the executor.
 */
public abstract class PausableRunnable implements Runnable {

    public final PauseSignal pauseSignal;
    public final Executor executor;

    public PausableRunnable(PauseSignal pauseSignal, Executor executor) {
        this.pauseSignal = pauseSignal;
        this.executor = executor;
    }

    /**
     * The work.
     */
    public abstract void doRun();

    @Override
    public void run() {
        // When not paused, doRun runs synchronously on the thread calling run, not on the
        // executor.
        if (!pauseSignal.isPaused()) {
            doRun();
            return;
        }
        pauseSignal.addListener(new PauseSignal.Listener() {
            @Override
            public void onPause(PauseSignal signal) {
            }

            @Override
            public void onResume(PauseSignal signal) {
                // The listener removes itself before scheduling, so the work runs once even if the
                // app pauses and resumes again.
                signal.removeListener(this);
                executor.execute(PausableRunnable.this::doRun);
            }
        });
    }
}
