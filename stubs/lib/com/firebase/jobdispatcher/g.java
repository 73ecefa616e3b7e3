// Stand-in for Firebase JobDispatcher's GooglePlayDriver (shrunk name): runs jobs on this device.
package com.firebase.jobdispatcher;

import android.content.Context;

public class g {

    final Context context;

    public g(Context context) {
        this.context = context;
    }
}
