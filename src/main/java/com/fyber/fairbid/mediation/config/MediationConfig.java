/*
 * Wraps the parser holding the mediate endpoint's parsed answer, so callers reach placements,
 * network settings and cached fills through one holder.
 */
package com.fyber.fairbid.mediation.config;

import com.fyber.fairbid.sdk.placements.MediateResponseParser;

/**
 * The configuration the mediate endpoint gave.
 */
public class MediationConfig {

    private final MediateResponseParser mediateResponseParser;

    public MediationConfig(MediateResponseParser mediateResponseParser) {
        this.mediateResponseParser = mediateResponseParser;
    }

    public MediateResponseParser getMediateResponseParser() {
        return mediateResponseParser;
    }
}
