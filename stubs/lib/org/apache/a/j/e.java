// Stand-in for Apache HttpCore's HttpContext (shrunk name).
package org.apache.a.j;

public interface e {
}
