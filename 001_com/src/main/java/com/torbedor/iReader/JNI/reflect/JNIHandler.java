/*
 * Static helpers that build android.os.Message objects with what set to MSG_ID and pass them to
 * APP. The overloads differ in payload: ints go into arg1/arg2, and extra data goes into obj as a
 * JNIMessageInts (x, y), a JNIMessageFloats (left, top, right, bottom) or a JNIMessageStrs (str1,
 * str2). The two simplest overloads pass their values straight to APP.
 */
package com.torbedor.iReader.JNI.reflect;

import android.os.Message;

import com.torbedor.iReader.JNI.ui.JNIMessageFloats;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.app.APP;

public class JNIHandler {
	public static void sendEmptyMessage(int MSG_ID) {
		APP.sendEmptyMessage(MSG_ID);
	}

	public static void sendMessage(int MSG_ID, int width, int height) {
		APP.sendMessage(MSG_ID, width, height);
	}

	public static void sendMessage(int MSG_ID, float left, float top) {
		// Delegates to the four-float overload with right and bottom set to 0.
		sendMessage(MSG_ID, left, top, 0, 0);
	}

	public static void sendMessage(final int MSG_ID, int value, int valueT, int x, int y) {
		Message message = new Message();
		JNIMessageInts jniMessageInts = new JNIMessageInts();
		jniMessageInts.x = x;
		jniMessageInts.y = y;
		message.what = MSG_ID;
		message.arg1 = value;
		message.arg2 = valueT;
		message.obj = jniMessageInts;
		APP.sendMessage(message);
	}

	public static void sendMessage(final int MSG_ID, float left, float top, float right, float bottom) {
		Message message = new Message();
		JNIMessageFloats jniMessageFloats = new JNIMessageFloats(left, top, right, bottom);
		message.what = MSG_ID;
		message.obj = jniMessageFloats;
		APP.sendMessage(message);
	}

	public static void sendMessage(final int MSG_ID, int value, int valueT, String xpath, String text) {
		JNIMessageStrs jniMessageStrs = new JNIMessageStrs();
		Message message = new Message();
		jniMessageStrs.str1 = xpath;
		jniMessageStrs.str2 = text;
		message.what = MSG_ID;
		message.arg1 = value;
		message.arg2 = valueT;
		message.obj = jniMessageStrs;
		APP.sendMessage(message);
	}
}
