// Stand-in for Google Mobile Ads' AdListener: the stand-in ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** onAdFailedToLoad. */
    public void a(int errorCode) {
    }

    /** onAdLoaded. */
    public void b() {
    }

    /** onAdClosed. */
    public void c() {
    }
}
