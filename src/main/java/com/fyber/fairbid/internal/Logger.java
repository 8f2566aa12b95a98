/*
 * Writes every line under one tag. The enabled flag gates only debug, format and info; warn, error
 * and automation lines are always written.
 */
package com.fyber.fairbid.internal;

import android.util.Log;

/**
 * The SDK log. Debug and info lines are written only while logging is enabled.
 */
public final class Logger {

    private static final String TAG = "Mediation";
    /**
     * Volatile, so a setEnabled call on one thread is seen by callers on other threads without
     * locking.
     */
    private static volatile boolean enabled;

    private Logger() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * The detail is appended to the message.
     */
    public static void debug(String message, String detail) {
        debug(message + detail);
    }

    public static void format(String format, Object... args) {
        // The string is formatted even while logging is off, because the enabled check happens
        // afterwards in debug.
        debug(String.format(format, args));
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * A line for automated observation of outcomes (auctions, tracking URLs).
     */
    public static void automation(String message) {
        // The tag becomes Mediation-Automation, so these lines can be filtered apart from the
        // ordinary log.
        Log.i(TAG + "-Automation", message);
    }
}
