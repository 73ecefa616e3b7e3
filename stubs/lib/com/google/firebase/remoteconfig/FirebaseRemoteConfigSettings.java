// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings and its Builder.
package com.google.firebase.remoteconfig;

/**
 * Carries only the developer-mode flag, and the Builder leaves it false unless it is set.
 */
public class FirebaseRemoteConfigSettings {

    private final boolean developerMode;

    private FirebaseRemoteConfigSettings(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public boolean isDeveloperModeEnabled() {
        return developerMode;
    }

    public static class Builder {

        private boolean developerMode;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            this.developerMode = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerMode);
        }
    }
}
