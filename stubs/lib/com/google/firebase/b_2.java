// Stand-in for FirebaseApp (shrunk name): initialising does nothing.
package com.google.firebase;

import android.content.Context;

public class b_2 {

    private static final b_2 INSTANCE = new b_2();

    private b_2() {
    }

    /** initializeApp. */
    public static b_2 a(Context context) {
        return INSTANCE;
    }
}
