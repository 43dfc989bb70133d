/*
 * Thin wrappers over Android's Base64: encoding uses NO_WRAP so the result has no line breaks, and
 * decoding uses the DEFAULT flags.
 */
package app.zalrotor.library_network.utils;

import android.util.Base64;

public class Base64Utils {

    public static String base64Encode2String(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] base64Decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
