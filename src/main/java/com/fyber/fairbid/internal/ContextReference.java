/*
 * Tracks the foreground activity by registering itself for the application's activity lifecycle
 * callbacks in its constructor; only resume and pause are acted on. The activity is held through a
 * weak reference, so a finished activity can be collected. Every change, including the clear to
 * null, is pushed to all listeners on the thread that delivers the callback.
 */
package com.fyber.fairbid.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the application and follows the foreground activity. Listeners hear each change: the
 * resumed activity, or null when it pauses.
 */
public class ContextReference implements Application.ActivityLifecycleCallbacks {

    private final Application app;
    /**
     * Copy-on-write lets listeners be added while a notification is being iterated; a listener
     * added during a notification misses that change.
     */
    private final List<ActivityListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts empty, so getForegroundActivity gives null until the first resume is reported.
     */
    private WeakReference<Activity> foregroundActivity = new WeakReference<>(null);

    public ContextReference(Application app) {
        this.app = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    public Context getApp() {
        return app;
    }

    public Activity getForegroundActivity() {
        return foregroundActivity.get();
    }

    /**
     * Duplicates are not filtered; a listener added twice hears each change twice.
     */
    public void addActivityListener(ActivityListener listener) {
        listeners.add(listener);
    }

    private void setForegroundActivity(Activity activity) {
        foregroundActivity = new WeakReference<>(activity);
        for (ActivityListener listener : listeners) {
            listener.onActivityChanged(this, activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setForegroundActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A pause from an activity that is no longer the foreground one is ignored. For example,
        // if B has already resumed when A pauses, B is not cleared.
        if (activity == foregroundActivity.get()) {
            setForegroundActivity(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Hears foreground activity changes.
     */
    public interface ActivityListener {
        void onActivityChanged(ContextReference contextReference, Activity activity);
    }
}
