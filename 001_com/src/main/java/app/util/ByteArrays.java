/*
 * Both methods build the number by shifting the result 8 bits left per byte.
 */
package app.util;

/**
 * Unsigned big-endian numbers stored in byte arrays.
 */
public class ByteArrays {

    /**
     * The count bytes from offset as one number, the first byte highest.
     */
    public static int toInt(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Masking with 0xFF stops sign extension, so bytes 0x01, 0xFF give 511; past four
            // bytes only the last four remain.
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * As toInt, reading no byte at or past length.
     */
    public static int toIntInRange(byte[] data, int length, int offset, int count) {
        // With length 10, offset 8 and count 4 only two bytes are read; an offset at or past
        // length reads none and gives 0.
        return toInt(data, offset, Math.max(0, Math.min(count, length - offset)));
    }
}
