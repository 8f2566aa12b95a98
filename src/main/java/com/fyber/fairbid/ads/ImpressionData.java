/*
 * Read-only view of one shown ad: where it came from, its identifiers, its payout and its
 * impression depth.
 */
package com.fyber.fairbid.ads;

/**
 * What the publisher learns about a shown ad.
 */
public interface ImpressionData {
    PlacementType getPlacementType();

    String getNetworkName();

    String getDemandSource();

    String getImpressionId();

    String getAdvertiserDomain();

    String getCreativeId();

    String getCampaignId();

    double getNetPayout();

    int getImpressionDepth();
}
