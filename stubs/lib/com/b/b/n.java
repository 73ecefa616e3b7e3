// Stand-in for Volley's Response (shrunk name), handing on to com.android.volley.Response.
package com.b.b;

import com.android.volley.Cache;
import com.android.volley.Response;

public class n<T> {

    final Response<T> response;

    private n(Response<T> response) {
        this.response = response;
    }

    public static <T> n<T> a(T result, Cache.Entry cacheEntry) {
        return new n<>(Response.success(result, cacheEntry));
    }

    public static <T> n<T> a(s error) {
        return new n<>(Response.<T>error(error));
    }

    /** Response.Listener. */
    public interface b<T> {
        void a(T response);
    }

    /** Response.ErrorListener. */
    public interface a_2 {
        void a(s error);
    }
}
