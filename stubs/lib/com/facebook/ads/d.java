// Stand-in for Facebook Audience Network's AdListener (shrunk name): the stand-in ads never call it.
package com.facebook.ads;

public interface d {

    /** onError. */
    void a(a_2 ad, c error);

    /** onAdLoaded. */
    void a(a_2 ad);

    /** onAdClicked. */
    void b(a_2 ad);

    /** onLoggingImpression. */
    void c(a_2 ad);
}
