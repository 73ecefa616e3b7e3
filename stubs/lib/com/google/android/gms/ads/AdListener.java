// Stand-in for Google Mobile Ads' AdListener: the stand-in ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** onAdFailedToLoad. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** onAdLoaded. */
    public void onAdLoaded() {
    }

    /** onAdClosed. */
    public void onAdClosed() {
    }
}
