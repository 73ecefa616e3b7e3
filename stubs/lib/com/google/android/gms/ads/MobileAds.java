// Stand-in for Google Mobile Ads' MobileAds.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    /** initialize. */
    public static void initialize(Context context, String applicationId) {
    }

    /** getRewardedVideoAdInstance. */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
