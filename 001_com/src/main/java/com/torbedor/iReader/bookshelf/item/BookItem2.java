package com.torbedor.iReader.bookshelf.item;

/**
 * Common type queries and path access for shelf items.
 */
public interface BookItem2 {

    boolean isPDF();

    boolean isCHM();

    boolean isOffice();

    boolean isHTML();

    boolean isHWN();

    /**
     * 获取阅读类型
     * 
     * @return 阅读类型
     */
    int getBookType();

    /**
     * 获取当前书籍绝对路径
     * @return 返回绝对路径
     */
    String getAbsolutePath();

    /**
     * 获取档全路径
     * 
     * @return 文件路径
     */
    String getFullPath();
}
