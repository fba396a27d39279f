/*
 * Output stream that XORs every value with a fixed constant before writing it to a wrapped target;
 * DecryptInputStream reverses the masking with the same constant. Flush and close delegate
 * directly to the target.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 简单加密输出流
 *
 */
public class EncryptOutputStream extends OutputStream {

    /** 输出的源 */
    private OutputStream target;

    /**
     * 构造方法
     *
     * @param out
     *            流的源头
     */
    public EncryptOutputStream(OutputStream out) {
        if (out == null) {
            throw new NullPointerException("输出流不能为空！");
        }
        target = out;
    }

    /**
     * 写入加密流
     */
    @Override
    public void write(int paramInt) throws IOException {
        // Only the low eight bits of b reach the target, because OutputStream.write(int) writes a
        // single byte.
        int b = paramInt ^ 0x133a070;
        target.write(b);
    }

    /**
     * 关闭输出流
     */
    @Override
    public void close() throws IOException {
        target.close();
    }

    /**
     * 输出到流
     */
    @Override
    public void flush() throws IOException {
        target.flush();
    }
}
