/*
 * Wraps the platform Base64 codec. decode rejects null and converts the platform's
 * IllegalArgumentException into the checked Base64DecoderException, so callers such as Security
 * handle a single exception type. encode always produces one unwrapped line.
 */
package com.alviza.android.billing;

/**
 * <code>Base64</code> hands on to android.util.Base64, turning bad input into a checked
 * {@link Base64DecoderException}.
 */
public class Base64 {

    public static byte[] decode(String source) throws Base64DecoderException {
        if (source == null) {
            throw new Base64DecoderException("Null input");
        }
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // The platform's own message is carried over as the checked exception's message.
            throw new Base64DecoderException(e.getMessage());
        }
    }

    // One line, padded, no line breaks.
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
