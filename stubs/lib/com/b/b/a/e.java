// Stand-in for Volley's HttpHeaderParser (shrunk name), handing on to com.android.volley.toolbox.HttpHeaderParser.
package com.b.b.a;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.b.b.i;

public class e {

    /** The cache entry for a reply, from its headers. */
    public static Cache.Entry a(i response) {
        return HttpHeaderParser.parseCacheHeaders(
                new NetworkResponse(response.a, response.b, response.c, response.d, response.e));
    }
}
