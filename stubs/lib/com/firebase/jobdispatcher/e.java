// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (shrunk name): schedule starts the job's service.
package com.firebase.jobdispatcher;

import android.content.Intent;

public class e {

    private final g driver;

    public e(g driver) {
        this.driver = driver;
    }

    /** newJobBuilder. */
    public r.a a() {
        return new r.a();
    }

    /** schedule: starts the job's service at once; 0 is success. */
    public int a(r job) {
        Intent intent = new Intent(driver.context, job.service);
        intent.putExtra(r.EXTRA_TAG, job.tag);
        driver.context.startService(intent);
        return 0;
    }
}
