/*
 * Builds a user agent from the http.agent property and hands out bid requests stamped with
 * VERSION.
 */
package vendor.marketplace.sdk.bidding;

import vendor.marketplace.sdk.bidding.request.BidRequest;

/**
 * Creates the marketplace part of exchange bid requests.
 */
public class BidClient {

    public static final String VERSION = "8.1.0";

    public final String userAgent;

    public BidClient() {
        String agent = System.getProperty("http.agent");
        // With http.agent set to "X" this yields "X MarketplaceSDK/8.1.0"; when it is unset, only
        // "MarketplaceSDK/8.1.0".
        this.userAgent = (agent != null ? agent + " " : "") + "MarketplaceSDK/" + VERSION;
    }

    public BidRequest createRequest(String placementId) {
        return new BidRequest(placementId, VERSION);
    }
}
