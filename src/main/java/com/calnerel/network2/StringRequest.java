package com.calnerel.network2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * Request whose reply body is turned into a String and handed to the listener given at
 * construction.
 */
public class StringRequest extends Request {

    private final Response.Listener<String> listener;

    @Override
    protected void deliverResponse(Object response) {
        // The object passed here must be a String, or the cast throws ClassCastException.
        notifyListener((String) response);
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method  the request method to use
     * @param url     URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public StringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The listener is used as given, so a null listener fails here, not at construction.
     */
    protected void notifyListener(final String response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            response.headers.put("HTTP.CONTENT_TYPE", "utf-8");
            // The body is decoded as UTF-8, whatever charset the response declares.
            parsed = new String(response.data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present on Java platforms, so this fallback, which uses the platform
            // default charset, is not expected to run.
            parsed = new String(response.data);
        }
        return Response.success(parsed, com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }
}
