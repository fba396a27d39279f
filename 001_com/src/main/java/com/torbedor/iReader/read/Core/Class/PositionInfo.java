/*
 * Plain data sent with message 401 when a book opens; its fields are set directly.
 */
package com.torbedor.iReader.read.Core.Class;

/** Where a page-based book opens: the page (file path inside the book) and its scroll offsets. */
public class PositionInfo {
	public String mChapPos;
	public float mOffsetX;
	public float mOffsetY;
}
