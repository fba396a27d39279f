package com.torbedor.iReader.JNI;

import com.torbedor.iReader.JNI.engine.ZLError;

import java.io.File;

/**
 * Stand-in for the native AAC DRM decoder JNI.aac (its library and keys are not available). It
 * finds no DRM header in any stream, refuses to open or decrypt one (error 405), answers the audio
 * info of a file with its size only, and refuses DRM clocks.
 */
public class aac {
	private ZLError mError;

	public static int getHeaderLength(byte[] data, int len) {
		return 0;
	}

	public int initStream(byte[] header, int headerLen, byte[] token, int tokenLen) {
		mError = new ZLError();
		mError.code = 405;
		mError.msg = "no DRM decoder";
		return -1;
	}

	public int readStream(byte[] src, int srcLen, byte[] dst, int dstLen, int offset) {
		return -1;
	}

	public ZLError getOpenError() {
		return mError;
	}

	/** Writes {"size":n} into buf and gives its length. */
	public static int getAacInfo(String path, byte[] buf, int len) throws Exception {
		byte[] json = ("{\"size\":" + new File(path).length() + "}").getBytes("UTF-8");
		int n = Math.min(len, json.length);
		System.arraycopy(json, 0, buf, 0, n);
		return n;
	}

	public static int setMemTime(String time) {
		return -1;
	}

	public static int setPhoneCurtTime(long time) {
		return -1;
	}
}
