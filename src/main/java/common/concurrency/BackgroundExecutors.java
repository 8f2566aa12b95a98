/*
 * One cached pool, created when the class loads, reuses idle threads; its daemon threads, named
 * mediation-background, never keep the JVM alive.
 */
package common.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the shared executor for background (non-UI) tasks.
 */
public final class BackgroundExecutors {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "mediation-background");
        thread.setDaemon(true);
        return thread;
    });

    private BackgroundExecutors() {
    }

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
