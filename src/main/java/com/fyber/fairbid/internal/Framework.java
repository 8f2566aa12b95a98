/*
 * Mutable static slots with no synchronization; each value stays null until a plugin layer assigns
 * it.
 */
package com.fyber.fairbid.internal;

/**
 * The framework the host app is built with, set by a plugin layer. A null framework means native.
 */
public final class Framework {

    public static String framework = null;
    public static String frameworkVersion = null;
    public static String pluginVersion = null;

    private Framework() {
    }
}
