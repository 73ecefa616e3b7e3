// Stand-in for Apache HttpClient's ConnectionReleaseTrigger (shrunk name).
package org.apache.a.c;

public interface e_2 {
}
