package wifi.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Reader over an InputStream. Each read call stores one byte from the
 * stream in the first slot of the buffer.
 */
public class DecodingReader extends Reader {
    // source to read from
    private InputStream source;

    // decoder built from the charset, reset on close
    private CharsetDecoder decoder;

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
        int b = source.read();
        if (b == -1) {
            return -1;
        }
        buffer[0] = (char) b;
        return 1;
    }
}
