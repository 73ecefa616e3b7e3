// Stand-in for Apache HttpCore's BasicRequestLine (shrunk name).
package org.apache.a.h;

import org.apache.a.aa;
import org.apache.a.ac;

public class m implements ac {

    private final String method;
    private final String uri;
    private final aa version;

    public m(String method, String uri, aa version) {
        this.method = method;
        this.uri = uri;
        this.version = version;
    }

    @Override
    public String toString() {
        return method + " " + uri + " " + version;
    }
}
