// Stand-in for a hidden-string decoder: returns its input unchanged, decodes nothing.
package com.codec.text;

public class TextCodec {

    public static String decode(String text) {
        return text;
    }

    public static String decodeWithKey(String text, String key) {
        return text;
    }
}
