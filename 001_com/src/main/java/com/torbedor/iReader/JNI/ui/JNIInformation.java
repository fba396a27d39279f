/*
 * Plain record of the page-state values the information bars draw. All fields are public and are
 * set directly.
 */
package com.torbedor.iReader.JNI.ui;

/** What the information bars show for the page on screen. mPageIndex -1 to -3 are special pages. */
public class JNIInformation {
	public String mBookName;
	public String mChapName;
	public int mPageIndex;
	public int mPageCount;
	public float mReadPercent;
	public float mPowerPercent;
	public int mPageColor;
	public String mIdeaCount;
}
