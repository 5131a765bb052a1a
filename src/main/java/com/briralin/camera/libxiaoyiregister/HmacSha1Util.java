/*
 * Computes Base64-encoded HMAC-SHA1 signatures of UTF-8 text for the signed account requests, and
 * can also write the inputs and result to the debug log.
 */
package com.briralin.camera.libxiaoyiregister;

import android.util.Log;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Util {
    private static final String LOG_TAG = "HmacSha1";

    /**
     * Data comes first here but second in hmacSha1, so the arguments are swapped on the way
     * through; the debug line holds the data, the key and the digest.
     */
    public static String signAndLog(String data, String key) {
        String result = hmacSha1(key, data);
        String message = "data:" + data + "\nkey:" + key + "\nresult:" + result;
        Log.d(LOG_TAG, message);
        return result;
    }

    public static String hmacSha1(String key, String data) {
        byte[] byteHMAC = null;
        // Returned unchanged when any step throws, so callers get an empty string instead of an
        // exception, as with a null key or null data.
        String strHMAC = "";
        try {
            byte[] keyBytes = key.getBytes("UTF-8");
            SecretKeySpec secret = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secret);
            byte[] value = data.getBytes("UTF-8");
            byteHMAC = mac.doFinal(value);
            byte[] base64Val = Base64Util.encode(byteHMAC);
            // Built with the platform default charset, which is enough here because Base64 output
            // is plain ASCII.
            strHMAC = new String(base64Val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strHMAC;
    }

}
