// Stand-in for Firebase JobDispatcher's JobService: each start runs the job.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** onStartJob: true while work goes on in the background. */
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = (intent == null) ? null : intent.getStringExtra(JobParameters.EXTRA_TAG);
        if (!onStartJob(new JobParameters(getClass(), tag))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
