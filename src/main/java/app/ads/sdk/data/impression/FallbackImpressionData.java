/*
 * Holds only a placement type and an impression depth. Every network-specific getter returns null,
 * and net payout returns 0. ImpressionDataFactory subclasses it to fill those getters from a
 * network result. toString calls the getters rather than reading the fields, so such overrides
 * show up in the printed text.
 */
package app.ads.sdk.data.impression;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.PlacementType;

/**
 * Impression data when no network result is known: only the placement type and this session's
 * impression count of the ad type.
 */
public class FallbackImpressionData implements ImpressionData {

    private final PlacementType placementType;
    private final int impressionDepth;

    /**
     * Both values are stored as given; no null or range check is made.
     */
    public FallbackImpressionData(PlacementType placementType, int impressionDepth) {
        this.placementType = placementType;
        this.impressionDepth = impressionDepth;
    }

    @Override
    public PlacementType getPlacementType() {
        return placementType;
    }

    @Override
    public int getImpressionDepth() {
        return impressionDepth;
    }

    /**
     * Null stands for an unknown network in this base form; the factory's subclass replaces it
     * with the model's name.
     */
    @Override
    public String getNetworkName() {
        return null;
    }

    @Override
    public String getDemandSource() {
        return null;
    }

    @Override
    public String getImpressionId() {
        return null;
    }

    @Override
    public String getAdvertiserDomain() {
        return null;
    }

    @Override
    public String getCreativeId() {
        return null;
    }

    @Override
    public String getCampaignId() {
        return null;
    }

    @Override
    public double getNetPayout() {
        return 0;
    }

    @Override
    public String toString() {
        return "ImpressionData{" + getPlacementType() + ", network=" + getNetworkName() + ", demandSource="
                + getDemandSource() + ", impressionId=" + getImpressionId() + ", netPayout=" + getNetPayout()
                + ", depth=" + getImpressionDepth() + "}";
    }
}
