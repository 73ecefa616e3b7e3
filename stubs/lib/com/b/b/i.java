// Stand-in for Volley's NetworkResponse (shrunk name), copied from com.android.volley.NetworkResponse.
package com.b.b;

import com.android.volley.NetworkResponse;

import java.util.Map;
import java.util.TreeMap;

public class i {

    /** Status code. */
    public final int a;
    /** Body bytes. */
    public final byte[] b;
    /** Headers, mutable, keys case-insensitive. */
    public final Map<String, String> c;
    /** Whether the server said not modified. */
    public final boolean d;
    /** Network time in milliseconds. */
    public final long e;

    public i(NetworkResponse response) {
        this.a = response.statusCode;
        this.b = response.data;
        this.c = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (response.headers != null) {
            this.c.putAll(response.headers);
        }
        this.d = response.notModified;
        this.e = response.networkTimeMs;
    }
}
