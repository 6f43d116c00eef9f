/*
 * Returns the lowercase hex MD5 digest of a string's bytes in the platform default charset, 32
 * characters long, or null when MD5 is unavailable; null input throws NullPointerException.
 */
package com.alviza.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleCrypto {

    public static String md5(String input) {
        MessageDigest m = null;
        String result;

        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
        m.update(input.getBytes());
        byte[] digest = m.digest();
        StringBuilder builder = new StringBuilder();

        for (byte aDigest : digest) {
            // Each byte gives its high nibble and then its low nibble as one hex digit each, so
            // leading zeros stay: 0x0a gives "0a".
            builder.append(Integer.toHexString((aDigest >> 4) & 0x0f));
            builder.append(Integer.toHexString((aDigest >> 0) & 0x0f));
        }
        result = builder.toString();
        return result;
    }
}
