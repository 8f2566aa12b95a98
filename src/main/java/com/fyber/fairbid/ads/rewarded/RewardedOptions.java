/*
 * Per-show rewarded options. The custom parameter map is stored as passed, so later changes by the
 * caller show through.
 */
package com.fyber.fairbid.ads.rewarded;

import java.util.Map;

/**
 * Options the publisher gives for one rewarded show.
 */
public class RewardedOptions {

    public final Map<String, String> customParameters;

    public RewardedOptions(Map<String, String> customParameters) {
        this.customParameters = customParameters;
    }
}
