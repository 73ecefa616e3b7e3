// Stand-in for Facebook Audience Network's AdSize.
package com.facebook.ads;

public final class AdSize {

    /** The 50 dp high banner. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
