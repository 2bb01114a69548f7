/*
 * Stand-in for the de.ei.commons library, which no package registry serves: string helpers.
 */
package de.ei.commons.util;

public class StringUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtil() {
    }

    /**
     * @return true if s is null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return The bytes as lowercase hex digits, two per byte
     */
    public static String asHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
