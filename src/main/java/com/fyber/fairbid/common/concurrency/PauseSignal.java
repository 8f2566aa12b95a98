/*
 * Pause flag plus listeners that are told about each real change. pause and resume flip the flag
 * under the lock, then call the listeners outside it, in the order they were added.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-level pause state (the app is in the background). Listeners hear every flip.
 */
public class PauseSignal {

    /**
     * A copy-on-write list lets a listener remove itself from inside onResume, as PausableRunnable
     * does, without breaking the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean paused;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public void pause() {
        // flip returns false when the state is unchanged, so calling pause twice notifies the
        // listeners only once.
        if (flip(true)) {
            for (Listener listener : listeners) {
                listener.onPause(this);
            }
        }
    }

    public void resume() {
        if (flip(false)) {
            for (Listener listener : listeners) {
                listener.onResume(this);
            }
        }
    }

    /**
     * Compare and set share one lock, so two racing calls cannot both see a change.
     */
    private synchronized boolean flip(boolean paused) {
        if (this.paused == paused) {
            return false;
        }
        this.paused = paused;
        return true;
    }

    public interface Listener {
        void onPause(PauseSignal pauseSignal);

        void onResume(PauseSignal pauseSignal);
    }
}
