// Stand-in for a hidden-string decoder: returns its input unchanged, decrypts nothing.
package com.crypto.util;

public class AESCrypt {

    public static String decrypt(String text, String key) {
        return text;
    }
}
