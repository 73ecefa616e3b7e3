// Stand-in for Firebase Remote Config (shrunk name): it has no values, and its fetch completes.
package com.google.firebase.e;

import com.google.android.gms.tasks.Task;

public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private f settings = new f.a_2().a();

    private a_2() {
    }

    /** getInstance. */
    public static a_2 a() {
        return INSTANCE;
    }

    /** getInfo. */
    public d c() {
        return new d(settings);
    }

    /** setConfigSettings. */
    public void a(f settings) {
        this.settings = settings;
    }

    /** fetch: a completed, successful task. */
    public Task<Void> a(long cacheExpirationSeconds) {
        return new Task<>();
    }

    /** activateFetched: nothing was fetched. */
    public boolean b() {
        return false;
    }

    /** getString: no value. */
    public String a(String key) {
        return "";
    }

    /** getBoolean: no value. */
    public boolean b(String key) {
        return false;
    }
}
