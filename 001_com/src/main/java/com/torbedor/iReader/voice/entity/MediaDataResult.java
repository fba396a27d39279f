/*
 * Holds a loaded chapter list and its album, or the exception from a failed load.
 */
package com.torbedor.iReader.voice.entity;

import java.util.List;

public class MediaDataResult {
    public List<MediaChapterItem> chapters;
    public MediaBookItem          book;
    public Exception              ex;           // 加载失败的异常
}
