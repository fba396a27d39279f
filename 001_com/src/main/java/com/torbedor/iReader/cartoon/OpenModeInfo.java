/*
 * Per-book record of portrait and landscape open modes plus last position.
 */
package com.torbedor.iReader.cartoon;

public class OpenModeInfo {
    public String bookId;
    //竖屏模式
    public int portraitMode;
    //横屏模式
    public int landscapeMode;
    public int lastChapterId;
    public int lastPageIndex;
}
