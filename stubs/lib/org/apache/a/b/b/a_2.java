// Stand-in for Apache HttpClient's AbortableHttpRequest (shrunk name).
package org.apache.a.b.b;

import org.apache.a.c.e_2;

public interface a_2 {

    /** setReleaseTrigger. */
    void a(e_2 releaseTrigger);

    /** setConnectionRequest. */
    void a(org.apache.a.c.i connRequest);
}
