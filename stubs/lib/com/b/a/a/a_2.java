// Stand-in for the in-app billing service (shrunk name): an empty type; nothing is ever paid.
package com.b.a.a;

public interface a_2 {
}
