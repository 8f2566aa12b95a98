/*
 * An immutable pair that a programmatic adapter returns for each waterfall entry; both fields are
 * stored as given.
 */
package com.fyber.fairbid.mediation.pmn;

/**
 * A programmatic network's bidding session: its app-level id and its bidder token.
 */
public class ProgrammaticSessionInfo {

    public final String appId;
    public final String token;

    public ProgrammaticSessionInfo(String appId, String token) {
        this.appId = appId;
        this.token = token;
    }
}
