// Stand-in for Volley's ParseError (shrunk name).
package com.b.b;

public class k extends s {

    public k(Throwable cause) {
        super(cause);
    }
}
