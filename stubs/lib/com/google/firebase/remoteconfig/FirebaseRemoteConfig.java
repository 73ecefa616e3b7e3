// Stand-in for Firebase Remote Config: it has no values, and its fetch completes.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** fetch: a completed, successful task. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<>();
    }

    /** activateFetched: nothing was fetched. */
    public boolean activateFetched() {
        return false;
    }

    /** getString: no value. */
    public String getString(String key) {
        return "";
    }

    /** getBoolean: no value. */
    public boolean getBoolean(String key) {
        return false;
    }
}
