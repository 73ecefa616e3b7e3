// Stand-in for Google Mobile Ads' RewardedVideoAdListener: the stand-in ads never call it.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    /** onRewardedVideoAdLoaded. */
    void onRewardedVideoAdLoaded();

    /** onRewardedVideoAdOpened. */
    void onRewardedVideoAdOpened();

    /** onRewardedVideoStarted. */
    void onRewardedVideoStarted();

    /** onRewardedVideoAdClosed. */
    void onRewardedVideoAdClosed();

    /** onRewardedVideoAdLeftApplication. */
    void onRewardedVideoAdLeftApplication();

    /** onRewardedVideoCompleted. */
    void onRewardedVideoCompleted();

    /** onRewarded. */
    default void onRewarded(RewardItem reward) {
    }

    /** onRewardedVideoAdFailedToLoad. */
    default void onRewardedVideoAdFailedToLoad(int errorCode) {
    }
}
