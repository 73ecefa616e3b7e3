// Stand-in for Google Mobile Ads' RewardedVideoAdListener: the stand-in ads never call it.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    /** onRewardedVideoAdLoaded. */
    void a();

    /** onRewardedVideoAdOpened. */
    void b();

    /** onRewardedVideoStarted. */
    void c();

    /** onRewardedVideoAdClosed. */
    void d();

    /** onRewardedVideoAdLeftApplication. */
    void e();

    /** onRewardedVideoCompleted. */
    void f();

    /** onRewarded, under the name PlayerActivity uses. */
    default void a(RewardItem reward) {
    }

    /** onRewardedVideoAdFailedToLoad, under the name PlayerActivity uses. */
    default void a(int errorCode) {
    }

    /** onRewarded, under the name PlayListActivity uses. */
    default void onRewarded(RewardItem reward) {
    }

    /** onRewardedVideoAdFailedToLoad, under the name PlayListActivity uses. */
    default void onRewardedVideoAdFailedToLoad(int errorCode) {
    }
}
