// Stand-in for Apache HttpCore's RequestLine (shrunk name).
package org.apache.a;

public interface ac {
}
