// Stand-in for Apache HttpCore's HttpParams (shrunk name).
package org.apache.a.i;

public interface d {
}
