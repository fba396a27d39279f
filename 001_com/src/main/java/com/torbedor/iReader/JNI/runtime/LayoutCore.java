/*
 * Extends the native layout wrapper core with reader-specific adjustments. It rewrites config
 * flags and the effect mode for fine books and vertical layout, tracks auto-scrolling, and lazily
 * builds a Book_Property from the engine's BookInfo. Each override either changes its argument or
 * records state, then passes the call on to core.
 */
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.JNI.ui.JNIGLRender;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class LayoutCore extends core {

	private Book_Property mBookProperty = null;

	public boolean mIsAutoScrolling;

	public static final int CHARSET_ENCODE_UTF8 = 0;
	public static final int CHARSET_ENCODE_GBK = 1;
	public static final int CHARSET_ENCODE_UNICODE = 2;
	public static final int CHARSET_ENCODE_BIG5 = 3;
	public static final int CHARSET_ENCODE_UNICODE_BIG = 4;
	public static final int CHARSET_ENCODE_EUC_KR = 5;
	public static final int CHARSET_ENCODE_EUC_JP = 6;

	private boolean mFineBook = false;

	/**
	 * Only affects later setConfigEnableFlag and setConfigEffectMode calls, so set it before them.
	 */
	public void setFineBook(boolean fineBook) {
		mFineBook = fineBook;
	}

	@Override
	public void setConfigEnableFlag(int index) {
		// For fine books, bit 0x2 is cleared and 0x10 and 0x20 are set, e.g. 0x3 becomes 0x31; for
		// other books of a type other than 24, bit 0x200 is cleared; with no book info the index
		// passes unchanged.
		if (mFineBook)
			index = (index & ~2) | 0x10 | 0x20;
		else if (getBookInfo() != null && getBookInfo().mBookType != 24) {
			index = index & ~0x200;
		}

		super.setConfigEnableFlag(index);
	}

	private int currentEffectMode;

	/***
	 * Fine books and vertical layout replace effect mode 3 with mode 1.
	 * @param mode
	 */
	@Override
	public void setConfigEffectMode(int mode) {
		if (mFineBook || ConfigMgr.getInstance().getReadConfig().mIsVLayout )
			if (mode == 3)
				mode = 1;

		// Recorded after substitution, so getcurrentEffectMode reports what the engine received.
		currentEffectMode = mode;
		super.setConfigEffectMode(mode);
	}

	public int getcurrentEffectMode() {
		return currentEffectMode;
	}

	/**
	 * Encoding 5 goes to appendEpub and the error object is not used; any other value goes to
	 * appendChap.
	 */
	public boolean appendChap(String strPath, int encoding, ZLError error) {
		if (encoding == 5) {
			return super.appendEpub(strPath);
		}

		return super.appendChap(strPath, error);

	}

	public LayoutCore(JNIGLRender jni) {
		super(jni);

		final int[] left = { 1, 4, 7, 10 };
		final int[] center = { 2, 5, 8, 11 };
		final int[] right = { 3, 6, 9, 12 };
		// Passes twelve numbered areas to the engine in three groups of four, each group taking
		// every third number.
		setGestureArea(4, left, center, right);
	}

	@Override
	public void onTryStartAutoScroll() {
		mIsAutoScrolling = true;
		super.onTryStartAutoScroll();
	}

	@Override
	public void onStopAutoScroll() {
		mIsAutoScrolling = false;
		super.onStopAutoScroll();
	}

	public Book_Property getBookProperty() {
		// Built from the first non-null BookInfo and cached from then on; while no info exists it
		// returns null and tries again on the next call.
		if (mBookProperty == null) {
			BookInfo info = this.getBookInfo();
			if (info != null) {
				mBookProperty = new Book_Property(info);
			}
		}
		return mBookProperty;
	}

	/**
	 * Reads a file's BookInfo through core without using an instance.
	 */
	public static Book_Property getFileBookProperty(String filePath) {
		BookInfo info = core.getFileBookInfo(filePath);
		if (info == null) {
			return null;
		} else {
			return new Book_Property(info);
		}
	}
}
