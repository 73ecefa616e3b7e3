// Stand-in for Gson's JsonSyntaxException (shrunk name).
package com.google.b;

public class n extends RuntimeException {

    public n(Throwable cause) {
        super(cause);
    }
}
