/*
 * Builds a ConfigDefaults whose own values are the top-level entries of a JSON object.
 */
package app.sdk.core.mediation.settings;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Settings read from a JSON object.
 */
public class JsonConfigParser extends ConfigDefaults {

    public static JsonConfigParser parse(JSONObject json) {
        JsonConfigParser parser = new JsonConfigParser();
        // A null object, for example an absent section, gives an empty parser, so every getValue
        // on it returns the fallback.
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are kept raw. A JSON null is stored as JSONObject.NULL, which getValue
                // treats as neither number nor string.
                parser.values.put(key, json.opt(key));
            }
        }
        return parser;
    }
}
