// Stand-in for Facebook Audience Network's AdListener: the stand-in ads never call it.
package com.facebook.ads;

public interface AdListener {

    /** onError. */
    void onError(Ad ad, AdError error);

    /** onAdLoaded. */
    void onAdLoaded(Ad ad);

    /** onAdClicked. */
    void onAdClicked(Ad ad);

    /** onLoggingImpression. */
    void onLoggingImpression(Ad ad);
}
