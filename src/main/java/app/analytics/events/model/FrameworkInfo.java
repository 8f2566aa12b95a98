/*
 * Describes the host framework and writes it with the framework's lowercase wire name, not the
 * enum constant name. FrameworkType.byName maps wire names back to constants: "unity3d" gives
 * UNITY, and an unknown name gives null.
 */
package app.analytics.events.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The framework the host app is built with.
 */
public class FrameworkInfo {

    public final FrameworkType type;
    public final String frameworkVersion;
    public final String pluginVersion;

    public FrameworkInfo(FrameworkType type, String frameworkVersion, String pluginVersion) {
        this.type = type;
        this.frameworkVersion = frameworkVersion;
        this.pluginVersion = pluginVersion;
    }

    public JSONObject toJson() throws JSONException {
        // A null type throws NullPointerException, while a null version simply drops its key.
        return new JSONObject()
                .put("framework", type.name)
                .put("framework_version", frameworkVersion)
                .put("plugin_version", pluginVersion);
    }

    public enum FrameworkType {
        UNITY("unity3d"),
        AIR("air"),
        CORDOVA("cordova");

        public static final Map<String, FrameworkType> byName = new HashMap<>();

        static {
            for (FrameworkType type : values()) {
                byName.put(type.name, type);
            }
        }

        public final String name;

        FrameworkType(String name) {
            this.name = name;
        }
    }
}
