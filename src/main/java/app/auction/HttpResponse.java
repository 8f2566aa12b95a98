/*
 * Holds one response's parsed JSON body and its header map as two public final fields, which the
 * constructor sets once and nothing here changes.
 */
package app.auction;

import org.json.JSONObject;

import java.util.Map;

/**
 * A successful answer of the exchange: its JSON body and its headers.
 */
public class HttpResponse {

    public final JSONObject body;
    public final Map<String, String> headers;

    public HttpResponse(JSONObject body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }
}
