package com.calnerel.main;

import android.content.Context;
import android.os.Build;

/**
 * Strings, colours and the SDK level from the context's current resources, and the player's time
 * labels.
 */
public class SystemUtils {

    public static String getLocalizedString(int id, Context context) {
        return context.getResources().getString(id);
    }

    public static String[] getLocalizedStringArray(int id, Context context) {
        return context.getResources().getStringArray(id);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getColorCompat(Context context, int id) {
        return context.getResources().getColor(id);
    }

    /**
     * Milliseconds as m:ss, e.g. 215600 gives "3:35".
     */
    public String formatTime(long millis) {
        long seconds = millis / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
