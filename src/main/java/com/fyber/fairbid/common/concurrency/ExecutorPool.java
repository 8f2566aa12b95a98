/*
 * Holds one process-wide scheduled executor for the SDK.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Holds the shared scheduler of the SDK.
 */
public final class ExecutorPool {

    /**
     * Four core threads, all named "mediation-scheduler". They are daemon threads, so pending
     * tasks never keep the JVM alive.
     */
    private static final ScheduledExecutorService INSTANCE = new ScheduledThreadPoolExecutor(4, runnable -> {
        Thread thread = new Thread(runnable, "mediation-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorPool() {
    }

    public static ScheduledExecutorService getInstance() {
        return INSTANCE;
    }
}
