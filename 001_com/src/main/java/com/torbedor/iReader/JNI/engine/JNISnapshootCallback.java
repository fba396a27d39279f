/*
 * Callback for snapshot loads: a failure with one index, or success with indices and a bitmap.
 */
package com.torbedor.iReader.JNI.engine;

import android.graphics.Bitmap;

public interface JNISnapshootCallback {
	public void onSnapshootLoadFail(long index);
	public void onSnapshootLoadSucess(long[] index, Bitmap bitmap);
}
