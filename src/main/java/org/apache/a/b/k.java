package org.apache.a.b;

import java.net.URI;

import org.apache.a.j.e;
import org.apache.a.r;

/**
 * Marked deprecated, so new code should avoid implementing this interface.
 */
@Deprecated
public interface k {

    boolean b(r request, e context);

    URI a(r request, e context);
}
