// Stand-in for Volley's JsonRequest (shrunk name): a request with a JSON text body.
package com.b.b.a;

import com.b.b.l;
import com.b.b.n;

import java.nio.charset.StandardCharsets;

public abstract class h<T> extends l<T> {

    private final n.b<T> listener;
    private final String requestBody;

    public h(int method, String url, String requestBody, n.b<T> listener, n.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    protected void b(T response) {
        if (listener != null) {
            listener.a(response);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return (requestBody == null) ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }
}
