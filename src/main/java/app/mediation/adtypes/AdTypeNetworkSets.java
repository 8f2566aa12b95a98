package app.mediation.adtypes;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Per-ad-type sets of network names, reached through the shared instance.
 */
public class AdTypeNetworkSets {

    public static final AdTypeNetworkSets instance = new AdTypeNetworkSets();

    public Set<String> rewardedNetworks = new HashSet<>();
    public Set<String> interstitialNetworks = new HashSet<>();
    public Set<String> bannerNetworks = new HashSet<>();
    public Set<String> nativeNetworks = new HashSet<>();

    // ordinals: 1 = interstitial, 2 = rewarded, 3 = banner
    public final Set<String> getSetForType(Constants.AdType adType) {
        // Reordering Constants.AdType shifts ordinals and changes which set comes back. Any other
        // ordinal gets an immutable empty set.
        switch (adType.ordinal()) {
            case 2:
                return rewardedNetworks;
            case 1:
                return interstitialNetworks;
            case 3:
                return bannerNetworks;
            default:
                return Collections.emptySet();
        }
    }

    /**
     * True as soon as one given type has a network. No arguments, or only unmapped types, gives
     * false.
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
