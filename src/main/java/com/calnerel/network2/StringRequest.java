package com.calnerel.network2;

import com.b.b.i;
import com.b.b.l;
import com.b.b.n;

import java.io.UnsupportedEncodingException;

/**
 * Request whose reply body is turned into a String and handed to the listener given at
 * construction.
 */
public class StringRequest extends l {

    private final n.b<String> listener;

    @Override
    protected void b(Object response) {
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
    public StringRequest(int method, String url, n.b<String> listener, n.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The listener is used as given, so a null listener fails here, not at construction.
     */
    protected void notifyListener(final String response) {
        listener.a(response);
    }

    @Override
    protected n<String> a(i response) {
        String parsed;
        try {
            response.c.put("HTTP.CONTENT_TYPE", "utf-8");
            // The body is decoded as UTF-8, whatever charset the response declares.
            parsed = new String(response.b, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present on Java platforms, so this fallback, which uses the platform
            // default charset, is not expected to run.
            parsed = new String(response.b);
        }
        return n.a(parsed, com.b.b.a.e.a(response));
    }
}
