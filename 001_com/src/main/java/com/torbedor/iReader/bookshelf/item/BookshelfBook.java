/*
 * A plain field holder for one built-in book entry. It carries no logic, and every field starts at
 * its default.
 */
package com.torbedor.iReader.bookshelf.item;

/**
 * 内置书列表（raw/internal_books）中的一本书
 */
public class BookshelfBook {
    public String fileName;
    /** "1" 为放在内部存储的内置书 */
    public String internalFlag;
    public int resType;
    public int display;
    public String bookId;
    public String resPath;
    public String coverName;
    public int resourceId;
    public String resourceName;
}
