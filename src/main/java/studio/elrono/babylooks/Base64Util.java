/*
 * Turns raw bytes, such as a compressed photo, into Base64 text.
 */
package studio.elrono.babylooks;

import android.util.Base64;

/**
 * BASE64编码，不换行
 */

public class Base64Util {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
