// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher: schedule starts the job's service.
package com.firebase.jobdispatcher;

import android.content.Intent;

public class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public JobParameters.Builder newJobBuilder() {
        return new JobParameters.Builder();
    }

    /** schedule: starts the job's service at once; 0 is success. */
    public int schedule(JobParameters job) {
        Intent intent = new Intent(driver.context, job.service);
        intent.putExtra(JobParameters.EXTRA_TAG, job.tag);
        driver.context.startService(intent);
        return 0;
    }
}
