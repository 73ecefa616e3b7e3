// Stand-in for Apache HttpCore's BasicNameValuePair (shrunk name).
package org.apache.a.h;

public class l {

    private final String name;
    private final String value;

    public l(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** getName. */
    public String a() {
        return name;
    }

    /** getValue. */
    public String b() {
        return value;
    }
}
