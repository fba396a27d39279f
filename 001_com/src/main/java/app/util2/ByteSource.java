/*
 * Abstracts a byte stream that is read into a caller's buffer and closed afterwards.
 */
package app.util2;

import java.io.IOException;

/**
 * 字节数据源
 */
public interface ByteSource {
    int read(byte[] buffer, int offset, int count) throws IOException;
    void close();
}
