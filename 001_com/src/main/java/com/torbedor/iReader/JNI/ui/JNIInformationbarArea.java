/*
 * Plain record of the bar geometry in ints. mShowBarFlag selects the bars, and the two heights
 * belong to the top and bottom bars.
 */
package com.torbedor.iReader.JNI.ui;

/** Where the top and bottom information bars lie on the page, and which of them are shown. */
public class JNIInformationbarArea {
	public int mShowBarFlag;
	public int mLeft;
	public int mTop;
	public int mRight;
	public int mBottom;
	public int mWidth;
	public int mBarHeightT;
	public int mBarHeightB;
}
