/*
 * Wraps another stream and strips and decodes the PacketCodec framing as it reads. On the first
 * byte it checks for the header version; if found, it reads the remaining 7 header bytes and keeps
 * the seed and stream flag. Later bytes are run through PacketCodec.decryptBytes with a seed that
 * is carried forward, so bytes must be consumed in stream order.
 */
package com.torbedor.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * 包实体解码输入流
 */
class PacketInputStream extends InputStream {
    //输入流
    private InputStream inputStream;
    private byte[] singleByte = new byte[1];
    /**
     * Holds the last byte read, returned as 0–255 or -1 at end of stream.
     */
    private int lastByte;
    private byte[] headerBuf = new byte[PacketCodec.HEADER_LENGTH];

    private int  seed;
    private boolean streamEncrypted; //流是否加密
    private boolean headerParsed; //是否已经读取包头
    private boolean passThrough; //是否直读

    //构造函数
    public PacketInputStream(InputStream inStream) {
        this.inputStream = inStream;
    }

    public void setPassThrough() {
        passThrough = true;
    }



    @Override
    public int read() throws IOException {
        //1.读取字节
        lastByte = this.inputStream.read();

        // A first byte other than HEADER_VERSION is treated as ordinary data, and the seed stays
        // 0.
        if (lastByte != -1) {
            //2. 成功读取字节
            if (!headerParsed) {
                //标识头部已经读取
                headerParsed = true;

                //读取头部标识
                if (lastByte == PacketCodec.HEADER_VERSION) {
                    //获取种子
                    seed = readHeader(this.inputStream);

                    //获取下一个字节
                    lastByte = this.inputStream.read();

                }
            }

            // Single-byte reads decode whenever the seed is nonzero, unless passThrough is set and
            // the header had no FLAG_STREAM.
            if (passThrough && !streamEncrypted) {
                //直接透传
            } else {
                //解密处理(按流的方式处理)
                if (this.seed != 0) {
                    singleByte[0] = (byte) lastByte;
                    seed = PacketCodec.decryptBytes(singleByte, 0, 1, seed);
                    lastByte = singleByte[0] & 0xFF;
                }
            }
        }

        return lastByte;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        // Until the header is parsed, a bulk read goes through read() so the header is consumed,
        // and it returns just one byte.
        if (!headerParsed && len > 0) {
            int first = read();
            if (first == -1) {
                return -1;
            }
            buffer[off] = (byte) first;
            return 1;
        }
        int readLen = this.inputStream.read(buffer, off, len);
        // Bulk reads decode only when the seed is nonzero and FLAG_STREAM was set; the returned
        // seed is stored so the next chunk continues the sequence.
        if (seed != 0 && readLen > 0) {
            if (streamEncrypted) {
                seed = PacketCodec.decryptBytes(buffer, off, readLen, seed);
            }
        }
        return readLen;
    }

    private int readHeader(InputStream inStream) throws IOException {
        int seed = 0;
        // Byte 0 of headerBuf is left unused because the version byte was already read, so flag
        // and seed offsets 2 and 4 match encode's layout.
        int readLen = PacketCodec.HEADER_LENGTH - 1;
        int ret = inStream.read(headerBuf, 1, readLen);
        // The 7 bytes must arrive in a single read; a short read throws IOException("protocol")
        // even if more data would follow.
        if (ret != readLen) {
            throw new IOException("protocol");
        }

        short flag = PacketCodec.readShort(headerBuf, 2);
        if ((flag & PacketCodec.FLAG_SEED) == PacketCodec.FLAG_SEED) {
            seed = PacketCodec.readInt(headerBuf, 4);
        }

        if ((flag & PacketCodec.FLAG_STREAM) == PacketCodec.FLAG_STREAM) {
            streamEncrypted = true;
        }

        return seed;
    }
}
