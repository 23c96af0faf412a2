/*
 * Converts byte arrays to lowercase hex strings at two characters per byte and parses such strings
 * back to bytes; errors are swallowed, so a null array gives an empty string.
 */
package com.cynorix.msdk.tools;

/**
 * 字节流HEX编码，HEX解码
 */
public class HEX {
    public HEX() {
    }

    public static String byte2Hex(byte[] buf) {
        StringBuffer out = new StringBuffer();
        try {
            for (int i = 0; i < buf.length; ++i) {
                // Masking with 255 turns a signed byte such as -1 into 255, so toHexString yields
                // "ff" rather than eight f characters.
                int v = buf[i] & 255;
                String s = Integer.toHexString(v);

                // Pads single-digit values, e.g. 10 becomes "0a", keeping every byte two
                // characters wide.
                if (s.length() == 1) {
                    s = '0' + s; 
                }
                out.append(s.toLowerCase());
            }
        } 
        catch (Throwable exp) {
          
        }
        return out.toString();
    }

    public static byte[] hex2Byte(String hex) {
        byte[] byteArray = null;
        try {
            // An odd trailing character is ignored; a null input or a non-hex pair returns null.
            int l = hex.length() / 2;
            byteArray = new byte[l];
            for (int i = 0; i < l; ++i) {
                // Each pair gets a 0x prefix so Integer.decode parses it as hex, e.g. "ff" gives
                // 255, which the cast wraps to -1.
                String temp = "0x" + hex.substring(i * 2, i * 2 + 1)
                        + hex.substring(i * 2 + 1, i * 2 + 2);
                byteArray[i] = (byte) Integer.decode(temp).intValue();
            }
        } catch (Throwable exp) {
            byteArray = null;
        }
        return byteArray;

    }
}
