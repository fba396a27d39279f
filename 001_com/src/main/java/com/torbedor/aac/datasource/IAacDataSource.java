package com.torbedor.aac.datasource;

/**
 * aac数据源接口
 *
 */
public interface IAacDataSource
{
    /**
     * 读数据源
     * @param offset 读偏移量
     * @param len 读取长度
     * @return 读取数据
     */
    byte[] readAt(long offset, long len);
}
