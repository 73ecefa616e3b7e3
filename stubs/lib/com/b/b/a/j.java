// Stand-in for Volley's Volley class (shrunk name): makes the queue from com.android.volley parts.
package com.b.b.a;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.b.b.m;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class j {

    /** A started queue. When the system property backend.url is set, every request goes there. */
    public static m a(Context context) {
        HurlStack stack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                return super.createConnection(toBackend(url));
            }
        };
        RequestQueue queue = new RequestQueue(
                new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(stack));
        queue.start();
        return new m(queue);
    }

    /** The URL with its scheme, host and port taken from backend.url, keeping path and query. */
    static URL toBackend(URL url) throws IOException {
        String backend = System.getProperty("backend.url");
        if (backend == null || backend.isEmpty()) {
            return url;
        }
        URL base = new URL(backend);
        return new URL(base.getProtocol(), base.getHost(), base.getPort(), url.getFile());
    }
}
