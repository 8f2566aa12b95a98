/*
 * Serializes the JSON object anew on every getBody call, so edits made to the object before the
 * request runs are sent; the declared charset matches the UTF-8 encoding.
 */
package com.fyber.fairbid.http.requests;

import com.fyber.fairbid.http.connection.HttpClient;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON object as UTF-8.
 */
public class JsonPostBodyProvider implements HttpClient.PostBodyProvider {

    private final JSONObject body;

    public JsonPostBodyProvider(JSONObject body) {
        this.body = body;
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
