/*
 * Maps network names to per-ad-type default settings. lookup chooses an entry, or a
 * caller-supplied fallback when the name is unknown. Entry.defaultsFor turns that entry's section
 * for one ad type into a FallbackProvider.
 */
package app.sdk.core.mediation.settings;

import app.mediation.fallback.FallbackProvider;

import com.fyber.fairbid.internal.Constants;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * Per-network defaults of waterfall entries by ad type, with a fallback for unknown networks.
 */
public class NetworkRegistry {

    public final Map<String, Entry> entries;
    /**
     * An entry over an empty object, so every ad type yields an empty parser.
     */
    public final Entry fallback = new Entry(new JSONObject());

    public NetworkRegistry(Map<String, Entry> entries) {
        this.entries = entries;
    }

    public Entry lookup(String networkName, Entry fallback) {
        Entry entry = entries.get(networkName);
        // The fallback returned here is the argument, not the fallback field.
        return entry != null ? entry : fallback;
    }

    /**
     * A network's defaults: {"interstitial": {...}, "rewarded": {...}, "banner": {...}}.
     */
    public static class Entry {
        private final JSONObject defaultsByAdType;

        public Entry(JSONObject defaultsByAdType) {
            this.defaultsByAdType = defaultsByAdType;
        }

        public FallbackProvider defaultsFor(Constants.AdType adType) {
            // INTERSTITIAL maps to key "interstitial". Locale.ENGLISH keeps the lowercasing
            // independent of the device locale; in a Turkish locale, for example, 'I' would become
            // a dotless i. A missing section gives parse(null), an empty parser.
            return JsonConfigParser.parse(defaultsByAdType.optJSONObject(adType.name().toLowerCase(Locale.ENGLISH)));
        }
    }
}
