/*
 * Holds a book download's metadata and works out where the book file is stored.
 */
package com.torbedor.iReader.core.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public class DownloadBookInfo {

	public String name;
	public String coverUrl;
	public String url;
	public String fileName;
	public int size;
	public int downloaded;
	public int version;
	public int pageCount;
	
	/**
	 * Valid only with a name, cover URL, download URL and a positive size; the other fields are
	 * not checked.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(coverUrl)
				&& !TextUtils.isEmpty(url) && size > 0;
	}
	
	public String getBookFilePath() {
		String filetype = FILE.getExt(url);
		if (TextUtils.isEmpty(filetype)) {
			filetype = ".ebk3";
		}
		return PATH.getBookDir() + this.name + "." + filetype;
	}
}
