// Stand-in for Firebase JobDispatcher's JobParameters (shrunk name), also serving as the Job and its Builder.
package com.firebase.jobdispatcher;

public class r {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";

    final Class<? extends s> service;
    final String tag;

    r(Class<? extends s> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    /** Job.Builder. */
    public static class a {

        private Class<? extends s> service;
        private String tag;

        /** setService. */
        public a a(Class<? extends s> service) {
            this.service = service;
            return this;
        }

        /** setTag. */
        public a a(String tag) {
            this.tag = tag;
            return this;
        }

        /** build. */
        public r j() {
            return new r(service, tag);
        }
    }
}
