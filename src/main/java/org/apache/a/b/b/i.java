package org.apache.a.b.b;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.a.aa;
import org.apache.a.ac;
import org.apache.a.c.e_2;
import org.apache.a.h.m;
import org.apache.a.h.q;

public abstract class i extends org.apache.a.h.a_2
        implements Cloneable, a_2, k
{
    private URI uri;

    private org.apache.a.c.i connRequest;

    private e_2 releaseTrigger;

    private boolean aborted;

    /**
     * Guards aborted, connRequest and releaseTrigger. Each clone gets its own lock.
     */
    private Lock lock;

    public i()
    {
        this.lock = new ReentrantLock();
    }

    @Override
    public abstract String a();

    @Override
    public aa d()
    {
        return org.apache.a.i.e.b(g());
    }

    @Override
    public URI i()
    {
        return this.uri;
    }

    @Override
    public ac h()
    {
        String method = a();
        aa ver = d();
        URI uri = i();
        String uritext = null;
        if (uri != null)
            uritext = uri.toASCIIString();
        // A null or empty URI gives "/" as the request target.
        if ((uritext == null) || (uritext.length() == 0))
            uritext = "/";
        return new m(method, uritext, ver);
    }

    public void a(URI uri)
    {
        this.uri = uri;
    }

    @Override
    public void a(e_2 releaseTrigger)
    {
        // Setting a release trigger drops any pending connection request, and the setter below
        // does the reverse, so only one is held at a time. Both setters fail once the request is
        // aborted.
        this.lock.lock();
        try {
            if (this.aborted) {
                throw sneakyThrow(new IOException("Request already aborted"));
            }
            this.connRequest = null;
            this.releaseTrigger = releaseTrigger;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public void a(org.apache.a.c.i connRequest)
    {
        this.lock.lock();
        try {
            if (this.aborted) {
                throw sneakyThrow(new IOException("Request already aborted"));
            }
            this.releaseTrigger = null;
            this.connRequest = connRequest;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        i clone = (i)super.clone();
        // super.clone copies fields shallowly. The lock and connection state are replaced so the
        // clone does not share the original's lock or abort state.
        clone.lock = new ReentrantLock();
        clone.aborted = false;
        clone.connRequest = null;
        clone.releaseTrigger = null;
        clone.a = ((q)org.apache.a.b.e.a_2.a(this.a));

        clone.b = ((org.apache.a.i.d)org.apache.a.b.e.a_2.a(this.b));

        return clone;
    }

    // Throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the checked exception passes through unchanged. The
        // RuntimeException return type only lets callers write "throw", because this method never
        // returns.
        throw (T) thrown;
    }
}
