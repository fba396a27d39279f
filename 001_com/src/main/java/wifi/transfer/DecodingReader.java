package wifi.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Reader over an InputStream. Each read call decodes bytes from the
 * stream and stores the chars from the requested offset of the buffer.
 */
public class DecodingReader extends Reader {
    // source to read from
    private InputStream source;

    // decoder built from the charset, reset on close
    private CharsetDecoder decoder;

    // bytes read from the source but not yet decoded, kept in write mode
    private final ByteBuffer bytes = ByteBuffer.allocate(8);

    // chars decoded but not yet returned, kept in read mode
    private final CharBuffer chars = CharBuffer.wrap(new char[8], 0, 0);

    /**
     * Creates a Reader over the underlying InputStream using the default
     * Charset.
     *
     * @param in stream to read
     */
    public DecodingReader(InputStream in) {

        this(in, Charset.defaultCharset());
    }

    /**
     * Creates a Reader over the underlying InputStream using the Charset
     * provided.
     *
     * @param in      stream to read
     * @param charset Charset for the decoder
     */
    public DecodingReader(InputStream in, Charset charset) {
        // Passing the stream to super makes it the lock that close() synchronizes on.
        super(in);
        this.source = in;
        // Malformed or unmappable input is replaced instead of raising an error.
        this.decoder = charset
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    @Override
    public void close() throws IOException {
        // The fields are nulled under the lock, so a second close() does nothing.
        synchronized (lock) {
            if (decoder != null) {
                decoder.reset();
            }
            decoder = null;
            if (source != null) {
                source.close();
                source = null;
            }
        }
    }

    @Override
    public int read(char[] buffer, int off, int len) throws IOException {
        synchronized (lock) {
            while (!chars.hasRemaining()) {
                int b = source.read();
                if (b == -1 && bytes.position() == 0) {
                    return -1;
                }
                if (b != -1) {
                    bytes.put((byte) b);
                }
                bytes.flip();
                chars.clear();
                decoder.decode(bytes, chars, b == -1);
                if (b == -1) {
                    decoder.flush(chars);
                }
                chars.flip();
                bytes.compact();
            }
            int n = Math.min(len, chars.remaining());
            chars.get(buffer, off, n);
            return n;
        }
    }
}
