/*
 * Keeps, in one shared instance, the network names registered for each ad type and answers whether
 * any of several ad types has networks. The native set is never returned by getSetForType.
 */
package app.mediation.adtypes;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdTypeNetworkSets {

    public static final AdTypeNetworkSets instance = new AdTypeNetworkSets();

    public Set<String> rewardedNetworks = new HashSet<>();
    public Set<String> interstitialNetworks = new HashSet<>();
    public Set<String> bannerNetworks = new HashSet<>();
    public Set<String> nativeNetworks = new HashSet<>();

    /**
     * Returns the live field sets, so changes made through the result change this instance.
     */
    public final Set<String> getSetForType(Constants.AdType adType) {
        // Any other type gets an immutable empty set.
        switch (adType) {
            case REWARDED:
                return rewardedNetworks;
            case INTERSTITIAL:
                return interstitialNetworks;
            case BANNER:
                return bannerNetworks;
            default:
                return Collections.emptySet();
        }
    }

    /**
     * True as soon as one type's set is non-empty; with no arguments, or only types other than
     * rewarded, interstitial and banner, it returns false.
     */
    public boolean hasNetworksFor(Constants.AdType... adTypes) {
        for (Constants.AdType adType : adTypes) {
            if (!getSetForType(adType).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
