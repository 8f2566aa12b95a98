/*
 * Gathers the inputs for an exchange auction request. An instance holds the bid request it was
 * made for, an empty body object, a DeviceInfo bound to the running MediationManager's application
 * context, and fixed SdkInfo capabilities. The get methods turn the waterfall audit, the
 * programmatic networks and the current user session into JSON arrays. DeviceInfo reads
 * advertising, locale, display, telephony and connectivity data afresh on every call instead of
 * caching it. Constructing an instance needs MediationManager.getInstance() to return a started
 * manager, because the field initializer dereferences it.
 */
package app.auction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo;
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult;
import com.fyber.fairbid.sdk.session.UserSessionTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vendor.marketplace.sdk.bidding.request.BidRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The body of an exchange auction request, with what it is built from: the device, the ad formats
 * the renderer supports, the waterfall's outcome, the programmatic bids and the user's sessions.
 */
public class AuctionRequestBody {

    public final JSONObject body = new JSONObject();
    public final BidRequest bidRequest;
    public final DeviceInfo deviceInfo = new DeviceInfo(MediationManager.getInstance().contextReference.getApp());
    public final SdkInfo sdkInfo = new SdkInfo();

    public AuctionRequestBody(BidRequest bidRequest) {
        this.bidRequest = bidRequest;
    }

    /**
     * Every network of the waterfall with its outcome and price.
     */
    public JSONArray getMediationBids(WaterfallAuditResult auditResult) throws JSONException {
        // One object per audited network, in audit order. The price is taken from each result
        // whether or not it filled.
        JSONArray bids = new JSONArray();
        for (NetworkResult result : auditResult.getNetworkResults()) {
            bids.put(new JSONObject()
                    .put("network", result.getNetworkModel().name)
                    .put("placement_id", result.getNetworkModel().getPlacementId())
                    .put("fill", result.fetchResult.isSuccess())
                    .put("price", result.getPricingValue()));
        }
        return bids;
    }

    /**
     * Each network's instanceData is copied into a nested JSONObject, and a null token or app id
     * drops that key.
     */
    public JSONArray getPmnBids(List<ProgrammaticNetworkInfo> networks) throws JSONException {
        JSONArray bids = new JSONArray();
        for (ProgrammaticNetworkInfo network : networks) {
            bids.put(new JSONObject()
                    .put("network", network.networkName)
                    .put("app_id", network.appId)
                    .put("placement_id", network.placementId)
                    .put("token", network.token)
                    .put("instance_data", new JSONObject(network.instanceData)));
        }
        return bids;
    }

    public JSONArray getUserSessions(UserSessionTracker tracker, Constants.AdType adType, long nowMillis)
            throws JSONException {
        // Always a one-element array describing only the current session.
        UserSessionTracker.Session session = tracker.getCurrentSession();
        return new JSONArray().put(new JSONObject()
                .put("duration", (nowMillis - session.startTime) / 1000)
                .put("impressions", session.impressionsFor(adType))
                .put("auctions", session.getAuctions()));
    }

    /**
     * What the auction is told about the device and the app.
     */
    public static class DeviceInfo {
        private final Context context;

        DeviceInfo(Context context) {
            this.context = context;
        }

        public String getBundleId() {
            return Utils.getPackageName(context);
        }

        public String getAppVersion() {
            return Utils.getAppVersion(context);
        }

        /**
         * Null whenever Utils cannot supply advertising data.
         */
        public String getAdvertisingId() {
            Utils.AdvertisingData data = Utils.getAdvertisingData(context);
            return data != null ? data.advertisingId : null;
        }

        public boolean isDoNotTrack() {
            Utils.AdvertisingData data = Utils.getAdvertisingData(context);
            // Missing advertising data counts as do-not-track, so an unknown state reports true.
            return data == null || data.limitAdTracking;
        }

        public int getHeight() {
            return metrics().heightPixels;
        }

        public int getWidth() {
            return metrics().widthPixels;
        }

        private DisplayMetrics metrics() {
            return context.getResources().getDisplayMetrics();
        }

        public String getLanguage() {
            Locale locale = Utils.getLocale(context);
            // Null when Utils yields no locale; otherwise the locale's language code.
            return locale != null ? locale.getLanguage() : null;
        }

        public String getDeviceModel() {
            return android.os.Build.MODEL;
        }

        /**
         * Not known to the library.
         */
        public List<String> getInputLanguages() {
            return null;
        }

        public String getMobileCountryCode() {
            // The country code is the first three characters of the operator string, so "12345"
            // gives "123" here and "45" from getMobileNetworkCode. A string shorter than three
            // characters gives null.
            String operator = telephony() != null ? telephony().getNetworkOperator() : null;
            return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : null;
        }

        public String getMobileNetworkCode() {
            String operator = telephony() != null ? telephony().getNetworkOperator() : null;
            // Needs more than three characters so the network code is non-empty; exactly three
            // characters gives null here but still yields a country code.
            return operator != null && operator.length() > 3 ? operator.substring(3) : null;
        }

        public String getCarrier() {
            return telephony() != null ? telephony().getNetworkOperatorName() : null;
        }

        private TelephonyManager telephony() {
            // Looked up on every call, and the getters above call it twice per use;
            // getSystemService may return null, which each caller checks.
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        public String getNetworkType() {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
            // Lowercased with the English locale so "WIFI" always becomes "wifi" whatever the
            // device locale. Returns null when there is no ConnectivityManager, no active network
            // or no type name.
            return network != null && network.getTypeName() != null ? network.getTypeName().toLowerCase(Locale.ENGLISH) : null;
        }

        /**
         * The library reads no location: the location fields are absent.
         */
        public String getLatitudeLongitude() {
            return null;
        }

        public Float getVerticalAccuracy() {
            return null;
        }

        public Float getHorizontalAccuracy() {
            return null;
        }

        public Long getTimeAccuracy() {
            return null;
        }
    }

    /**
     * What the ad renderer supports: API frameworks and protocols (as OpenRTB codes), mime types,
     * and the ad formats as bits (1 interstitial, 2 rewarded, 4 banner).
     */
    public static class SdkInfo {
        public List<Integer> getApiFrameworks() {
            // Arrays.asList gives a fixed-size list, so callers cannot add codes to it; a new list
            // is built on each call.
            return Arrays.asList(3, 5);
        }

        public List<Integer> getProtocols() {
            return Arrays.asList(2, 3, 5, 6);
        }

        public List<String> getMimeTypes() {
            return Arrays.asList("text/html", "video/mp4");
        }

        public int getSupportedTypesBitwise() {
            // Evaluates to 7, with every format bit set.
            return 1 | 2 | 4;
        }
    }
}
