/*
 * Adds the book's finish status to the base list. getChapters loads the list as usual, then marks
 * it complete if the status says so, and getIsCompleted reports the result.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/** The chapter list of a serialized EPUB: its chapters are SerialEpubChapterItems. */
public class SerializedEpubChapterListXML extends EBK3_ChapterList_XML {
	public SerializedEpubChapterListXML(BookItem bookItem) {
		super(bookItem);
	}

	/** overStatus 1 says the book is finished, so the list is complete. */
	public ArrayList<ChapterItem> getChapters(boolean isOnline, int overStatus) {
		ArrayList<ChapterItem> chapters = getChapters(isOnline);
		// Once set, the flag is never cleared here: a later status other than 1 leaves it true.
		mCompleted |= overStatus == 1;
		return chapters;
	}

	public boolean getIsCompleted() {
		return mCompleted;
	}
}
