/*
 * Holds one book to download. isValid requires a positive bookId plus a non-empty url and
 * fileName, and getSavePath appends fileName to the book directory as is.
 */
package com.torbedor.iReader.core.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;

/**
 * 推送下载的一本书：书籍 id、名称、下载地址、文件名与分类信息
 */
public class DownloadBookItem {
	public int bookId;
	public String name;
	public String url;
	public String fileName;
	public int resourceType;
	public int genreId;
	public String genreName;
	public int orderId;

	public boolean isValid() {
		return bookId > 0 && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName);
	}

	/** 保存到书籍目录下的文件名 */
	public String getSavePath() {
		return PATH.getBookDir() + fileName;
	}
}
