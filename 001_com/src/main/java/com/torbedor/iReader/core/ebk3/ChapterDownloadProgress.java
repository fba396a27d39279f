package com.torbedor.iReader.core.ebk3;

/**
 * Plain mutable holder. Nothing checks the chapter range or the sizes.
 */
public class ChapterDownloadProgress {
    public int bookId;
    public String bookPath;
    public int startChapId;
    public int maxChapId;
    public int currentChapId;
    public String downloadUrl;
    public int downloadCount;
    public int unzippedCount;
}
