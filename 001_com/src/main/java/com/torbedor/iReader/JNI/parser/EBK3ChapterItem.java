/*
 * Adds EBK3 chapter data to ChapterItem; getChapIndex returns the same inherited mId as getId.
 */
package com.torbedor.iReader.JNI.parser;

/** Catalog entry of an EBK3 book: title, word count, edit version and deleted flag. */
public class EBK3ChapterItem extends ChapterItem {
	public int mWordCount;
	public int mEditVersion;
	public boolean mDeleted;

	public EBK3ChapterItem(String name) {
		super(name);
	}

	public int getChapIndex() {
		return mId;
	}

	public int getEditVersion() {
		return mEditVersion;
	}

	public boolean isDeleted() {
		return mDeleted;
	}
}
