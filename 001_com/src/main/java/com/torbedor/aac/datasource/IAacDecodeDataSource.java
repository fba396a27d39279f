/*
 * Extends the plain readAt contract with the lifecycle calls a decoder makes: releasing,
 * cancelling and resuming reads, fetching the error behind a null read, and receiving seek,
 * prepare and buffering hints.
 */
package com.torbedor.aac.datasource;

import com.torbedor.aac.player.AacError;

/**
 * 解码数据源接口
 *
 */
public interface IAacDecodeDataSource extends IAacDataSource
{
    void release();

    /**
     * 取消数据读取
     */
    void cancelRead();

    /**
     * 恢复数据读取
     */
    void resumeRead();

    /**
     * 获取读数据错误
     */
    AacError getReadAtError();

    /**
     * seek导致读数据通知
     * @param seeking true表示seek移动，false表示结束
     */
    void notifySeeking(boolean seeking);

    /**
     * 解码准备完成
     */
    void notifyPrepareOK();

    /**
     * 设置缓冲数据数量
     */
    void setBufferedCapicity(int capicity);
}
