// Stand-in for Crashlytics: logs go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.i("Crashlytics", String.valueOf(msg));
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }
}
