/*
 * Encodes bytes, or a string's bytes, as standard Base64 text with '=' padding. A static
 * initializer fills the 64-character alphabet and a 128-entry reverse table. The encoder reads
 * three input bytes at a time, splits their 24 bits into four 6-bit alphabet indexes, and pads the
 * final group when fewer than three bytes remain.
 */
package com.xiaomi.account.openauth.a;

public class a_2 {
    private static final String a = System.getProperty("line.separator");
    private static char[] b;
    private static byte[] c;

    static {
        // Base64 alphabet: A-Z, a-z, 0-9, '+', '/'
        b = new char[64];
        char ch = 'A';
        int pos = 0;
        int i = 0;
        while (ch <= 'Z') {
            i = pos + 1;
            b[pos] = ch;
            ch = (char) (ch + 1);
            pos = i;
        }
        for (ch = 'a'; ch <= 'z'; ch = (char) (ch + 1)) {
            i = pos + 1;
            b[pos] = ch;
            pos = i;
        }
        for (ch = '0'; ch <= '9'; ch = (char) (ch + 1)) {
            i = pos + 1;
            b[pos] = ch;
            pos = i;
        }
        i = pos + 1;
        b[pos] = '+';
        pos = i + 1;
        b[i] = '/';
        // Reverse lookup table, -1 for characters outside the alphabet
        c = new byte[128];
        pos = 0;
        while (true) {
            int i2 = pos;
            if (i2 >= c.length) {
                break;
            }
            c[i2] = (byte) -1;
            pos = i2 + 1;
        }
        pos = 0;
        while (pos < 64) {
            c[b[pos]] = (byte) pos;
            pos++;
        }
    }

    public static String a(String text) {
        // Converts the string with the platform default charset.
        return new String(a(text.getBytes()));
    }

    public static char[] a(byte[] data) {
        return a(data, 0, data.length);
    }

    // Encodes the bytes as Base64, padding the last group with '='
    public static char[] a(byte[] data, int offset, int length) {
        // outputLen counts the characters that carry input bits; e.g. length 4 gives (16+2)/3 = 6,
        // while out has ((4+2)/3)*4 = 8 slots, so the last two become '='.
        int outputLen = ((length * 4) + 2) / 3;
        char[] out = new char[(((length + 2) / 3) * 4)];
        int outIndex = 0;
        int len = offset;
        while (len < offset + length) {
            int i0 = data[len] & 255;
            int i1 = len + 1;
            int i2;
            // A missing second or third byte is taken as zero, so a short last group still splits
            // into four indexes.
            if (i1 < offset + length) {
                i2 = data[i1] & 255;
                i1++;
            } else {
                i2 = 0;
            }
            if (i1 < offset + length) {
                len = i1 + 1;
                i1 = data[i1] & 255;
            } else {
                len = i1;
                i1 = 0;
            }
            // The four indexes are byte 0's top 6 bits; its low 2 bits with byte 1's top 4; byte
            // 1's low 4 with byte 2's top 2; and byte 2's low 6.
            int i3 = i0 >>> 2;
            i0 = ((i0 & 3) << 4) | (i2 >>> 4);
            int i4 = ((i2 & 15) << 2) | (i1 >>> 6);
            i2 = i1 & 63;
            int i5 = outIndex + 1;
            out[outIndex] = b[i3];
            i1 = i5 + 1;
            out[i5] = b[i0];
            // Slots at or past outputLen hold only zero-filled bits and become '='.
            out[i1] = i1 < outputLen ? b[i4] : '=';
            i0 = i1 + 1;
            out[i0] = i0 < outputLen ? b[i2] : '=';
            outIndex = i0 + 1;
        }
        return out;
    }
}
