/*
 * Runs one HTTP request per built client. The builder gathers the URL and three optional
 * collaborators, trigger hands perform to the caller's executor, and perform opens a connection,
 * writes a POST body when there is one, reads the whole response as UTF-8 text and reports it to
 * the handler. The fields are final and set once by the builder, so one client can be triggered
 * more than once, and each run opens a fresh connection. Every exception, a malformed URL
 * included, ends in onFailure and does not reach the executor.
 */
package com.fyber.fairbid.http.connection;

import com.fyber.fairbid.internal.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * One HTTP request, run on the executor given to trigger. Without a body provider it is a GET.
 * The response, or the failure, goes to the response handler when there is one.
 */
public class HttpClient {

    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final String url;
    private final ResponseHandler responseHandler;
    private final PostBodyProvider postBodyProvider;
    private final UserAgentProvider userAgentProvider;

    private HttpClient(Builder builder) {
        this.url = builder.url;
        this.responseHandler = builder.responseHandler;
        this.postBodyProvider = builder.postBodyProvider;
        this.userAgentProvider = builder.userAgentProvider;
    }

    public static Builder createHttpConnectionBuilder(String url) {
        return new Builder(url);
    }

    /**
     * Returns at once; the request and the handler callbacks run on the executor's thread.
     */
    public void trigger(Executor executor) {
        executor.execute(this::perform);
    }

    private void perform() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (userAgentProvider != null) {
                connection.setRequestProperty("User-Agent", userAgentProvider.getUserAgent());
            }
            if (postBodyProvider != null) {
                // The body is fetched first so its length is known for fixed-length streaming; a
                // null body throws at body.length, and that is reported through onFailure.
                byte[] body = postBodyProvider.getBody();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", postBodyProvider.getContentType());
                // Fixed-length mode declares the body size up front and streams the body without
                // buffering all of it.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int statusCode = connection.getResponseCode();
            // For statuses of 400 and above getInputStream throws, so the error stream is read
            // instead; it can be null when there is no body, which gives an empty string.
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = stream != null ? read(stream) : "";
            // An exception thrown by onResponse is caught below and passed to onFailure, so a
            // handler can get both calls for one request.
            if (responseHandler != null) {
                // Error statuses still arrive here and not in onFailure; a 404, for example, gives
                // onResponse(404, headers, error body).
                responseHandler.onResponse(statusCode, connection.getHeaderFields(), body);
            }
        } catch (Exception e) {
            // Logged only while logging is enabled, because Logger.debug checks the flag.
            Logger.debug("HttpClient - request to " + url + " failed: " + e);
            if (responseHandler != null) {
                responseHandler.onFailure(e);
            }
        } finally {
            if (connection != null) {
                // Runs after success and after failure alike, so the connection is released on
                // every path.
                connection.disconnect();
            }
        }
    }

    /**
     * Drains the stream in 4096-byte chunks and decodes the bytes as UTF-8 whatever charset the
     * response declares; try-with-resources closes the stream.
     */
    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Receives the status, the headers and the body of the response, or the failure that kept
     * the request from getting one.
     */
    public interface ResponseHandler {
        void onResponse(int statusCode, Map<String, List<String>> headers, String body);

        void onFailure(Exception exception);
    }

    public interface PostBodyProvider {
        String getContentType();

        byte[] getBody();
    }

    public interface UserAgentProvider {
        String getUserAgent();
    }

    /**
     * Only the URL is required. A provider that is never set stays null, and perform then sends no
     * User-Agent header, makes a GET, or skips the callbacks.
     */
    public static class Builder {
        private final String url;
        private ResponseHandler responseHandler;
        private PostBodyProvider postBodyProvider;
        private UserAgentProvider userAgentProvider;

        public Builder(String url) {
            this.url = url;
        }

        public Builder withResponseHandler(ResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
            return this;
        }

        public Builder withPostBodyProvider(PostBodyProvider postBodyProvider) {
            this.postBodyProvider = postBodyProvider;
            return this;
        }

        public Builder withUserAgentProvider(UserAgentProvider userAgentProvider) {
            this.userAgentProvider = userAgentProvider;
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
