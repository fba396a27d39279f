package com.torbedor.iReader.voice.down;

/**
 * DEFAULT is never set by the methods of ChapterBean, where a null status means the chapter still
 * needs downloading.
 */
public enum DownloadStatus {
    DEFAULT,
    STOP,//暂停下载
    RUN,//正在下载
    WAIT,//等待下载
    FINISH,//下载完成
    ERROR,//下载错误
    LOADING_FEE//下载扣费
}
