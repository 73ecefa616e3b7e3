// Stand-in for Google Mobile Ads' RewardedVideoAd: never loaded.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    }

    /** setRewardedVideoAdListener. */
    public void a(RewardedVideoAdListener listener) {
    }

    public void loadAd(String adUnitId, AdRequest request) {
    }

    /** isLoaded. */
    public boolean a() {
        return false;
    }

    /** show: there is nothing to show. */
    public void b() {
    }

    /** pause. */
    public void a(Context context) {
    }

    /** resume. */
    public void b(Context context) {
    }

    /** destroy. */
    public void c(Context context) {
    }
}
