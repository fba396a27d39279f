/*
 * Plain public fields that the engine fills; anything it leaves untouched stays null, 0 or false.
 */
package com.torbedor.iReader.JNI.parser;

/** What the layout engine reads from a book file's header; Book_Property is built from it. */
public class BookInfo {
	public String mTitle;
	public String mAuthor;
	public int mBookType;
	public int mBookProperty;
	public int mBookID;
	public boolean mIsTorbeDorEpub;
	public boolean mIsTrail;
	public int mMagaID;
	public String mMagaName;
	public int mProhibitFlag;
	public int mLayoutType;
	public int mCartChapID;
	public boolean mIsFromEBK3Book;
}
