/*
 * Contract for an ordered page list that may be framed by a head sentinel page and a tail sentinel
 * page. It offers calls to reset, grow at either end, trim the sentinels and look pages up by
 * position or by chapter and page id.
 */
package com.torbedor.iReader.cartoon.ui;

import com.torbedor.iReader.cartoon.CartoonPaintHead.Page;

import java.util.List;

public interface CartoonPageList {
	public void resetPages();

	public void removeHeadIfSentinel();

	public void removeTailIfSentinel();

	public void prependPages(List<Page> chapterPage);

	public void appendPages(List<Page> chapterPage);

	public void clearPages();

	public int getPageCount();

	public int getFirstChapterId();

	public int getLastChapterId();

	public int findPagePosition(int chapId, int pageId);

	public Page getPage(int position);

	/**
	 * Sentinel pages are recognised by these values in their index field.
	 */
	int PAGE_HEAD_MARK = Integer.MIN_VALUE;
	int PAGE_TAIL_MARK = Integer.MAX_VALUE;

	public void setPages(List<Page> pages);

	public List<Page> getPages();
}
