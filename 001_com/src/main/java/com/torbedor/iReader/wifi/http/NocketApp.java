package com.torbedor.iReader.wifi.http;

import java.io.OutputStream;

/**
 * 接收 multipart 文件时的回调
 */
public interface NocketApp {
    /** 返回 true 时不接收该项 */
    boolean shouldReject(FileItemHeaders headers);

    /** 该项内容的输出流，返回 null 时不保存 */
    OutputStream openOutputStream(EmotPackCache item) throws Exception;

    /** 已读字节数、请求体总长度、已接收的文件数 */
    void onProgress(long readBytes, long totalBytes, int items);
}
