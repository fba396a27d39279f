/*
 * Wraps a BookItem as a PDF shelf entry, passing name, path, cover, read time and page index
 * through to the wrapped item while keeping the added time and tag itself. convertFrom must supply
 * the item before any of these calls, and toBookItem stamps it with type 12 before handing it
 * back.
 */
package com.torbedor.iReader.read.Book;

import android.widget.ImageView;

import com.torbedor.iReader.app.PATH;

/**
 * 表示PDF书籍节点的数据结构，提供一些用于书架浏览等操作的方法
 *
 */
public class Book_PDF {
	
	public BookItem bookItem;

	private long addedTime;
	private String tag;
	
	/**
	 * 获取书籍显示名称
	 */
	public String getBookName() {
		return bookItem.mName;
	}

    public String getBookNameWithoutLastfix() {
        String name = getBookName();
        // Cuts from the last ".pdf" in any letter case, so "Guide.PDF" gives "Guide" and
        // "a.pdf.txt" gives "a".
        int idx = name.toLowerCase().lastIndexOf(".pdf");
        if(idx < 0) {
            return name;
        } else {
            return name.substring(0, idx);
        }
    }

	/**
	 * 设置书籍显示名称
	 */
	public void setBookName(String bookName) {
		bookItem.mName = bookName;
	}
	
	public String getCoverPath() {
		return bookItem.mCoverPath;
	}
	
	public void setCoverPath(String coverPath) {
		bookItem.mCoverPath = coverPath;
	}
	
	public boolean setCoverOnImageView(ImageView iv) {
		return true;
	}

	public String getBookPath() {
		return bookItem.mFile;
	}
	
	public void setBookPath(String bookPath) {
		bookItem.mFile = bookPath;
	}
	
	public long getAddedTime() {
		return addedTime;
	}
	
	public void setAddedTime(long addedTime) {
		this.addedTime = addedTime;
	}
	
	public long getLastReadedTime() {
		return bookItem.mReadTime;
	}
	
	public void setLastReadedTime(long lastReadedTime) {
		bookItem.mReadTime = lastReadedTime;
	}
	
	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getPinyinCode() {
		return bookItem.getPinYin();
	}
	
	public void setPinyinCode(String pinyinCode) {
	}
	
	/**
	 * Writes the same mFile field as setBookPath.
	 */
	public void setFileIdentity(String fileIdentity) {
		bookItem.mFile = fileIdentity;
	}
	
	public String getFileIdentity() {
		return bookItem.mFile;
	}

    public int getLastPageIndex() {
        // The page index lives in the float read-percent field and is truncated back to int when
        // read.
        return (int)bookItem.mReadPercent;
    }

    public void setLastPageIndex(int pageIdx) {
        bookItem.mReadPercent = pageIdx;
    }

	/**
	 * 用已有的书籍项创建PDF书籍节点
	 */
	public static Book_PDF convertFrom(String bookPath, BookItem b) {
		Book_PDF newBook = new Book_PDF();
		newBook.bookItem = b;
		return newBook;
	}
	
	public BookItem toBookItem() {
		// Changes the shared item itself, and fills a default cover path from mFile only when none
		// is set.
		bookItem.mType = 12;
		if(bookItem.mCoverPath == null || "".equals(bookItem.mCoverPath)) {
			bookItem.mCoverPath = PATH.getBookCoverPath(bookItem.mFile);
		}
		return bookItem;
	}

}
