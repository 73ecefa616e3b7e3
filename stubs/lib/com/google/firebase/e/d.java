// Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo (shrunk name).
package com.google.firebase.e;

public class d {

    private final f settings;

    d(f settings) {
        this.settings = settings;
    }

    /** getConfigSettings. */
    public f a() {
        return settings;
    }
}
