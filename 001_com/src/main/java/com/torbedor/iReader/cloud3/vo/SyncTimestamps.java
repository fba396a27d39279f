/*
 * Pairs two longs for each local record. BookReadState fills them, and its toVersionList sends
 * only lastSyncTime, so lastUpdateTime is not sent by that path.
 */
package com.torbedor.iReader.cloud3.vo;

/**
 * 一条本地书签/笔记的同步信息：lastSyncTime 为本地修改时间，与云端时间比较；
 * lastUpdateTime 为本地记录的 id，上传时据此取出记录
 */
public class SyncTimestamps {
    public long lastSyncTime;
    public long lastUpdateTime;

    public SyncTimestamps(long lastSyncTime, long lastUpdateTime) {
        this.lastSyncTime = lastSyncTime;
        this.lastUpdateTime = lastUpdateTime;
    }
}
