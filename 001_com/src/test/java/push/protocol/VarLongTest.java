/*
 * Round-trips sample longs through VarLong in a ByteBuffer, checking that each reads back and
 * consumes exactly the bytes writing used.
 */
package push.protocol;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import org.junit.Test;

public class VarLongTest {

    @Test
    public void writtenValuesReadBackWithTheirLength() {
        // The pairs 0x7f/0x80 and 0x3fff/0x4000 straddle the 7- and 14-bit limits.
        long[] values = {0, 1, 0x7f, 0x80, 0x3fff, 0x4000, 123456789L, 1L << 40};
        for (long v : values) {
            ByteBuffer buf = ByteBuffer.allocate(16);
            VarLong.writeVarLong(buf, v);
            int written = buf.position();
            buf.flip();
            assertEquals(v, VarLong.readVarLong(buf));
            assertEquals("bytes of " + v, written, buf.position());
        }
    }
}
