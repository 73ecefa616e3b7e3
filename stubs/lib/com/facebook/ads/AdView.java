// Stand-in for Facebook Audience Network's AdView: a view that never loads an ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
    }

    /** loadAd: loads nothing. */
    public void loadAd() {
    }
}
