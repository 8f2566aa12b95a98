/*
 * report() hands each event to the injected executor and returns at once. The task looks up
 * "events_url" through fallbackProviderHolder on every call, so a URL set later applies to later
 * events. With no URL the event is logged at debug level and dropped; otherwise its JSON is
 * posted. Any exception inside the task, JSON errors included, is caught and logged.
 */
package app.analytics.events.reporter;

import app.analytics.events.AnalyticsEvent;
import app.mediation.fallback.FallbackProviderHolder;

import android.text.TextUtils;

import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.Executor;

/**
 * Sends each reported event as JSON to the events URL of its settings ("events_url"), on its own
 * executor. Reporting never throws into the caller.
 */
public class AnalyticsReporter {

    public final FallbackProviderHolder fallbackProviderHolder = new FallbackProviderHolder();
    private final Executor executor;

    public AnalyticsReporter(Executor executor) {
        this.executor = executor;
    }

    public void report(AnalyticsEvent event) {
        executor.execute(() -> {
            try {
                Object url = fallbackProviderHolder.get("events_url");
                // TextUtils.isEmpty treats only null or zero length as empty, so a URL of spaces
                // is still used. toString lets the setting be any object type.
                if (url == null || TextUtils.isEmpty(url.toString())) {
                    Logger.debug("AnalyticsReporter - no events URL, dropping " + event.type);
                    return;
                }
                HttpClient.createHttpConnectionBuilder(url.toString())
                        .withPostBodyProvider(new JsonPostBodyProvider(event.toJson()))
                        .build()
                        .trigger(Runnable::run);
            } catch (Exception e) {
                Logger.error("AnalyticsReporter - could not report " + event.type, e);
            }
        });
    }
}
