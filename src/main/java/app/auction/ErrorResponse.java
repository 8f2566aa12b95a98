/*
 * Bridges the HTTP client's callbacks into a SettableFuture of HttpResponse. onResponse stores the
 * status code in a volatile field, so other threads read the latest value once the future settles.
 * It then either fails the future or parses the body as JSON, together with the first value of
 * each header. onFailure fails the future with the transport error; if only it runs, statusCode
 * stays -1.
 */
package app.auction;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Receives the exchange's answer. A 2xx JSON answer completes the future; anything else (a 204
 * included) records the status code first, then fails the future.
 */
public class ErrorResponse implements HttpClient.ResponseHandler {

    public final SettableFuture<HttpResponse> future;
    public volatile int statusCode = -1;

    public ErrorResponse(SettableFuture<HttpResponse> future) {
        this.future = future;
    }

    @Override
    public void onResponse(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        // Only 2xx codes other than 204 get through: 200 passes, while 204, 302 and 500 fail the
        // future.
        if (statusCode < 200 || statusCode >= 300 || statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            future.setException(new IOException("The exchange answered " + statusCode));
            return;
        }
        // Case-insensitive keys, so "x-ia-adnetwork" and "X-IA-AdNetwork" find the same entry.
        // Only the first value of a repeated header is kept, and null keys or empty value lists
        // are skipped.
        Map<String, String> headerMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                headerMap.put(header.getKey(), header.getValue().get(0));
            }
        }
        try {
            // A body that is not a JSON object, an empty string included, fails the future with
            // the JSONException.
            future.set(new HttpResponse(new JSONObject(body), headerMap));
        } catch (JSONException e) {
            future.setException(e);
        }
    }

    @Override
    public void onFailure(Exception exception) {
        future.setException(exception);
    }
}
