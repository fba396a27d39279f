/*
 * Static blur helpers. Each one gets a bitmap by decoding, reusing or scaling, blurs it in place
 * through NativeImageBlur.blurBitMap, and some draw a translucent dark or white layer over the
 * result. Decoded images use the shared sampleOptions, which shrink them before the blur.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BitmapLoader;

/**
 * Blur helpers backed by the blur library (NativeImageBlur stands in for the native one).
 */
public class ImageBlur {

	/**
	 * Changing this value later leaves sampleOptions unchanged, because the static block copies it
	 * only once when the class loads.
	 */
	public static int DEFAULT_SAMPLE_SIZE = 16;
	public static BitmapFactory.Options sampleOptions = new BitmapFactory.Options();

	static {
		// A sample size of 16 decodes each side at 1/16, so a 1600x1600 image decodes as 100x100.
		sampleOptions.inSampleSize = DEFAULT_SAMPLE_SIZE;
	}

	public static native void blurIntArray(int[] rgba, int width, int height,
			int radius);

	/**
	 * The blur changes the bitmap's pixels directly and returns nothing, so the bitmap passed in
	 * must be mutable.
	 */
	public static void blurBitMap(Bitmap bitmap, int radius) {
		NativeImageBlur.blurBitMap(bitmap, radius);
	}

	/**
	 * 根据资源ID获得图片并按给定的半径模糊图片，用采样率DEFAULT_SAMPLE_SIZE进行缩小
	 * @param radius 模糊程度，值越大模糊程度越高
	 * */ 
	public static Bitmap blurResource(Context context, int bitmapRes, int radius) {
		Bitmap outputBitmap = null;
		// A radius below 1 returns null before any decoding happens.
		if (radius < 1) {
			return outputBitmap;
		}
		outputBitmap = BitmapLoader.getInstance().decodeResource(context,bitmapRes, sampleOptions);
		blurBitMap(outputBitmap, radius);
		return outputBitmap;
	}

	/**
	 * 根据给定的半径直接模糊指定的图片
	 * @param radius 模糊程度，值越大模糊程度越高
	 * @return 返回模糊后的原Bitmap，radius小于1时返回null
	 */
	public static Bitmap blurExistingBitmap(Context context, Bitmap src,
			int radius) {
		Bitmap outputBitmap = null;
		if (radius < 1) {
			return outputBitmap;
		}
		// The caller's bitmap is blurred and returned as the same object, so the caller loses the
		// unblurred pixels.
		outputBitmap = src;
		blurBitMap(outputBitmap, radius);
		return outputBitmap;

	}

	/**
	 * 根据文件路径获得图片并按给定的半径模糊图片，用采样率DEFAULT_SAMPLE_SIZE进行缩小，并添加0x33000000的遮罩色
	 * @param radius 模糊程度，值越大模糊程度越高
	 * */ 
	public static Bitmap blurFile(Context context, String path, int radius) {
		Bitmap outputBitmap = null;
		if (radius < 1) {
			return outputBitmap;
		}
		Bitmap srcBitmap = BitmapLoader.getInstance().decodeBitmap(path,
				sampleOptions);
		// The downsampled source is blurred first, then drawn into a new ARGB_8888 bitmap, and a
		// black layer with alpha 0x33 is drawn over it.
		blurBitMap(srcBitmap, radius);

		outputBitmap = Bitmap.createBitmap(srcBitmap.getWidth(),
				srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvasOut = new Canvas(outputBitmap);
		bitmapCanvasOut.drawBitmap(srcBitmap, 0, 0, null);
		bitmapCanvasOut.drawColor(Color.parseColor("#33000000"));
		return outputBitmap;
	}

	/**
	 * 根据给定的半径模糊指定大小的图片,并添加0x44000000的遮罩色
	 * @param scale 指定缩放图片的大小（长宽一样大）
	 * @param radius 模糊程度，值越大模糊程度越高
	 * @return 返回新构造的Bitmap
	 */
	public static Bitmap blurSquareBitmap(Bitmap src, int scale, int radius) {
		return blurScaledBitmapWithShade(src, scale, scale, radius);
	}

	/**
	 * 根据给定的半径模糊指定大小的图片
	 * @param scale 指定缩放图片的大小（长宽一样大）
	 * @param radius 模糊程度，值越大模糊程度越高
	 * @return 返回新构造的Bitmap
	 */
	public static Bitmap blurScaledBitmap(Bitmap src, int scale, int radius) {
		// Scaling with filtering off picks the nearest pixels. The blur that follows smooths out
		// the blockiness.
		Bitmap outputBitmap = Bitmap.createScaledBitmap(src, scale, scale,
				false);
		blurBitMap(outputBitmap, radius);
		return outputBitmap;
	}

	/**
	 * 根据给定的半径模糊指定大小的图片,并添加0x44000000的遮罩色
	 * @param scaleWidth 指定缩放图片的宽度
	 * @param scaleHeight 指定缩放图片的高度
	 * @param radius 模糊程度，值越大模糊程度越高 
	 * @return 返回新构造的Bitmap
	 */
	public static Bitmap blurScaledBitmapWithShade(Bitmap src, int scaleWidth,
			int scaleHeight, int radius) {
		Bitmap scaleBitmap = Bitmap.createScaledBitmap(src, scaleWidth,
				scaleHeight, false);
		Bitmap outputBitmap = Bitmap.createBitmap(scaleBitmap.getWidth(),
				scaleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvasOut = new Canvas(outputBitmap);
		// Filling with black first makes any transparent areas of the source black before the
		// blur.
		bitmapCanvasOut.drawColor(Color.BLACK);
		bitmapCanvasOut.drawBitmap(scaleBitmap, 0, 0, null);
		blurBitMap(outputBitmap, radius);

		// A new canvas over the blurred pixels draws the 0x44 black shade on top of the blur
		// result.
		bitmapCanvasOut = new Canvas(outputBitmap);
		bitmapCanvasOut.drawColor(Color.parseColor("#44000000"));
		return outputBitmap;

	}

	/**
	 * 根据给定的半径模糊指定大小的图片,并添加白色的遮罩色
	 * @param scaleWidth 指定缩放图片的宽度
	 * @param scaleHeight 指定缩放图片的高度
	 * @param radius 模糊程度，值越大模糊程度越高 
	 * @return 返回新构造的Bitmap
	 */
	public static Bitmap blurScaledBitmapWithLightShade(Bitmap src,
			int scaleWidth, int scaleHeight, int radius) {
		Bitmap scaleBitmap = Bitmap.createScaledBitmap(src, scaleWidth,
				scaleHeight, false);
		Bitmap outputBitmap = Bitmap.createBitmap(scaleBitmap.getWidth(),
				scaleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvasOut = new Canvas(outputBitmap);
		bitmapCanvasOut.drawColor(Color.BLACK);
		bitmapCanvasOut.drawBitmap(scaleBitmap, 0, 0, null);
		blurBitMap(outputBitmap, radius);

		bitmapCanvasOut = new Canvas(outputBitmap);
		// The overlay is a white color from Util.getAlphaColor with factor 0.85, which lightens
		// the blurred image.
		bitmapCanvasOut.drawColor(Util.getAlphaColor(0.85f, Color.WHITE));
		return outputBitmap;

	}

}
