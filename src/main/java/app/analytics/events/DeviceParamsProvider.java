/*
 * Builds a new map of device, app, user and SDK parameters on each call for analytics events. Some
 * keys appear only when their source has a value: amazon_device_id on Amazon devices,
 * language_code with a locale, user_id with a raw user id, and the advertising keys only when
 * advertising data arrives within five seconds, which the call may block waiting for.
 */
package app.analytics.events;

import android.content.Context;
import android.os.Build;

import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.user.UserInfo;

import sdk.core.SdkState;
import sdk.core.renderer.common.info.RendererInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DeviceParamsProvider implements EventParamsProvider {

    public final Context context;

    public DeviceParamsProvider(Context context) {
        // Keeps the application context rather than the one passed in, so a shorter-lived context
        // is not held.
        this.context = context.getApplicationContext();
    }

    @Override
    public Map<String, ?> getParams() {
        Map<String, Object> map = new HashMap<>();
        if (Utils.isAmazon()) {
            map.put("amazon_device_id", Utils.getDeviceId(context));
        }

        map.put("auto_requesting_enabled", SdkState.Config.isAutoRequestingEnabled());
        map.put("app_id", SdkState.Config.appId);
        map.put("app_name", Utils.getAppName(context));
        map.put("app_version", Utils.getAppVersion(context));
        map.put("bundle_id", Utils.getPackageName(context));
        map.put("country_code", Utils.getCountryIso(context));
        map.put("device_model", Build.MODEL);
        map.put("device_type", Utils.isTablet(context) ? "tablet" : "phone");
        map.put("gow_sdk_integrated", Boolean.FALSE);

        Locale locale = Utils.getLocale(context);
        if (locale != null) {
            // Lowercasing with Locale.US keeps the result independent of the device locale's case
            // rules.
            map.put("language_code", locale.getLanguage().toLowerCase(Locale.US));
        }

        map.put("os_name", "android");
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("renderer_version", RendererInfo.getVersion());
        map.put("sdk_version", "3.8.0");
        map.put("emulator", new Utils().isEmulator());

        String userId = UserInfo.getRawUserId();
        if (userId != null) {
            map.put("user_id", userId);
        }

        try {
            Utils.AdvertisingData adData = Utils.loadAdvertisingData(context).get(5L, TimeUnit.SECONDS);
            if (adData != null) {
                map.put("AAID", adData.advertisingId);
                // Tracking enabled is the negation of limit ad tracking: limitAdTracking true is
                // sent as false.
                map.put("advertising_tracking_enabled", !adData.limitAdTracking);
            }
        }
        catch (ExecutionException | TimeoutException ignored) {}
        catch (InterruptedException e) {
            // Restores the interrupt flag, which the caught exception clears, so callers further
            // up can still see it.
            Thread.currentThread().interrupt();
        }

        return map;
    }
}
