// Stand-in for Firebase JobDispatcher's GooglePlayDriver: runs jobs on this device.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
