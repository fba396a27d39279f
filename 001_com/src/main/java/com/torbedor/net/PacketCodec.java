/*
 * Builds and scrambles framed packets. encode prepends an 8-byte header (version, header length,
 * little-endian 16-bit flags, little-endian 32-bit seed) to the payload and, when asked, scrambles
 * the payload bytes with encryptBytes. decryptBytes undoes encryptBytes when started from the same
 * seed. Both advance the seed once per byte and return it, so a caller can continue a stream chunk
 * by chunk.
 */
package com.torbedor.net;

/**
 * 包实体加密编解码类
 */
class PacketCodec {
    public static final short HEADER_VERSION = 1; //包头版本
    public static final short HEADER_LENGTH = 8;	//包头长度(没有扩展, 为8字节)
    public static final short FLAG_ENCRYPT = 0x01;	//加密
    public static final short FLAG_SEED = 0x2; //包头中带有种子
    public static final short FLAG_STREAM = 0x4; //按流方式加密

    private int position;
    private boolean encrypted;
    private byte[] headerBuf = new byte[HEADER_LENGTH];

    void reset() {
        position = 0;
    }

    /**
     * 加密的对外接口函数
     * @param srcBuf 数据源字节数组
     * @param encrypte 是否加密
     * @return 加密后的数据
     */
    static byte[] encode(byte[] srcBuf, boolean encrypte) {
        // A null srcBuf throws NullPointerException here. The output is always the payload length
        // plus 8, so a 10-byte payload becomes 18 bytes.
        int srcBufLen = srcBuf.length;
        int dstBufLen = srcBufLen + HEADER_LENGTH;
        byte[] data = new byte[dstBufLen];

        //写头版本
        data[0] = 1;

        //写头长度
        data[1] = HEADER_LENGTH;

        //写标识位
        writeShort(data, 2, !encrypte ? 0 : (short)(FLAG_ENCRYPT | FLAG_SEED));

        //写种子
        final int seed = 0x221A436F;
        writeInt(data, 4, seed);

        //写入源数据
        System.arraycopy(srcBuf, 0, data, HEADER_LENGTH, srcBufLen);

        //加密处理
        if (encrypte) {
            encryptBytes(data, HEADER_LENGTH, srcBufLen, seed);
        } else {
            System.arraycopy(srcBuf, 0, data, HEADER_LENGTH, srcBufLen);
        }

        return data;
    }


    /**
     * Little-endian: 0x12345678 is stored as bytes 78 56 34 12 from offset upward.
     */
    protected static void writeInt(byte[] dest, int offset, int num) {
        dest[offset + 0] = (byte)(num & 0xFF);
        dest[offset + 1] = (byte)((num >>> 8) & 0xFF);
        dest[offset + 2] = (byte)((num >>> 16) & 0xFF);
        dest[offset + 3] = (byte)(num >>> 24);
    }

    protected static void writeShort(byte[] dest, int offset, short num) {
        dest[offset + 0] = (byte)(num & 0xFF);
        dest[offset + 1] = (byte)((num >>> 8) & 0xFF);
    }

    /**
     * Reverses writeInt: bytes 78 56 34 12 read back as 0x12345678.
     */
    protected static int readInt(byte[] buf, int offset) {
        return  ((buf[offset + 3] & 0xff) << 24)
                | ((buf[offset + 2] & 0xff) << 16)
                | ((buf[offset + 1] & 0xff) << 8)
                | (buf[offset] & 0xff);

    }

    protected static short readShort(byte[] buf, int offset) {
        return (short)
                (((buf[offset + 1] & 0xFF) << 8) |
                        (buf[offset] & 0xff));
    }

    /**
     * Each byte's bits are moved in place: bits 0–1 go to 6–7, bits 2–4 to 3–5, and bits 5–7 to
     * 0–2. The result is then inverted and XORed with bits 16–23 of the seed. The seed arithmetic
     * wraps at 32 bits, and the returned seed lets the next call carry on the same sequence.
     */
    protected static int encryptBytes(byte[] buf, int offset, int size, int seed) {
        for (int i = offset ; i < size + offset; i++) {
            byte value = buf[i];

            //位置不变, 内部交换
            byte h = (byte)(value & 0xE0); //5 6 7
            byte m = (byte)(value & 0x1C); //2 3 4
            byte l = (byte)(value & 0x03); //0 1

            byte mask = (byte)((l & 0xFF) << 6
                    | ((m & 0xFF) << 1)
                    | ((h & 0xFF) >>> 5) );

            //取反
            mask = (byte)(~mask & 0xFF);

            //异或
            seed  = (seed * 215065 + 6623931) & 0xFFFFFFFF;
            byte ns = (byte)(seed >>> 16 & 0xFF);
            value = (byte)(mask ^ ns);
            buf[i] = value;
        }

        return seed;
    }

    /**
     * Steps the seed exactly as encryptBytes does, then reverses each stage in the opposite order.
     * It XORs first, then inverts, then moves bits 0–2 back to 5–7, bits 3–5 to 2–4 and bits 6–7
     * to 0–1.
     */
    protected static int decryptBytes(byte[] buf, int offset, int size, int seed) {
        for (int i = offset ; i < size + offset; i++) {
            byte value = buf[i];

            //7 6 5 4 3 2 1 0
            //异或
            seed  = (seed * 215065 + 6623931) & 0xFFFFFFFF;
            byte ns = (byte)(seed >>> 16 & 0xFF);
            value = (byte)(value ^ ns);

            //取反
            value = (byte)(~value & 0xFF);

            //解码
            byte h = (byte)(value & 0xC0); //6 7
            byte m = (byte)(value & 0x38); //3 4 5
            byte l = (byte)(value & 0x07); //0 1 2

            value = (byte)((l & 0xFF) << 5 | (m & 0xFF) >>> 1 | (h & 0xFF) >>> 6);

            buf[i] = value;
        }

        return seed;
    }
}
