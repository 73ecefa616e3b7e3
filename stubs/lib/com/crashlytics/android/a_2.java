// Stand-in for Crashlytics' logging entry (shrunk name): logs go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class a_2 {

    /** log. */
    public static void a(String msg) {
        Log.i("Crashlytics", String.valueOf(msg));
    }
}
