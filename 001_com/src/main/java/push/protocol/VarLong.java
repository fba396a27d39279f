/*
 * Encodes longs in a variable-length big-endian form. The first byte begins with k one-bits and a
 * zero, meaning k more bytes follow; its remaining bits hold the highest value bits. Value 0 and
 * small values take one byte.
 */
package push.protocol;

import java.nio.ByteBuffer;

public class VarLong {

    public static long readVarLong(ByteBuffer buf) {
        byte first = buf.get();
        long value;
        int size = 1;
        int v = 1;
        for (int i = 0; i < 8; ++i) {
            int f = (first & (1 << (7 - i)));
            if (f != 0) {
                ++size;
                v = (v << 1) + 1;
            } else {
                break;
            }
        }

        // The mask clears the k one-bits and the zero after them. For first byte 0x81, k is 1, the
        // top two bits are cleared and 0x01 remains. With next byte 0x2C the loop gives 0x12C,
        // which is 300.
        value = (first & (~((byte) (v << (8 - size)))));
        for (int i = 1; i < size; ++i) {
            byte next = buf.get();
            value = (value << 8) | (next & 0xffL);
        }

        return value;
    }

    public static void writeVarLong(ByteBuffer buf, long value) {

        if (value == 0) {
            buf.put((byte) 0);
        } else {

            byte[] bytes = new byte[8];
            int i = 0;

            byte r = 1;
            while (value != 0) {
                long m = value & 0xff;
                bytes[i] = (byte) m;
                value = value >>> 8;
                if (value != 0) {
                    ++i;
                    r = (byte) (r << 1);
                    r = (byte) (r + 1);
                }
            }

            byte first = bytes[i];
            int spare = (~r) & 0xff;
            int c = first & 0xff;
            // Tests whether the top value byte fits beside the prefix. For 300, i is 1 and the top
            // byte is 1; 252 >> 2 = 63 covers it, giving 0x81 0x2C. For 200 the top byte exceeds
            // 127, so a lone prefix 0x80 comes before 0xC8.
            if ((spare >> (i + 1)) >= c) {
                first = (byte) (first | ((r - 1) << (7 - i)));
                buf.put(first);
                for (int j = i - 1; j >= 0; --j) {
                    byte b = bytes[j];
                    buf.put(b);
                }
            } else {
                long p = r << (7 - i);
                buf.put((byte) p);
                for (int j = i; j >= 0; --j) {
                    byte b = bytes[j];
                    buf.put(b);
                }
            }

        }

    }

}
