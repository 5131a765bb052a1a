/*
 * Wraps Android Base64: encoding writes one unbroken line, and decoding returns an empty array
 * instead of throwing on malformed text.
 */
package com.briralin.camera.libxiaoyiregister;

import android.util.Base64;

public class Base64Util {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /** Empty when the text is not Base64. */
    public static byte[] decode(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
