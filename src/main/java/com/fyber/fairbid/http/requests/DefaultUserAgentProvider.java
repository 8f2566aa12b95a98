/*
 * Supplies the User-Agent header by reading the bid client's userAgent field on each request, so a
 * later change to that field reaches the next request.
 */
package com.fyber.fairbid.http.requests;

import com.fyber.fairbid.http.connection.HttpClient;

import vendor.marketplace.sdk.bidding.BidClient;

/**
 * The user agent of the exchange requests, the one the bid client reports.
 */
public class DefaultUserAgentProvider implements HttpClient.UserAgentProvider {

    private final BidClient bidClient;

    public DefaultUserAgentProvider(BidClient bidClient) {
        this.bidClient = bidClient;
    }

    @Override
    public String getUserAgent() {
        return bidClient.userAgent;
    }
}
