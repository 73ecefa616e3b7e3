// Stand-in for Firebase JobDispatcher's JobService (shrunk name): each start runs the job.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class s extends Service {

    /** onStartJob: true while work goes on in the background. */
    public abstract boolean a(r job);

    /** onStopJob. */
    public abstract boolean b(r job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = (intent == null) ? null : intent.getStringExtra(r.EXTRA_TAG);
        if (!a(new r(getClass(), tag))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
