/*
 * Turns a JSON array of capping rules into FrequencyLimit objects that check stored impression
 * counts. parse picks the id column once from the level and gives that column to every rule. Each
 * rule later asks the CappingContext how many impressions the given id had since now minus the
 * rule's interval.
 */
package app.mediation.config;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.core.mediation.storage.database.impressions.CappingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads frequency limits, each {"limit": impressions, "interval": seconds}. Level 1 limits count
 * an ad unit's impressions, level 2 limits a network's.
 */
public final class FrequencyLimitParser {

    private FrequencyLimitParser() {
    }

    public static List<FrequencyLimit> parse(JSONArray jsonArray, int level) {
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        // Any level other than 1 selects the network column, not only level 2.
        String idColumn = level == 1 ? "ad_unit_id" : "network_id";
        List<FrequencyLimit> limits = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Array entries that are not objects are skipped, and a missing limit or interval
            // field reads as 0 through optInt and optLong.
            JSONObject json = jsonArray.optJSONObject(i);
            if (json != null) {
                limits.add(new Limit(idColumn, json.optInt("limit"), json.optLong("interval")));
            }
        }
        return limits;
    }

    private static final class Limit implements FrequencyLimit {
        private final String idColumn;
        private final int limit;
        private final long intervalSeconds;

        Limit(String idColumn, int limit, long intervalSeconds) {
            this.idColumn = idColumn;
            this.limit = limit;
            this.intervalSeconds = intervalSeconds;
        }

        /**
         * Allowed while the id has fewer impressions than the limit within the interval.
         */
        @Override
        public boolean isAllowed(int id, CappingContext cappingContext) {
            // The window is in seconds. For example, at 1,000,000 s with an interval of 3600, the
            // window starts at 996,400, and a limit of 3 allows the call while 0 to 2 impressions
            // were counted.
            long since = System.currentTimeMillis() / 1000L - intervalSeconds;
            return cappingContext.countImpressions(idColumn, id, since) < limit;
        }
    }
}
