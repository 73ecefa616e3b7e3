// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (shrunk name) and its Builder.
package com.google.firebase.e;

public class f {

    private final boolean developerMode;

    private f(boolean developerMode) {
        this.developerMode = developerMode;
    }

    /** isDeveloperModeEnabled. */
    public boolean a() {
        return developerMode;
    }

    public static class a_2 {

        private boolean developerMode;

        /** setDeveloperModeEnabled. */
        public a_2 a(boolean enabled) {
            this.developerMode = enabled;
            return this;
        }

        /** build. */
        public f a() {
            return new f(developerMode);
        }
    }
}
