// Stand-in for FirebaseApp: initialising does nothing.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    private FirebaseApp() {
    }

    /**
     * The context is ignored, while the real call reads the app's Firebase options through it.
     */
    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
