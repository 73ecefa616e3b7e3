// Stand-in for Facebook Audience Network's AdView (shrunk name): a view that never loads an ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class g extends View {

    public g(Context context, String placementId, f adSize) {
        super(context);
    }

    public void setAdListener(d listener) {
    }

    /** loadAd: loads nothing. */
    public void a() {
    }
}
