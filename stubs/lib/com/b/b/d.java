// Stand-in for Volley's DefaultRetryPolicy (shrunk name), extending com.android.volley.DefaultRetryPolicy.
package com.b.b;

import com.android.volley.DefaultRetryPolicy;

public class d extends DefaultRetryPolicy {

    public d(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
