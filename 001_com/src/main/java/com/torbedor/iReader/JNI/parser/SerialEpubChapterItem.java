/*
 * ChapterItem subclass with serialized-EPUB fields; getChapIndex returns the inherited mId, so it
 * always equals getId.
 */
package com.torbedor.iReader.JNI.parser;

/**
 * Catalog entry of a serialized EPUB: besides the title it carries the chapter's word count, edit
 * version, deleted flag and the ';'-separated files, word counts and sizes the chapter is made of.
 */
public class SerialEpubChapterItem extends ChapterItem {
	public int mWordCount;
	public int mEditVersion;
	public boolean mDeleted;
	public String mChapFiles;
	public String mChapSizes;
	public String mChapWords;

	public SerialEpubChapterItem(String name) {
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
