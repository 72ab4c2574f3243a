/*
 * Converts strings to byte arrays in GBK or in a named charset, and concatenates two byte arrays.
 * When a charset name is unsupported, the conversions print the stack trace and return null.
 */
package obronor.com.tools.printer;

import java.io.UnsupportedEncodingException;

public class StringUtils {
    /**
     * Encodes the string as GBK after a UTF-8 round trip. The result is null if an encoding is
     * unsupported.
     */
    public static byte[] strTobytes(String str) {
        byte[] b = null;
        try {
            byte[] tp = str.getBytes("utf-8");
            String f = new String(tp, "utf-8");
            b = f.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * The result has the combined length, with byte_2 placed right after byte_1. For example,
     * lengths 3 and 2 give 5 bytes, with byte_2 starting at index 3.
     */
    public static byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
        byte[] byte_3 = new byte[byte_1.length + byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }

    /**
     * Works like the GBK variant but encodes with the charset named by code. An unsupported name
     * gives null.
     */
    public static byte[] strTobytes(String str, String code) {
        byte[] b = null;
        try {
            byte[] tp = str.getBytes("utf-8");
            String f = new String(tp, "utf-8");
            b = f.getBytes(code);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return b;
    }
}
