/*
 * Manages one interstitial ad for the app. init creates it, attaches a listener and starts the
 * first load; show either displays a loaded ad or hands control straight back through the
 * callback. Loads are retried six minutes after a failure and three minutes after a closed ad, and
 * requestAd skips a load while one is running or an ad is waiting.
 */
package com.calnerel.main;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.calnerel.entity.AdConfig;

public class InterstitialUtils {
    private static InterstitialUtils instance;
    private InterstitialCallback callback;
    public InterstitialAd interstitialAd;

    /**
     * Read once when the instance is built, so the ad unit id comes from the settings present at
     * that time.
     */
    PlayerState appState = PlayerState.getInstance();
    AdConfig settings = appState.settings;
    private boolean pendingShow = false;

    /**
     * Lazy singleton; the public constructor still allows separate instances.
     */
    public static InterstitialUtils getInstance(){
        if(instance == null){
            instance = new InterstitialUtils();
        }
        return instance;
    }

    public InterstitialUtils(){
    }

    /**
     * Allows only one pending failure retry at a time. It is reset when that retry runs, and when
     * show() finds a loaded ad.
     */
    private boolean retryScheduled = false;
    /**
     * Must run before show can display anything. An empty or missing configured unit id is
     * replaced by the fixed default.
     */
    public void init(Context context){
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(settings.getAdmobInterId());
        if(interstitialAd.getAdUnitId() == null || interstitialAd.getAdUnitId().equals("")){
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("InterstitialUtils", "on Inter AdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("InterstitialUtils", String.format("onAdFailedToLoad (%s)", getErrorMessage(errorCode)));
                if(!retryScheduled) {
                    retryScheduled = true;
                    new Handler().postDelayed(() -> {
                        retryScheduled = false;
                        requestAd();
                    }, 360_000); // request 6 min later
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // The reload is scheduled only when show has stored a callback.
                if (callback != null) {
                    callback.onComplete();
                    new Handler().postDelayed(() -> requestAd(), 180_000); // request 3 min later
                }
            }
        });
        requestAd();
    }


    void requestAd(){
        if(interstitialAd != null) {
            // Skipping while loading or loaded keeps the delayed retries and show from starting
            // overlapping loads.
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .addTestDevice("EF22387FB9D903D3BF27BE6173E7A451")
                        .addTestDevice("DADE2D954E266F192376CDE7ECD52022")
                        .addTestDevice("121721F23389546799C7E4A8CA0BC4D9")
                        .addTestDevice("FE9EE2A41AE61328FB5ABDCFF0BD9713")
                        .addTestDevice("B2646A4F8A7EEE10D258CBC9A4F25A3B")
                        .addTestDevice("C35C28704A0AA0C703E0478FB225F0AA")
                        .addTestDevice("3228DE8FA538AEDE776DA3F8356D328D")
                        .addTestDevice("91615B24266D12F7B476D2F7F9BE6F2B")
                        .build();
                interstitialAd.loadAd(adRequest);
                Log.i("Interstitial ID:", interstitialAd.getAdUnitId());
            }
        }
    }


    /**
     * callback must not be null. If no ad is ready, a new load starts and the callback runs at
     * once, so the caller continues either way; with a loaded ad it runs from onAdClosed.
     */
    public void show(InterstitialCallback callback){
        if(isAdLoaded()){
            retryScheduled = false;
            this.callback = callback;
            interstitialAd.show();
        } else {
            requestAd();
            callback.onComplete();
        }
    }


    Boolean isAdLoaded(){
        if(interstitialAd != null && interstitialAd.isLoaded()){
            return true;
        }
        return false;
    }

    /**
     * Codes other than the four listed give an empty message.
     */
    private String getErrorMessage(int errorCode) {
        String errorMessage = "";

        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorMessage = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorMessage = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorMessage = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorMessage = "No fill";
                break;
        }
        return errorMessage;
    }


    public interface InterstitialCallback{
        void onComplete();
    }
}
