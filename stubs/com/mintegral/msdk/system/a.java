// Stand-in for the Mintegral SDK: only the members the adapter calls, answering loads and shows locally.
package com.mintegral.msdk.system;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK object (the SDK's obfuscated class name, which the adapter references fully qualified).
 * It keeps the configuration it was initialised with and the consent status it was given.
 */
public class a {

    private volatile Map<String, String> configuration;
    /** The last consent status given, -1 before any; public so a run can show it. */
    public static volatile int consentStatus = -1;

    /** Built by MIntegralSDKFactory only. */
    public a() {
    }

    public Map<String, String> getMTGConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void init(Map configurationMap, Context context) {
        configuration = new HashMap<String, String>(configurationMap);
    }

    /** 1 = consent given, 0 = refused. */
    public void setConsentStatus(Context context, int status) {
        consentStatus = status;
    }
}
