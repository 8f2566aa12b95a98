// Stand-in for the com.chartboost SDK: only the members the adapter calls, answering loads and shows locally.
package com.chartboost.sdk.Privacy.model;

/** A GDPR data-use consent; stored by Chartboost under {@link #GDPR_STANDARD}. */
public final class GDPR {

    /** The privacy-standard key, as passed to Chartboost.clearDataUseConsent. */
    public static final String GDPR_STANDARD = "gdpr";

    public enum GDPR_CONSENT { BEHAVIORAL, NON_BEHAVIORAL }

    public final GDPR_CONSENT consent;

    public GDPR(GDPR_CONSENT consent) {
        this.consent = consent;
    }
}
