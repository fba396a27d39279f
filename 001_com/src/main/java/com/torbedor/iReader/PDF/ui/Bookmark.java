/*
 * Mutable bookmark record holding a file identity string, a page index and an added time, as
 * written and read by BookmarkDatabase.
 */
package com.torbedor.iReader.PDF.ui;

public class Bookmark {
	private String fileIdentity;
	private int pageIndex;
	private long addedTime;

	public String getFileIdentity() {
		return fileIdentity;
	}

	public void setFileIdentity(String fidentity) {
		fileIdentity = fidentity;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pIndex) {
		pageIndex = pIndex;
	}

	public long getAddedTime() {
		return addedTime;
	}

	public void setAddedTime(long time) {
		addedTime = time;
	}
}
