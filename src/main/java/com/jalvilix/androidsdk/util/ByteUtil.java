/*
 * Converts signed Java bytes to unsigned ints so caption byte values can be compared directly.
 */
package com.jalvilix.androidsdk.util;

public class ByteUtil {
    /**
     * Each byte as its unsigned value (0 to 255), so that 608 markers such as 0xFC compare equal
     * to 252.
     */
    public static int[] toIntArray(byte[] data) {
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF undoes sign extension, so byte -4 becomes 252 rather than -4.
            values[i] = data[i] & 0xFF;
        }
        return values;
    }
}
