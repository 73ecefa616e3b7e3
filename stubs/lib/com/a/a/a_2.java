// Stand-in for a hidden-string decoder (shrunk name): returns its input unchanged, decodes nothing.
package com.a.a;

public class a_2 {

    public static String a(String text, String key) {
        return text;
    }
}
