// Stand-in for Volley's VolleyError (shrunk name), extending com.android.volley.VolleyError.
package com.b.b;

import com.android.volley.VolleyError;

public class s extends VolleyError {

    public s(Throwable cause) {
        super(cause);
    }

    /** The error as this type: itself when it is one, else wrapped. */
    static s from(VolleyError error) {
        return (error instanceof s) ? (s) error : new s(error);
    }
}
