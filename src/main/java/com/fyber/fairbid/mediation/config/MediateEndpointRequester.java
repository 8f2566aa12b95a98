/*
 * Fetches the mediation configuration from the endpoint as JSON, adding the app id to the URL.
 * Each request call returns its own future, which gets the parsed JSON or the failure. The shared
 * configuration future keeps the first successful answer. The requester also holds the impressions
 * store and executor that other code uses.
 */
package com.fyber.fairbid.mediation.config;

import android.net.Uri;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;

import org.json.JSONObject;

import sdk.core.mediation.storage.database.impressions.CappingContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Asks the mediate endpoint for the configuration. It owns the impressions store that capping
 * counts.
 */
public class MediateEndpointRequester {

    public final String endpoint;
    public final String appId;
    public final ScheduledExecutorService executorService;
    public final CappingContext impressionsStore;
    /**
     * The first configuration the endpoint gave; later answers leave it as it is.
     */
    public final SettableFuture<JSONObject> configuration = SettableFuture.create();

    public MediateEndpointRequester(String endpoint, String appId, ScheduledExecutorService executorService,
                                    CappingContext impressionsStore) {
        this.endpoint = endpoint;
        this.appId = appId;
        this.executorService = executorService;
        this.impressionsStore = impressionsStore;
    }

    /**
     * The configuration, or the failure to get it.
     */
    public SettableFuture<JSONObject> request() {
        SettableFuture<JSONObject> future = SettableFuture.create();
        // Uri's builder encodes the app id and appends it as the app_id query parameter to
        // whatever query the endpoint already has.
        String url = Uri.parse(endpoint).buildUpon().appendQueryParameter("app_id", appId).build().toString();
        HttpClient.createHttpConnectionBuilder(url).withResponseHandler(new HttpClient.ResponseHandler() {
            @Override
            public void onResponse(int statusCode, Map<String, List<String>> headers, String body) {
                try {
                    if (statusCode != 200) {
                        // A status other than 200 becomes an IOException, so it fails the future
                        // the same way a body that does not parse does.
                        throw new IOException("The mediate endpoint answered " + statusCode);
                    }
                    JSONObject json = new JSONObject(body);
                    // Set before the caller's future, so code waiting on the shared configuration
                    // is completed by the first successful request.
                    configuration.set(json);
                    future.set(json);
                } catch (Exception e) {
                    // Catches JSONException from a malformed body as well as the status error
                    // above.
                    future.setException(e);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                future.setException(exception);
            }
        }).build().trigger(executorService);
        return future;
    }
}
