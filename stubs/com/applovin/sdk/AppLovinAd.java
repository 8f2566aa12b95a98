// Stand-in for the com.applovin SDK: only the members the adapter calls, answering loads and shows locally.
package com.applovin.sdk;

/** A loaded ad, handed to the load listener and back to the presenters. */
public final class AppLovinAd {

    private final String zoneId;

    AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }
}
