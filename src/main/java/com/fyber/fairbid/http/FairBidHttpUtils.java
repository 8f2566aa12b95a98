/*
 * Answers whether plain HTTP is allowed, for the whole app or for one host, by asking the
 * platform's network security policy on every call; nothing is cached.
 */
package com.fyber.fairbid.http;

import android.security.NetworkSecurityPolicy;

/**
 * The app's cleartext (plain HTTP) traffic policy.
 */
public final class FairBidHttpUtils {

    private FairBidHttpUtils() {
    }

    public static boolean isCleartextPermitted() {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
    }

    public static boolean isCleartextPermitted(String host) {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host);
    }
}
