/*
 * Computes MD5 digests of strings (as UTF-8 bytes) or byte arrays and returns them as 32-character
 * lowercase hex strings, or null when the digest cannot be computed.
 */
package com.briralin.camera.common.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Utils {

    /**
     * 获取一个字符串的MD5
     * @param md5Str
     * @return
     */
    public static final String md5String(String md5Str){
        String stringResult = null;
        try {
            stringResult = md5Bytes(md5Str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            stringResult = null;
        }
        return stringResult;
    }

    /**
     * 获取字节数组的MD5
     * @param buff
     * @return
     */
    public static final String md5Bytes(byte[] buff){
        String s=null;
        char hexDigits[]={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        try {
            MessageDigest mdInst=MessageDigest.getInstance("MD5");
            mdInst.update(buff);
            byte[] md=mdInst.digest();
            char str[] = new char[md.length * 2];
            int k = 0;
            for (byte b : md) {
                // The byte is widened to int with its sign, so the mask keeps only the high
                // nibble; e.g. byte 0xAB gives 'a' here and 'b' on the next line.
                str[k++] = hexDigits[b >>> 4 & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    return s;
    }
}
