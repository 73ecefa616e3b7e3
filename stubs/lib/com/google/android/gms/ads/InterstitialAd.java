// Stand-in for Google Mobile Ads' InterstitialAd: never loaded.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    /** setAdUnitId. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** getAdUnitId. */
    public String a() {
        return adUnitId;
    }

    /** setAdListener. */
    public void a(AdListener listener) {
    }

    /** loadAd: loads nothing. */
    public void a(AdRequest request) {
    }

    /** isLoaded. */
    public boolean b() {
        return false;
    }

    /** isLoading. */
    public boolean c() {
        return false;
    }

    /** show: there is nothing to show. */
    public void d() {
    }
}
