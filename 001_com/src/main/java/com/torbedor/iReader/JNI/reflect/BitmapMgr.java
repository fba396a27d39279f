/*
 * Static bitmap helpers: two overloads hand book-side bitmap creation to BitmapUtil, one draws
 * both book edges from nine-patch drawables, and one allocates a blank bitmap.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.RectF;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;

public class BitmapMgr {
	public static final String suff = "/res/raw/";

	/**
	 * The String and int overloads differ only in the type of id and pass every argument through
	 * unchanged.
	 */
	public static Bitmap getBitmapWH_BgGL(int w, int h, String id, int temp, RectF bound, RectF back, RectF border) {
		return BitmapUtil.createBookSideBitmap(w, h, id, temp, bound, back, border);
	}

	public static Bitmap getBitmapWH_BgGL(int w, int h, int id, int temp, RectF bound, RectF back, RectF border) {
		return BitmapUtil.createBookSideBitmap(w, h, id, temp, bound, back, border);
	}

	// JNI回调：用九宫格图绘制书的左右两侧
	public static void drawBookSideToBitmap(Canvas canvas, RectF left, RectF right){
		// The nine-patch chunk lets each side image stretch to fill its target rect. The same
		// NinePatch variable is reused for the right side.
		Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.left_side);
		NinePatch nine = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
		nine.draw(canvas, left);
		bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.right_side);
		nine = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
		nine.draw(canvas, right);
	}
	
	public static Bitmap getBitmapWH(int w, int h, Bitmap.Config config) {
		Bitmap btBitmap = null;
		try {
			btBitmap = Bitmap.createBitmap(w, h, config);
		} catch (OutOfMemoryError e) {
			btBitmap = null;
		}
		return btBitmap;
	}
}
