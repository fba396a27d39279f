/*
 * Collects helpers that read, draw and write Android bitmaps; most return null, false or ""
 * instead of throwing when input is missing or memory runs out. Decoding goes through decodeFile
 * or decodeStream, which catch OutOfMemoryError. Writing goes through saveBitmap, which picks PNG
 * or JPEG by the path's ending. saveCover and saveScaledBitmap chain these: they decode a smaller
 * or cropped copy, save it, then recycle the bitmaps they made. Resource pictures, such as the
 * default cover and the type icons, come through VolleyLoader.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.vellelor.xincao.kuaidiankanshu.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers: checks, decoding, drawing views and text, saving, and the app's default covers
 * and book-type icons.
 */
public class BitmapUtil {

	/** Longest side of a saved cover. */
	private static final int COVER_MAX_SIZE = 600;

	/** True for null or recycled. */
	public static boolean isInvalid(Bitmap bitmap) {
		return bitmap == null || bitmap.isRecycled();
	}

	public static void recycle(Bitmap bitmap) {
		// Null and already recycled bitmaps are skipped, so a second call is harmless.
		if (!isInvalid(bitmap)) {
			bitmap.recycle();
		}
	}

	public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap decodeStream(InputStream in, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap drawableToBitmap(Drawable d) {
		if (d == null) {
			return null;
		}
		if (d instanceof BitmapDrawable) {
			// A BitmapDrawable hands back its own bitmap, not a copy, so recycling the result
			// affects the drawable.
			return ((BitmapDrawable) d).getBitmap();
		}
		// Drawables without an intrinsic size report -1. The minimum of 1 keeps createBitmap from
		// throwing, giving a 1x1 bitmap.
		int w = Math.max(1, d.getIntrinsicWidth());
		int h = Math.max(1, d.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return bitmap;
	}

	/** The view drawn into a bitmap of its size; null when it has no size yet. */
	public static Bitmap getViewBitmap(View view) {
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the view as it stands, without a new layout pass.
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Saves the bitmap, as PNG when the path ends with .png, else as JPEG. */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		if (isInvalid(bitmap) || path == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(FILE.createDirWithFile(path));
			// Case doesn't matter, so "a.PNG" is saved as PNG. Every other ending is saved as JPEG
			// at quality 90.
			Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
					? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			// compress returns false when encoding fails, and the stream is closed in finally
			// either way.
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			return false;
		} finally {
			FILE.close(out);
		}
	}

	/** The bitmap as JPEG bytes, recycling it afterwards when asked. */
	public static byte[] toByteArray(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Needs a live bitmap; unlike saveBitmap, this method has no null or recycled check.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		if (recycle) {
			// Recycling comes after compress, since compress reads the pixels.
			recycle(bitmap);
		}
		return bos.toByteArray();
	}

	/** Writes the picture at srcPath as the cover at coverPath, at most COVER_MAX_SIZE a side. */
	public static boolean saveCover(String srcPath, String coverPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass only sets outWidth and outHeight and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		opts.inSampleSize = 1;
		// The sample size doubles while halving once more would still leave the longest side at
		// 600 or more. For 3000x2000: 3000/2=1500 gives 2, 3000/4=750 gives 4, then 3000/8=375
		// stops, so the decode uses 4, about 750x500. An unreadable file reports sizes of -1, the
		// loop stays at 1, and saveBitmap returns false for the null bitmap.
		while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= COVER_MAX_SIZE) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = decodeFile(srcPath, opts);
		boolean saved = saveBitmap(bitmap, coverPath);
		// recycle skips a null bitmap, so a failed decode needs no special case.
		recycle(bitmap);
		return saved;
	}

	/**
	 * Scales the picture at srcPath to fill height x width (cropping the overflow in the middle)
	 * and saves it at dstPath; returns dstPath, or "" when the picture can't be read.
	 */
	public static String saveScaledBitmap(Context context, String srcPath, String dstPath, int height, int width)
			throws IOException {
		Bitmap src = decodeFile(srcPath, null);
		if (isInvalid(src) || width <= 0 || height <= 0) {
			return "";
		}
		// Taking the larger ratio makes the picture cover the target in both directions, and the
		// overflow is cut evenly from both sides. Example: a 1000x500 source into 300x300 gives
		// scale 0.6, a 500x500 crop, left 250 and top 0.
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		int cropW = Math.round(width / scale);
		int cropH = Math.round(height / scale);
		int left = (src.getWidth() - cropW) / 2;
		int top = (src.getHeight() - cropH) / 2;
		Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, new Rect(left, top, left + cropW, top + cropH), new Rect(0, 0, width, height), null);
		// The source is recycled as soon as it is drawn; only the output is kept until it is
		// saved.
		src.recycle();
		boolean saved = saveBitmap(dst, dstPath);
		dst.recycle();
		if (!saved) {
			// A picture that decoded but couldn't be written throws. Its bitmaps are already
			// recycled by then.
			throw new IOException("can't write " + dstPath);
		}
		return dstPath;
	}

