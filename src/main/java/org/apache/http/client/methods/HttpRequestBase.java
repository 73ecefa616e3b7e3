/*
 * Base for HTTP requests that keeps the target URI and either a pending connection request or a
 * release trigger, the hooks through which a request in progress can be cut off. abortLock guards
 * the aborted flag together with these two fields. Once the flag is set, both setters refuse with
 * an IOException. getRequestLine combines the subclass's method, this URI and the protocol version
 * taken from the params.
 */
package org.apache.http.client.methods;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.utils.CloneUtils;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.message.HeaderGroup;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class HttpRequestBase extends AbstractHttpMessage
        implements Cloneable, AbortableHttpRequest, HttpUriRequest
{
    private URI uri;

    private ClientConnectionRequest connRequest;

    private ConnectionReleaseTrigger releaseTrigger;

    private boolean aborted;

    /**
     * A per-instance lock; clone gives the copy its own, so the original and the copy never share
     * abort state.
     */
    private Lock abortLock;

    public HttpRequestBase()
    {
        this.abortLock = new ReentrantLock();
    }

    @Override
    public abstract String getMethod();

    @Override
    public ProtocolVersion getProtocolVersion()
    {
        return HttpProtocolParams.getVersion(getParams());
    }

    @Override
    public URI getURI()
    {
        return this.uri;
    }

    @Override
    public RequestLine getRequestLine()
    {
        String method = getMethod();
        ProtocolVersion ver = getProtocolVersion();
        URI uri = getURI();
        String uritext = null;
        if (uri != null)
            uritext = uri.toASCIIString();
        // A missing or empty URI becomes "/", so a request with no URI set yields the line
        // "<method> / <version>".
        if ((uritext == null) || (uritext.length() == 0))
            uritext = "/";
        return new BasicRequestLine(method, uritext, ver);
    }

    public void setURI(URI uri)
    {
        this.uri = uri;
    }

    @Override
    public void setReleaseTrigger(ConnectionReleaseTrigger releaseTrigger)
    {
        this.abortLock.lock();
        try {
            if (this.aborted) {
                throw sneakyThrow(new IOException("Request already aborted"));
            }
            // Each setter clears the other field, so at most one abort hook is held at a time.
            this.connRequest = null;
            this.releaseTrigger = releaseTrigger;
        } finally {
            this.abortLock.unlock();
        }
    }

    @Override
    public void setConnectionRequest(ClientConnectionRequest connRequest)
    {
        this.abortLock.lock();
        try {
            if (this.aborted) {
                throw sneakyThrow(new IOException("Request already aborted"));
            }
            this.releaseTrigger = null;
            this.connRequest = connRequest;
        } finally {
            this.abortLock.unlock();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly; the steps below reset the abort state and deep-copy
        // headers and params so the copy can be changed and run on its own.
        HttpRequestBase clone = (HttpRequestBase)super.clone();
        clone.abortLock = new ReentrantLock();
        clone.aborted = false;
        clone.connRequest = null;
        clone.releaseTrigger = null;
        clone.headergroup = ((HeaderGroup)CloneUtils.clone(this.headergroup));

        clone.params = ((HttpParams)CloneUtils.clone(this.params));

        return clone;
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as RuntimeException and erased, so the cast does nothing
        // and the original IOException propagates unchanged; the RuntimeException return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
