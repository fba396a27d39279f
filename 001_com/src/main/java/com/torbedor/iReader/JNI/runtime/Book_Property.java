/*
 * Wraps the metadata of an opened book: name, book type and ZY type sit in fields, and everything
 * else in a SparseArray keyed by the PROPERTY_KEY constants. The BookInfo constructor copies the
 * parser's values into that map. The typed getters return the caller's default when a key is
 * missing or holds another boxed type, so a type mismatch never throws. TTS and conversion checks
 * read a bit mask of forbidden features.
 */
package com.torbedor.iReader.JNI.runtime;

import android.util.SparseArray;

import com.torbedor.iReader.JNI.parser.BookInfo;

public class Book_Property {
	/**
	 * Values are stored boxed; each getter checks the exact boxed type with instanceof.
	 */
	protected SparseArray<Object> mPropertyMap = new SparseArray<Object>();

	public static final int PROPERTY_KEY_BOOK_ID = 0;
	public static final int PROPERTY_KEY_BOOK_AUTHOR = 1;
	public static final int PROPERTY_KEY_ZY_EPUB = 2;
	public static final int PROPERTY_KEY_ZY_EPUB_TRAIL = 3;
	public static final int PROPERTY_KEY_MAGAZINE_ID = 4;
	public static final int PROPERTY_KEY_MAGAZINE_NAME = 5;
	public static final int PROPERTY_KEY_CART_CHAP_ID = 6;
	/**
	 * Holds a bit mask built from the FORBIDEN_FLAG_ constants.
	 */
	public static final int PROPERTY_KEY_FORBIDEN_FEATURES = 10;
	public static final int PROPERTY_KEY_LAYOUT_TYPE = 11;

	private int mBookType;
	private int mZYBookType;
	private String mBookName;

	/**
	 * Single bits that can be combined, so a mask of 3 forbids both features.
	 */
	public static final int FORBIDEN_FLAG_TTS = 1;
	public static final int FORBIDEN_FLAG_FJC = 1 << 1;

	/**
	 * True only when the book type is 5 or 24 and the info says it did not come from an EBK3 book;
	 * set only by the BookInfo constructor.
	 */
	public boolean isFineBookNotFromEbk;

	public Book_Property(String bookName, int bookType, int zybookType) {
		mBookName = bookName;
		mBookType = bookType;
		mZYBookType = zybookType;
	}

	public Book_Property(BookInfo info) {
		mBookName = info.mTitle;
		mBookType = info.mBookType;
		mZYBookType = info.mBookProperty;

		// Each value keeps its Java type, so getBookId returns 0 unless the stored id is an
		// Integer.
		setProperty(PROPERTY_KEY_BOOK_AUTHOR, info.mAuthor);
		setProperty(PROPERTY_KEY_BOOK_ID, info.mBookID);
		setProperty(PROPERTY_KEY_ZY_EPUB, info.mIsTorbeDorEpub);
		setProperty(PROPERTY_KEY_ZY_EPUB_TRAIL, info.mIsTrail);
		setProperty(PROPERTY_KEY_MAGAZINE_ID, info.mMagaID);
		setProperty(PROPERTY_KEY_MAGAZINE_NAME, info.mMagaName);
		setProperty(PROPERTY_KEY_FORBIDEN_FEATURES, info.mProhibitFlag);
		setProperty(PROPERTY_KEY_LAYOUT_TYPE, info.mLayoutType);
		setProperty(PROPERTY_KEY_CART_CHAP_ID, info.mCartChapID);
		isFineBookNotFromEbk = ((mBookType == 5 || mBookType == 24) && !info.mIsFromEBK3Book) ? true
				: false;
	}

	/**
	 * Only book type 10 counts as online.
	 */
	public boolean isOnline() {
		return mBookType == 10;
	}

	public boolean isZYEpub() {
		return getPropertyBoolean(PROPERTY_KEY_ZY_EPUB, false);
	}

	public boolean isZYMagazine() {
		return mZYBookType == 1;
	}

	public boolean isZYEpubTrail() {
		return getPropertyBoolean(PROPERTY_KEY_ZY_EPUB_TRAIL, false);
	}

	public int getBookId() {
		return getPropertyInt(PROPERTY_KEY_BOOK_ID, 0);
	}

	public boolean isZYCartoon() {
		return mZYBookType == 2;
	}

	public int getBookType() {
		return mBookType;
	}
	
	public int getLayoutType() {
		return getPropertyInt(PROPERTY_KEY_LAYOUT_TYPE, 0);
	}

	public int getZYBookType() {
		return mZYBookType;
	}

	public String getBookName() {
		return mBookName;
	}

	public String getBookAuthor() {
		return getPropertyString(PROPERTY_KEY_BOOK_AUTHOR, null);
	}

	public String getBookMagazineName() {
		return getPropertyString(PROPERTY_KEY_MAGAZINE_NAME, null);
	}

	public int getBookMagazineId() {
		return getPropertyInt(PROPERTY_KEY_MAGAZINE_ID, 0);
	}

	public int getCartoonPaintId() {
		return getPropertyInt(PROPERTY_KEY_CART_CHAP_ID, 0);
	}

	/**
	 * Checks one bit of the mask: with mask 1 TTS is forbidden while conversion stays allowed, and
	 * a missing mask (0) allows both.
	 */
	public boolean canTextToSpeach() {
		int mask = getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES, 0);
		return (mask & FORBIDEN_FLAG_TTS) != FORBIDEN_FLAG_TTS;
	}

	public boolean canFanjianConversion() {
		int mask = getPropertyInt(PROPERTY_KEY_FORBIDEN_FEATURES, 0);
		return (mask & FORBIDEN_FLAG_FJC) != FORBIDEN_FLAG_FJC;
	}

	/**
	 * Replaces any earlier value for key; a stored null makes the getters return their default.
	 */
	public void setProperty(int key, Object value) {
		mPropertyMap.put(key, value);
	}

	/**
	 * No widening between types: an Integer under the key still makes getPropertyLong return def.
	 */
	public int getPropertyInt(int key, int def) {
		Object value = mPropertyMap.get(key);
		if (value == null || !(value instanceof Integer)) {
			return def;
		}

		return (Integer) value;
	}

	public long getPropertyLong(int key, long def) {
		Object value = mPropertyMap.get(key);
		if (value == null || !(value instanceof Long)) {
			return def;
		}

		return (Long) value;
	}

	public String getPropertyString(int key, String def) {
		Object value = mPropertyMap.get(key);
		if (value == null || !(value instanceof String)) {
			return def;
		}

		return (String) value;
	}

	public boolean getPropertyBoolean(int key, boolean def) {
		Object value = mPropertyMap.get(key);
		if (value == null || !(value instanceof Boolean)) {
			return def;
		}

		return (Boolean) value;
	}

}
