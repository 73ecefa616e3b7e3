/*
 * Holds a bound service connection and the references tied to it, and releases them in dispose,
 * logging each step only when debugEnabled is set.
 */
package com.calnerel.util;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

public class ServiceBinder {
    public interface Callback {
    }

    com.b.a.a.a_2 billingService;
    ServiceConnection serviceConnection;
    Context context;
    String logTag;
    boolean debugEnabled;
    Callback callback;
    boolean bound;

    /**
     * Sets bound to false first. The connection, service and callback are cleared only when a
     * connection exists, and unbinding also needs a non-null context.
     */
    public void dispose() {
        log("Disposing.");
        bound = false;
        if (serviceConnection != null) {
            log("Unbinding from service.");
            if (context != null) {
                context.unbindService(serviceConnection);
            }
            serviceConnection = null;
            billingService = null;
            callback = null;
        }
    }

    void log(String msg) {
        if (debugEnabled) {
            Log.d(logTag, msg);
        }
    }
}
