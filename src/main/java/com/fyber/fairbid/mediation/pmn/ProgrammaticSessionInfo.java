package com.fyber.fairbid.mediation.pmn;

/**
 * A programmatic network's bidding session: a its app-level id, b its bidder token.
 */
public class ProgrammaticSessionInfo {

    public final String a;
    public final String b;

    public ProgrammaticSessionInfo(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
