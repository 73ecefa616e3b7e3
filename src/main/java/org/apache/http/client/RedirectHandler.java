/*
 * Declares a deprecated interface whose two methods take a response and context: one tells whether
 * it asks for a redirect, the other returns the URI to follow.
 */
package org.apache.http.client;

import java.net.URI;

import org.apache.http.protocol.HttpContext;
import org.apache.http.HttpResponse;

@Deprecated
public interface RedirectHandler {

    boolean isRedirectRequested(HttpResponse response, HttpContext context);

    URI getLocationURI(HttpResponse response, HttpContext context);
}
