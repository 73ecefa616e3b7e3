// Stand-in for Google Mobile Ads' RewardedVideoAdListener: the stand-in ads never call it.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoCompleted();

    default void onRewarded(RewardItem reward) {
    }

    default void onRewardedVideoAdFailedToLoad(int errorCode) {
    }
}
