/*
 * Reads only the padding rectangle from a compiled nine-patch chunk. The padding sits at a fixed
 * offset after the header.
 */
package theme3;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a compiled nine-patch chunk (as Bitmap.getNinePatchChunk gives it): four count bytes,
 * two offsets, then the left, right, top and bottom padding, in native byte order.
 */
public class NinePatchChunk {

    public final Rect padding = new Rect();

    public static NinePatchChunk deserialize(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        NinePatchChunk chunk = new NinePatchChunk();
        // wasDeserialized, numXDivs, numYDivs, numColors, then xDivsOffset and yDivsOffset
        buffer.position(4 + 4 + 4);
        chunk.padding.left = buffer.getInt();
        chunk.padding.right = buffer.getInt();
        chunk.padding.top = buffer.getInt();
        chunk.padding.bottom = buffer.getInt();
        return chunk;
    }
}
