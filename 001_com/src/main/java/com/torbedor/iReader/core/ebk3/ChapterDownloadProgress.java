package com.torbedor.iReader.core.ebk3;

/**
 * Plain mutable holder. Nothing checks the chapter range or the sizes.
 */
public class ChapterDownloadProgress {
    public int bookId;
    public String filePathName;
    public int startChapId;
    public int endChapId;
    public int currentChapId;
    public String downloadUrl;
    public int totalSize;
    public int downloadedSize;
}
