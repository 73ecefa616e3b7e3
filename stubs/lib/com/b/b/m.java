// Stand-in for Volley's RequestQueue (shrunk name), handing on to com.android.volley.RequestQueue.
package com.b.b;

import com.android.volley.RequestQueue;

public class m {

    private final RequestQueue queue;

    public m(RequestQueue queue) {
        this.queue = queue;
    }

    /** Cancels every queued request with this tag. */
    public void a(Object tag) {
        queue.cancelAll(tag);
    }

    /** Adds a request to the queue. */
    public void a(l<?> request) {
        queue.add(request);
    }
}
