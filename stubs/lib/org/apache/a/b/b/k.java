// Stand-in for Apache HttpClient's HttpUriRequest (shrunk name).
package org.apache.a.b.b;

import java.net.URI;

import org.apache.a.r;

public interface k extends r {

    /** getMethod. */
    String a();

    /** getURI. */
    URI i();
}
