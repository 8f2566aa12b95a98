/*
 * Turns a shown network result into ImpressionData by subclassing FallbackImpressionData.
 * Placement type and session impression depth are fixed at creation. Network name, demand source,
 * ids and domain are read from the result each time their getter is called, so later changes to
 * the result show through. The payout comes from the separate price argument rather than from the
 * result.
 */
package app.ads.sdk.data.impression;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.sdk.session.UserSessionTracker;

/**
 * Builds the impression data of a shown network result.
 */
public final class ImpressionDataFactory {

    private ImpressionDataFactory() {
    }

    public static ImpressionData create(NetworkResult result, double price, UserSessionTracker tracker) {
        // Depth is the current session's impression count for the result's ad type at the moment
        // create runs. Impressions counted afterwards do not change it.
        int depth = tracker.getCurrentSession().impressionsFor(result.getNetworkModel().adType);
        return new FallbackImpressionData(result.getNetworkModel().adType.getPlacementType(), depth) {
            @Override
            public String getNetworkName() {
                return result.getNetworkModel().name;
            }

            @Override
            public String getDemandSource() {
                return result.demandSource;
            }

            @Override
            public String getImpressionId() {
                return result.impressionId;
            }

            @Override
            public String getAdvertiserDomain() {
                return result.advertiserDomain;
            }

            @Override
            public String getCreativeId() {
                return result.creativeId;
            }

            @Override
            public String getCampaignId() {
                return result.campaignId;
            }

            @Override
            public double getNetPayout() {
                // Returns the captured price argument, so the caller decides which price counts as
                // the payout.
                return price;
            }
        };
    }
}
