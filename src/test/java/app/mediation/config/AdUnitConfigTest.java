/*
 * Checks how ad unit JSON becomes AdUnitConfig and NetworkModel values, and how a FrequencyLimit
 * counts past impressions stored in the capping database. Parsing takes each value from the unit
 * or network entry first, then from the global config or the network registry, then from a
 * built-in default. The limit test writes rows straight into past_impressions with timestamps in
 * seconds.
 */
package app.mediation.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.sdk.core.mediation.settings.GlobalConfig;
import app.sdk.core.mediation.settings.NetworkRegistry;
import app.sdk.core.mediation.settings.ParseContext;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.core.mediation.storage.database.impressions.CappingContext;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdUnitConfigTest {

    @Test
    public void adUnitsTakeTheirOwnValuesThenGlobalAndNetworkDefaults() throws Exception {
        // Entries that are not objects are skipped in both lists, so the unit list yields two
        // units and the main unit's waterfall yields three models.
        JSONArray units = new JSONArray("[{'name':'main','id':5,'auction_timeout':3,'exchange_url':'http://x',"
                + "'frequency_limits':[{'limit':1,'interval':60}],'waterfall':["
                + "{'network':'facebook','id':11,'placement_id':'p1','pricing_value':2.5,'frequency_limits':[{'limit':2,'interval':9}]},"
                + "'not an object',"
                + "{'network':'mintegral','id':12,'placement_id':'p2','programmatic':true,'instance_data':{'k':'v'}},"
                + "{'network':'other','id':13,'placement_id':'p3','timeout':4}]},"
                + "'skipped', {'id':6}]");
        GlobalConfig global = new GlobalConfig();
        // tta is set only globally, so main's time to ad becomes 20, while its own auction_timeout
        // of 3 takes priority over any default.
        global.values.put("tta", 20);
        NetworkRegistry registry = new NetworkRegistry(Map.of("facebook",
                new NetworkRegistry.Entry(new JSONObject("{'interstitial':{'timeout':7}}"))));

        List<AdUnitConfig> parsed = AdUnitConfig.parseAdUnits(units, Constants.AdType.INTERSTITIAL,
                new ParseContext(global), registry);

        assertEquals(2, parsed.size());
        AdUnitConfig main = parsed.get(0);
        assertEquals("main", main.name);
        assertEquals("http://x", main.exchangeUrl);
        assertEquals(3, main.getAuctionTimeout());
        assertEquals(20, main.getTimeToAd());
        assertEquals(1, main.frequencyLimits.size());
        // The bare {'id':6} unit falls back to an auction timeout of 10, and the EMPTY config to a
        // time to ad of 60.
        assertEquals(10, parsed.get(1).getAuctionTimeout());
        assertEquals(60, AdUnitConfig.EMPTY.getTimeToAd());

        List<NetworkModel> models = main.networks;
        assertEquals(3, models.size());
        NetworkModel facebook = models.get(0);
        assertEquals("facebook", facebook.name);
        assertEquals(11, facebook.networkId);
        assertEquals(5, facebook.adUnitId);
        assertEquals("p1", facebook.getPlacementId());
        assertEquals(2.5, facebook.pricingValue, 0);
        // facebook keeps its own frequency_limits entry, a single limit separate from the unit's
        // limit.
        assertEquals(1, facebook.frequencyLimits.size());
        assertEquals(NetworkModel.DemandType.TRADITIONAL_MEDIATION, facebook.demandType);
        assertEquals(NetworkModel.DemandType.PROGRAMMATIC_MEDIATION, models.get(1).demandType);
        assertEquals("v", models.get(1).instanceData.get("k"));
        // The programmatic mintegral entry gets position 0, while the traditional entries are
        // numbered 1 and 2 in list order.
        assertEquals(List.of(1, 0, 2), List.of(facebook.position, models.get(1).position, models.get(2).position));
        // facebook has no timeout of its own and takes 7 from the registry's interstitial entry;
        // mintegral has neither and gets 10; other keeps its own 4.
        assertEquals(List.of(7, 10, 4), List.of(facebook.getTimeout(), models.get(1).getTimeout(), models.get(2).getTimeout()));
    }

    @Test
    public void frequencyLimitCountsTheIdsImpressionsWithinItsInterval() throws Exception {
        CappingContext capping = new CappingContext(RuntimeEnvironment.getApplication(), "capping-test.db");
        FrequencyLimit networkLimit = FrequencyLimitParser.parse(new JSONArray("[{'limit':2,'interval':60}]"), 2).get(0);
        // Timestamps are in seconds; the limit allows 2 impressions per 60-second interval for one
        // network id.
        long now = System.currentTimeMillis() / 1000L;
        insert(capping, 11, now - 120);
        insert(capping, 12, now);
        // The only row for network 11 is at now-120, outside the 60 s window, and the row for
        // network 12 does not count.
        assertTrue(networkLimit.isAllowed(11, capping));
        insert(capping, 11, now - 5);
        assertTrue(networkLimit.isAllowed(11, capping));
        insert(capping, 11, now);
        // The rows at now-5 and now give network 11 two impressions inside the window, which
        // reaches the limit of 2.
        assertFalse(networkLimit.isAllowed(11, capping));
        // A null array parses to an empty list of limits instead of failing.
        assertTrue(FrequencyLimitParser.parse(null, 1).isEmpty());
    }

    private static void insert(CappingContext capping, int networkId, long timestamp) {
        // Each insert opens the writable database and closes it again after adding one row to
        // past_impressions.
        SQLiteDatabase database = capping.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("placement_id", 1);
        values.put("ad_unit_id", 5);
        values.put("network_id", networkId);
        values.put("timestamp", timestamp);
        database.insert("past_impressions", null, values);
        database.close();
    }
}
