/*
 * Base class of catalog entries; getId and getName read the public fields, which start at level 1,
 * index 0 and not missing.
 */
package com.torbedor.iReader.JNI.parser;

/**
 * One catalog entry of a book: its title, its nesting level (1 is the top) and its 0-based chapter
 * index. mMissing marks a chapter whose content is not in the file yet.
 */
public class ChapterItem {
	public String mName;
	public int mLevel = 1;
	public int mId;
	public boolean mMissing;

	public ChapterItem(String name) {
		mName = name;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
}
