/*
 * Inflates gzip bytes into UTF-8 text, with null for null input or for any data that cannot be
 * read.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Gzip form of the push message contents.
 */
public class Compression {

    public static String decompress(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte reads until the stream reports its end.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            // Data that is not gzip, or is cut short, is logged under the push tag and returns
            // null instead of throwing.
            Logger.log("decompress", e);
            return null;
        }
    }
}