	/**
	 * The text laid out in lines of the given width on the background colour; height -1 fits the
	 * text.
	 */
	public static Bitmap createTextBitmap(String text, int bgColor, int textColor, int textSize, int height, int width) {
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(textColor);
		paint.setTextSize(textSize);
		int padding = textSize;
		StaticLayout layout = new StaticLayout(text, paint, Math.max(1, width - 2 * padding),
				Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
		// Any height of 0 or less fits the text. With size 20 that is the layout height plus 40.
		int h = height > 0 ? height : layout.getHeight() + 2 * padding;
		// Sizes are kept at least 1 because createBitmap throws on 0.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, h), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(bgColor);
		canvas.translate(padding, padding);
		layout.draw(canvas);
		return bitmap;
	}

	/**
	 * A w x h page background for the layout engine: the picture (a resource id, or a file path
	 * as text) stretched over bound, or over the whole page when bound is null.
	 */
	public static Bitmap createBookSideBitmap(int w, int h, Object id, int temp, RectF bound, RectF back, RectF border) {
		Bitmap src;
		// An Integer is loaded as a resource through VolleyLoader. Anything else is turned into
		// text and decoded as a file path.
		if (id instanceof Integer) {
			src = VolleyLoader.getInstance().get(APP.getAppContext(), (Integer) id);
		} else {
			src = decodeFile(String.valueOf(id), null);
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		// When the picture can't be loaded, the page comes back blank and transparent, not null.
		if (!isInvalid(src)) {
			RectF dst = bound != null ? bound : new RectF(0, 0, w, h);
			// A null source rectangle stretches the whole picture into dst, ignoring its aspect
			// ratio.
			new Canvas(bitmap).drawBitmap(src, null, dst, null);
		}
		return bitmap;
	}

	/** The default cover of a book without its own picture. */
	public static Bitmap getDefaultCover(int bookType) {
		// bookType doesn't change the result; every type gets the same drawable.
		return VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.cover_default_new);
	}

	/** The file-type icon of the book type (FileItem's type numbers), null for types without one. */
	public static Bitmap getBookTypeIcon(int bookType) {
		int res;
		// Types 8 and 9 share one icon. Types not listed, such as 4, get null.
		switch (bookType) {
			case 1:
				res = R.drawable.file_type_txt;
				break;
			case 2:
				res = R.drawable.file_type_umd;
				break;
			case 3:
				res = R.drawable.file_type_chm;
				break;
			case 5:
				res = R.drawable.file_type_epub;
				break;
			case 8:
			case 9:
				res = R.drawable.file_type_ebk;
				break;
			case 12:
				res = R.drawable.file_type_pdf;
				break;
			default:
				return null;
		}
		return VolleyLoader.getInstance().get(APP.getAppContext(), res);
	}
}
