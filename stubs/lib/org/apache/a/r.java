// Stand-in for Apache HttpCore's HttpRequest (shrunk name).
package org.apache.a;

public interface r {

    /** getProtocolVersion. */
    aa d();

    /** getRequestLine. */
    ac h();
}
