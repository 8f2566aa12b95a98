// Stand-in for the Audience Network SDK: only the members the adapter calls, answering loads and shows locally.
package com.facebook.ads;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Test-device registry: a device is in test mode when its id hash has been added. */
public final class AdSettings {

    private static final Set<String> testDevices = ConcurrentHashMap.newKeySet();

    private AdSettings() {
    }

    /** A null hash (no device hash stored yet) is ignored. */
    public static void addTestDevice(String deviceIdHash) {
        if (deviceIdHash != null) {
            testDevices.add(deviceIdHash);
        }
    }

    public static void clearTestDevices() {
        testDevices.clear();
    }

    public static boolean isTestMode(Context context) {
        return testDevices.contains(AudienceNetworkAds.deviceIdHash(context));
    }
}
