/*
 * Lists the supported ad networks, each with the name that configurations and the adapter pool use
 * to find it and a name for display. AdapterPool.start matches a configuration's networkName
 * against getCanonicalName exactly, so letter case matters.
 */
package com.fyber.fairbid.mediation;

/**
 * The ad networks. A network's canonical name is the name the configuration uses for it.
 */
public enum Network {
    APPLOVIN("applovin", "AppLovin"),
    CHARTBOOST("chartboost", "Chartboost"),
    FACEBOOK("facebook", "Audience Network"),
    INMOBI("inmobi", "InMobi"),
    IRONSOURCE("ironsource", "IronSource"),
    MINTEGRAL("mintegral", "Mintegral"),
    TAPJOY("tapjoy", "Tapjoy"),
    VUNGLE("vungle", "Vungle"),
    /**
     * The canonical name here is "marketplace", not the constant's name, so a configuration must
     * use that string to reach this network's adapter.
     */
    FYBERMARKETPLACE("marketplace", "Marketplace");

    private final String canonicalName;
    private final String marketingName;

    Network(String canonicalName, String marketingName) {
        this.canonicalName = canonicalName;
        this.marketingName = marketingName;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getMarketingName() {
        return marketingName;
    }
}
