// Stand-in for Firebase JobDispatcher's JobParameters, also serving as the Job and its Builder.
package com.firebase.jobdispatcher;

public class JobParameters {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.tag";

    final Class<? extends JobService> service;
    final String tag;

    JobParameters(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    /** Job.Builder. */
    public static class Builder {

        private Class<? extends JobService> service;
        private String tag;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Nothing is checked here, so an unset service or tag stays null, unlike Firebase
         * JobDispatcher's Job.Builder, whose build validates the job and throws.
         */
        public JobParameters build() {
            return new JobParameters(service, tag);
        }
    }
}
