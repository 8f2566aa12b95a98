/*
 * Static helpers for reflection, screen units, JSON conversion, version comparison and device and
 * app facts, plus a process-wide advertising id lookup that starts lazily. The lookup is the only
 * shared state: the first loadAdvertisingData call creates the future and starts a background
 * read, later calls get the same future, and getAdvertisingData checks it without blocking.
 * Reflection lets the code run when an optional library is absent, and each such failure becomes a
 * default value or null.
 */
package com.fyber.fairbid.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import common.concurrency.BackgroundExecutors;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * A dotted version; group 1 is the major number.
     */
    public static final Pattern SEMVER_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?.*");

    /**
     * Guarded by the class lock through the synchronized loadAdvertisingData; it stays null until
     * the first call.
     */
    private static SettableFuture<AdvertisingData> advertisingData;

    /**
     * Reads a public static field by reflection, so that javac cannot inline an SDK constant.
     * Returns the default on any failure.
     */
    public static String getValueWithoutInlining(String className, String fieldName, String defaultValue) {
        try {
            // getField finds only public fields, inherited ones included. A null value falls back
            // to the default, and any other value is converted with String.valueOf.
            Object value = Class.forName(className).getField(fieldName).get(null);
            return value != null ? String.valueOf(value) : defaultValue;
        } catch (Exception | LinkageError e) {
            // LinkageError is caught too, which covers a class that is found but fails to link or
            // initialize.
            return defaultValue;
        }
    }

    public static boolean classExists(String className) {
        try {
            // Passing false skips static initialization, so the check does not run the class's
            // initializer.
            Class.forName(className, false, Utils.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static boolean isTablet(Context context) {
        // Uses the 600 dp smallest-width threshold; a device whose smallest width is 411 dp gives
        // false.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A null object gives an empty map.
     */
    public static Map<String, Object> createMapFromJsonObject(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        if (jsonObject != null) {
            for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // opt keeps nested values as JSONObject or JSONArray rather than maps or lists,
                // and a JSON null is stored as JSONObject.NULL.
                map.put(key, jsonObject.opt(key));
            }
        }
        return map;
    }

    /**
     * The object under the key, or an empty object when it is absent or not an object.
     */
    public static JSONObject getJSONEntryOrEmpty(JSONObject json, String key) {
        // optJSONObject gives null for a missing key or a non-object value; the json argument
        // itself must not be null.
        JSONObject entry = json.optJSONObject(key);
        return entry != null ? entry : new JSONObject();
    }

    /**
     * Compares major.minor.patch numerically; an unparsable version gives false.
     */
    public static boolean isSemVersionEqualOrGreaterThan(String version, String minVersion) {
        int[] actual = parseVersion(version);
        int[] minimum = parseVersion(minVersion);
        if (actual == null || minimum == null) {
            return false;
        }
        // The first component that differs decides. For 2.10.0 against 2.9.5 the minor numbers
        // differ and 10 > 9, so the result is true; equal versions fall through to true.
        for (int i = 0; i < 3; i++) {
            if (actual[i] != minimum[i]) {
                return actual[i] > minimum[i];
            }
        }
        return true;
    }

    private static int[] parseVersion(String version) {
        if (version == null) {
            return null;
        }
        // matches needs the whole string to fit, but the trailing .* accepts suffixes: 1.2.3-beta
        // gives 1, 2 and 3, while a leading v fails.
        Matcher matcher = SEMVER_PATTERN.matcher(version);
        if (!matcher.matches()) {
            return null;
        }
        String patch = matcher.group(3);
        // A missing patch counts as 0, so 1.2 compares equal to 1.2.0.
        return new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                patch != null ? Integer.parseInt(patch) : 0};
    }

    /**
     * Starts the advertising id lookup once, off the calling thread. The future holds null when
     * the device's advertising id service is not available.
     */
    public static synchronized Future<AdvertisingData> loadAdvertisingData(Context context) {
        if (advertisingData == null) {
            // The future is stored before the task starts, so a repeated or concurrent call
            // returns the same pending future and no second lookup begins.
            SettableFuture<AdvertisingData> future = SettableFuture.create();
            advertisingData = future;
            // The application context is captured so the background task holds no activity.
            Context appContext = context.getApplicationContext();
            BackgroundExecutors.getExecutor().execute(() -> future.set(readAdvertisingData(appContext)));
        }
        return advertisingData;
    }

    /**
     * The advertising data once loaded, or null; never waits.
     */
    public static AdvertisingData getAdvertisingData(Context context) {
        Future<AdvertisingData> future = loadAdvertisingData(context);
        // Checking isDone first keeps get from blocking; until the background read finishes,
        // callers get null, just as when the service is missing.
        if (!future.isDone()) {
            return null;
        }
        try {
            return future.get();
        } catch (Exception e) {
            return null;
        }
    }

    private static AdvertisingData readAdvertisingData(Context context) {
        try {
            // The client is looked up by name, so the code runs without that library; a missing
            // class, a missing method or a failure inside the call all give null.
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            Method getId = info.getClass().getMethod("getId");
            Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
            // A null Boolean from isLimitAdTrackingEnabled fails to unbox, and the catch below
            // turns that into null data.
            return new AdvertisingData((String) getId.invoke(info), (Boolean) isLimited.invoke(info));
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Goes through the package manager so that a resource-based label is resolved to text.
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static String getAppVersion(Context context) {
        try {
            // versionName can itself be null when the manifest sets none; the checked exception
            // also gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The country of the registered mobile network, or an empty string when the telephony
        // service is absent.
        return telephonyManager != null ? telephonyManager.getNetworkCountryIso() : "";
    }

    public static Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Takes the first, most preferred locale; an empty locale list gives null.
        return configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);
    }

    public boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    /**
     * Advertising data: the advertising id and whether ad tracking is limited.
     */
    public static class AdvertisingData {
        public final String advertisingId;
        public final boolean limitAdTracking;

        public AdvertisingData(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }
    }

    /**
     * The time source handed to the timed components.
     */
    public static class TimeSource {
    }
}
