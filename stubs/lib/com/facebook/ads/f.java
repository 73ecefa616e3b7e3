// Stand-in for Facebook Audience Network's AdSize (shrunk name).
package com.facebook.ads;

public final class f {

    /** The 50 dp high banner. */
    public static final f c = new f();

    private f() {
    }
}
