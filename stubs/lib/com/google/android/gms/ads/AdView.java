// Stand-in for Google Mobile Ads' AdView: a view that never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** loadAd: loads nothing. */
    public void loadAd(AdRequest request) {
    }

    public void resume() {
    }

    public void destroy() {
    }

    public String getMediationAdapterClassName() {
        return null;
    }
}
