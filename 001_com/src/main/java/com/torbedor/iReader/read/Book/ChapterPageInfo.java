/*
 * Plain holder that pairs a chapter name with an array of page offsets.
 */
package com.torbedor.iReader.read.Book;

public class ChapterPageInfo {
    public String chapterName;
    public int[] pageOffsets;
}
