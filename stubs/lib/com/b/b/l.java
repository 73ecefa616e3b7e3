// Stand-in for Volley's Request (shrunk name), handing on to com.android.volley.Request.
package com.b.b;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

public abstract class l<T> extends Request<T> {

    public l(int method, String url, final n.a_2 errorListener) {
        super(method, url, errorListener == null ? null : error -> errorListener.a(s.from(error)));
    }

    /** Parses the reply. */
    protected abstract n<T> a(i response);

    /** Delivers a parsed reply. */
    protected abstract void b(T response);

    /** The form parameters of a POST or PUT body; none by default. */
    protected Map<String, String> n() {
        return null;
    }

    public l<?> a(Object tag) {
        setTag(tag);
        return this;
    }

    public l<?> a(d retryPolicy) {
        setRetryPolicy(retryPolicy);
        return this;
    }

    @Override
    protected final Response<T> parseNetworkResponse(NetworkResponse response) {
        return a(new i(response)).response;
    }

    @Override
    protected final void deliverResponse(T response) {
        b(response);
    }

    @Override
    protected final Map<String, String> getParams() {
        return n();
    }
}
