/*
 * Loads the chapter list lazily, once: getChapters calls init on first use. init parses the file
 * named by the book id and copies the handler's results into the fields. Subclasses get serial
 * EPUB items because init checks the instance type.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * The chapter list of an online book, read from its list file (see ChapterListHandler) and kept
 * with the list's version and chapter count.
 */
public class EBK3_ChapterList_XML {
	public int mServerChapListVersion;
	public int mLocalChapListVersion;
	public int mChapListPvs;
	protected final BookItem mBookItem;
	protected ArrayList<ChapterItem> mChapters;
	protected boolean mCompleted;

	public EBK3_ChapterList_XML(BookItem bookItem) {
		mBookItem = bookItem;
	}

	/** Reads the list file; an unreadable or missing file gives an empty list. */
	public ArrayList<ChapterItem> init() {
		ChapterListHandler handler = new ChapterListHandler(this instanceof SerializedEpubChapterListXML);
		File file = new File(PATH.getChapListPathName_New(mBookItem.mBookID));
		try {
			if (file.exists()) {
				SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mLocalChapListVersion = handler.version;
		// Without a positive pvs, the number of parsed chapters is used; for example, 12 chapter
		// elements give 12.
		mChapListPvs = handler.pvs > 0 ? handler.pvs : handler.chapters.size();
		mCompleted = handler.completed;
		mChapters = handler.chapters;
		return mChapters;
	}

	public ArrayList<ChapterItem> getChapters(boolean fromUI) {
		return mChapters == null ? init() : mChapters;
	}
}
