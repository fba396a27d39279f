/*
 * Holds a native handle from Init together with an EPUB path, and passes both to JNICartCore calls
 * for opening the book, reading headers, setting a token, decoding page data and reading images.
 * Most calls lock on the class object, so every instance shares one lock. closeCart closes the
 * handle and zeroes it, so later handle-based calls receive 0.
 */
package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.JNI.JNICartCore;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

public class cartcore extends JNICartCore {

	private long mPtr;
	/**
	 * Stored only; no native call reads it.
	 */
	private boolean isTokenStatus;
	private String mEpubPath;

	/**
	 * True only when a file exists at the path given to the constructor.
	 */
	public boolean havaEpub() {
		return FILE.isExist(mEpubPath);
	}

	public void setTokenStatus(boolean isOpen) {
		isTokenStatus = isOpen;
	}

	public boolean isTokenStatus() {
		return isTokenStatus;
	}

	public cartcore(String epubPath) {
		mPtr = Init();
		mEpubPath = epubPath;
		isTokenStatus = false;
	}

	/**
	 * Holds the class lock, so it cannot close the handle while another locked native call is
	 * running.
	 */
	public void closeCart() {
		synchronized (cartcore.class) {
			Close(mPtr);
			mPtr = 0;
		}
	}

	public static String decodeHeader(String filePath) {
		return DecodeHeader(filePath);
	}

	public String getEpubHeader() {
		synchronized (cartcore.class) {
			return GetHeader(mPtr);
		}
	}

	public static String getEpubHeader(String bookPath) {
		synchronized (cartcore.class) {
			return GetEpubHeader(bookPath);
		}
	}

	public void setToken(String str) {
		// Runs without the class lock, as does decodeOnlinePage.
		SetToken(mPtr, str);
	}

	public int openBook(String bookPath) {
		synchronized (cartcore.class) {
			return Open(mPtr, bookPath);
		}
	}

	public int openBook() {
		synchronized (cartcore.class) {
			return Open(mPtr, mEpubPath);
		}
	}

	/**
	 * Returns -1 when the native call throws; a null data array throws on data.length and is
	 * caught the same way.
	 */
	public int decodeOnlinePage(int pIndex, int cIndex, byte[] data) {
		int ret = -1;
		try {
			ret = DecodeData(mPtr, pIndex, cIndex, data, data.length);
		} catch (Exception e) {
			LOG.E("cartcore", "decodeOnlinePage()-->decode fail");
		}
		return ret;
	}

	/**
	 * Returns 0 without a native call for a null or empty buffer; the native side gets buff.length
	 * as the capacity.
	 */
	public int getImageData(int index, int dataSize, byte[] buff) {
		int size = 0;
		if (buff == null || buff.length == 0)
			return size;
		synchronized (cartcore.class) {
			size = GetImageData(mPtr, index, buff, buff.length);
		}
		return size;
	}

	/***
	 * 是否是一个WebP图片
	 * 
	 * 
	 * */
	private final static boolean isWebp(byte[] data) {

		// A buffer must be longer than 12 bytes, so one of exactly 12 bytes holding both tags is
		// still rejected; bytes 4 to 7 are not examined.
		if (data != null && data.length > 12) {
			// "RIFF" ==> 0x52 0x49 0x46 0x46
			// "WEBP" ==> 0x57 0x45 0x42 0x50
			return data[0x00] == 0x52 && data[0x01] == 0x49 && data[0x02] == 0x46 && data[0x03] == 0x46
					&& data[0x08] == 0x57 && data[0x09] == 0x45 && data[0x0a] == 0x42 && data[0x0b] == 0x50;
		}
		return false;
	}

}
