/*
 * Builds file paths for DRM book and chapter data by joining a book id and chapter index onto
 * directories from PATH.
 */
package com.torbedor.iReader.core.drm;

import com.torbedor.iReader.app.PATH;

import java.io.File;

public class DrmPaths
{
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;


    /**
     * 路径1/DRM/123.zyesn
     */
    public static final String getBookPath(int bookId)
    {
        return PATH.getDRMDir() + bookId + ".zyesn";
    }


    /**
     * 路径1/DRM/123.zyesnext
     */
    public static final String getBookNextPath(int bookId)
    {
        return PATH.getDRMDir() + bookId + ".zyesnext";
    }

    /**
     * 路径1/DRM/123_4.zyesn
     */
    public static final String getChapterPath(int bookId, int chapterIndex)
    {
        return PATH.getDRMDir() + bookId + "_" + chapterIndex + ".zyesn";
    }

    /**
     * 路径1/DRM/123.zyesnext/
     */
    public static final String getBookNextDir(int bookId)
    {
        return PATH.getDRMDir() + bookId + ".zyesnext" + File.separator;
    }

    /**
     * 路径1/DRM/123.zyesnext/2.zyesnext
     */
    public static final String getChapterNextPath(int bookId, int chapterIndex)
    {
        // Nests the chapter file inside the book's .zyesnext directory: book 123, chapter 2 gives
        // DRM dir + "123.zyesnext/2.zyesnext".
        return getBookNextDir(bookId) + chapterIndex + ".zyesnext";
    }

    public static final String getSerializedChapterPath(int bookId, int chapterIndex)
    {
        // The extension is appended directly to the string PATH returns, then a separator and the
        // chapter file: chapter 3 gives dir + ".zyesn" + separator + "3.zyesn".
        return PATH.getSerializedEpubBookDir(bookId) + ".zyesn" + File.separator + chapterIndex + ".zyesn";
    }

    public static final String getSerializedChapterNextPath(int bookId, int chapterIndex)
    {
        // Same layout as getSerializedChapterPath, with .zyesnext in both places.
        return PATH.getSerializedEpubBookDir(bookId) + ".zyesnext" + File.separator + chapterIndex + ".zyesnext";
    }
}
