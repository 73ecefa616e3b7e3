// Stand-in for Apache HttpCore's HttpProtocolParams (shrunk name).
package org.apache.a.i;

import org.apache.a.aa;

public class e {

    /** getVersion: the stand-in's parameters hold none, so the default HTTP/1.1. */
    public static aa b(d params) {
        return new aa("HTTP", 1, 1);
    }
}
