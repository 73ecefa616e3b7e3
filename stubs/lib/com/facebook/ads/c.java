// Stand-in for Facebook Audience Network's AdError (shrunk name).
package com.facebook.ads;

public class c {

    private final String message;

    public c(String message) {
        this.message = message;
    }

    /** getErrorMessage. */
    public String b() {
        return message;
    }
}
