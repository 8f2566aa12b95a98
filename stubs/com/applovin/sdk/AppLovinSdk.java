// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** One instance per SDK key; the settings object given on first use stays with that instance. */
public final class AppLovinSdk {

    /** Read by the adapter through reflection; must be a dotted version with major >= 8. */
    public static final String VERSION = "9.14.0";

    private static final Map<String, AppLovinSdk> INSTANCES = new HashMap<>();

    private final AppLovinSdkSettings settings;
    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return INSTANCES.computeIfAbsent(sdkKey, key -> new AppLovinSdk(settings));
    }

    public void setPluginVersion(String pluginVersion) {
        // Reporting metadata only; nothing local depends on it.
    }

    public void setMediationProvider(String mediationProvider) {
        // Reporting metadata only; nothing local depends on it.
    }

    public void initializeSdk() {
        // Nothing to set up: loads are answered locally.
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
