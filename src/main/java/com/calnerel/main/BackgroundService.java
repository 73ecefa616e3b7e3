/*
 * An empty service; onBind returns null, so clients cannot bind to it.
 */
package com.calnerel.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BackgroundService extends Service {

    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
