/*
 * Extends the adapter contract with the two queries programmatic mediation needs: the ad types the
 * network can bid on, and the per-entry session info, an app id and token, that goes into a bid.
 */
package com.fyber.fairbid.mediation.pmn;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.EnumSet;

/**
 * An adapter whose network also bids in the exchange auction (programmatic mediation).
 */
public abstract class ProgrammaticNetworkAdapter extends NetworkAdapter {

    public abstract EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities();

    /**
     * What the network bids with for this entry, or null when it cannot bid.
     */
    public abstract ProgrammaticSessionInfo getProgrammaticSessionInfo(NetworkModel networkModel);
}
