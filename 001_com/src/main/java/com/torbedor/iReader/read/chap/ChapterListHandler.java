/*
 * A SAX handler that collects the chapter list while parsing runs. Each catalog element sets the
 * list's version, pvs and completed flag. Each chapter element becomes one ChapterItem, appended
 * in file order. The constructor flag picks SerialEpubChapterItem, which also keeps the files,
 * sizes and cwords strings, over EBK3ChapterItem. The public fields are meant to be read after the
 * parse finishes.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads a book's chapter list file: a root {@code <catalog version= pvs= completed=>} holding one
 * {@code <chapter id= name= level= words= ver= deleted= files= sizes= cwords=>} per chapter (id is
 * 1-based). It keeps the chapters in file order and the highest chapter id.
 */
public class ChapterListHandler extends DefaultHandler {
	public int maxChapterNum;
	public int version;
	public int pvs;
	public boolean completed;
	public final ArrayList<ChapterItem> chapters = new ArrayList<ChapterItem>();
	private final boolean mSerialEpub;

	public ChapterListHandler() {
		this(false);
	}

	public ChapterListHandler(boolean serialEpub) {
		mSerialEpub = serialEpub;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes a) {
		// localName is empty when the parser is not namespace aware, so the qualified name is used
		// instead.
		String tag = localName == null || localName.length() == 0 ? qName : localName;
		if ("catalog".equals(tag)) {
			version = num(a.getValue("version"));
			pvs = num(a.getValue("pvs"));
			// Only the value 1 counts as completed.
			completed = num(a.getValue("completed")) == 1;
		} else if ("chapter".equals(tag)) {
			int id = num(a.getValue("id"));
			// Ids need not come in order; the largest one seen is kept, so ids 3, 1, 7 give 7.
			maxChapterNum = Math.max(maxChapterNum, id);
			String name = a.getValue("name");
			ChapterItem item;
			if (mSerialEpub) {
				SerialEpubChapterItem s = new SerialEpubChapterItem(name);
				s.mWordCount = num(a.getValue("words"));
				s.mEditVersion = num(a.getValue("ver"));
				s.mDeleted = num(a.getValue("deleted")) == 1;
				s.mChapFiles = a.getValue("files");
				s.mChapSizes = a.getValue("sizes");
				s.mChapWords = a.getValue("cwords");
				item = s;
			} else {
				EBK3ChapterItem e = new EBK3ChapterItem(name);
				e.mWordCount = num(a.getValue("words"));
				e.mEditVersion = num(a.getValue("ver"));
				e.mDeleted = num(a.getValue("deleted")) == 1;
				item = e;
			}
			// The file's 1-based id becomes a 0-based index: id 1 gives 0, and a missing id gives
			// -1.
			item.mId = id - 1;
			int level = num(a.getValue("level"));
			// A missing, zero or negative level becomes 1.
			item.mLevel = level > 0 ? level : 1;
			chapters.add(item);
		}
	}

	/**
	 * A missing or non-numeric value, such as "abc" or "", reads as 0; spaces around a number are
	 * allowed.
	 */
	private static int num(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
