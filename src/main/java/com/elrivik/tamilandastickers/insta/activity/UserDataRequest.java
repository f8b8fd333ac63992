/*
 * This is a Volley request for a JSON object. Volley calls getHeaders when it sends the request
 * and parseNetworkResponse on a worker thread to turn the body into a JSONObject. It then calls
 * deliverResponse on the delivery thread, the main thread by default, to hand the result to the
 * listener.
 */
package com.elrivik.tamilandastickers.insta.activity;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import network.InstaRequest;
import network.SessionStore;

/** GETs the signed-in user's info as JSON with the session cookies just captured by the login page. */
public class UserDataRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;

    public UserDataRequest(String url, Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, InstaRequest.resolve(url), errorListener);
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The headers are read at send time, so the request carries the session values current
        // then, not those from construction.
        SessionStore session = SessionStore.getInstance();
        return InstaRequest.headers(session.cookie, session.csrftoken);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // given.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, StandardCharsets.UTF_8.name()));
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Bad JSON or an unknown charset reaches the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
