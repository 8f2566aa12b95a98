// Stand-in for the Tapjoy SDK: only the members the adapter calls, answering connects, loads and shows locally.
package com.tapjoy;

/** Holds the user consent string given by the adapter. */
public class TJPrivacyPolicy {
    /** The last consent string given, or null before any. */
    public static volatile String userConsent;

    TJPrivacyPolicy() {
    }

    public void setUserConsent(String consent) {
        userConsent = consent;
    }
}
