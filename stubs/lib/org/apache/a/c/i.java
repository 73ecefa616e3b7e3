// Stand-in for Apache HttpClient's ClientConnectionRequest (shrunk name).
package org.apache.a.c;

public interface i {
}
