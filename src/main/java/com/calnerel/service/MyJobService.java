package com.calnerel.service;

import android.util.Log;

import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.s;

/**
 * Only logs. Both callbacks return false and do no other work.
 */
public class MyJobService extends s {
    private static final String TAG = "MyJobService";

    @Override
    public boolean a(r job) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean b(r job) {
        return false;
    }
}
