/*
 * Serves as a RetryMechanism task: each attempt fires the request, and a failed request calls
 * scheduleRetry, so the next attempt waits for the next delay; success schedules nothing.
 */
package sdk.core.mediation.events.requests;

import com.fyber.fairbid.mediation.config.MediateEndpointRequester;

import mediation.functional.Transformer;

import sdk.core.mediation.common.RetryMechanism;

/**
 * One attempt of the mediate endpoint request; a failed attempt schedules the next one.
 */
public class MediateEndpointTransformer implements Transformer<RetryMechanism, Void> {

    public final MediateEndpointRequester requester;

    public MediateEndpointTransformer(MediateEndpointRequester requester) {
        this.requester = requester;
    }

    @Override
    public Void transform(RetryMechanism retryMechanism) {
        requester.request().addListener((config, error) -> {
            if (error != null) {
                // Runs on the requester's executor; the config value is ignored here.
                retryMechanism.scheduleRetry();
            }
        }, requester.executorService);
        return null;
    }
}
