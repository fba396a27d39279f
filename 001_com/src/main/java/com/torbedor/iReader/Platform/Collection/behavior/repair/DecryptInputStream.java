/*
 * Input stream that XORs every byte read from a wrapped source with the same constant
 * EncryptOutputStream uses. Applying the XOR twice cancels out, so it restores the low eight bits
 * written by that class.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.IOException;
import java.io.InputStream;

/**
 * 简单解密输入流
 *
 */
public class DecryptInputStream extends InputStream {

    /** 输入的源 */
    private InputStream source;

    /**
     * 构造方法
     *
     * @param in
     *            流的源头
     */
    public DecryptInputStream(InputStream in) {
        // Failing here, at construction, keeps read and close from hitting a null source later.
        if (in == null) {
            throw new NullPointerException("输入流不能为空！");
        }
        source = in;
    }

    /**
     * 读取解密流
     */
    @Override
    public int read() throws IOException {
        int b = source.read();
        if (b != -1) {
            // End of stream (-1) is passed through unmasked, so callers still detect the end.
            b = b ^ 0x133a070;
        }
        return b;
    }

    /**
     * 关闭输入流
     */
    @Override
    public void close() throws IOException {
        source.close();
    }
}
