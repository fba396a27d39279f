/*
 * Turns text into a QR code bitmap. zxing encodes the text into a BitMatrix of the requested size.
 * Each cell is then mapped to the foreground or background colour in an ARGB pixel array, and an
 * optional logo is scaled into the centre. createQrBitmap is the shortcut for a white background,
 * medium error correction and optional saving.
 */
package com.torbedor.iReader.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * QR code pictures (zxing).
 */
public class QrCodeUtil {

	/**
	 * The text as a w x h QR code in the two colours, with a logo (the bitmap, else the picture at
	 * logoPath, else none) in its middle fifth; null when it can't be encoded.
	 */
	public static Bitmap createQrCodeBitmap(String content, int w, int h, int backColor, int foreColor, Bitmap logo,
			String logoPath, ErrorCorrectionLevel level) {
		BitMatrix matrix;
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// Non-ASCII text is encoded as UTF-8 bytes.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, level);
			// A quiet zone of one module around the code, narrower than zxing's default.
			hints.put(EncodeHintType.MARGIN, 1);
			// Encoding throws on empty content or content too long for the level; the caller then
			// gets null.
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
		} catch (Exception e) {
			LOG.e(e);
			return null;
		}
		// Row-major layout: cell (x, y) goes to index y * w + x, matching the stride w passed to
		// setPixels.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? foreColor : backColor;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		if (logo == null && logoPath != null) {
			logo = BitmapUtil.decodeFile(logoPath, null);
		}
		if (!BitmapUtil.isInvalid(logo)) {
			// The logo takes a fifth of each side. For example, a 500x500 code gets a 100x100 logo
			// from (200,200) to (300,300). The cells it hides must be recovered by error
			// correction, which is why the level is a parameter.
			int lw = w / 5;
			int lh = h / 5;
			// A null source rect draws the whole logo, stretched to the target rect.
			new Canvas(bitmap).drawBitmap(logo, null, new Rect((w - lw) / 2, (h - lh) / 2, (w + lw) / 2, (h + lh) / 2), null);
		}
		return bitmap;
	}

	/** A QR code in the colour on white, also saved at savePath when one is given. */
	public static Bitmap createQrBitmap(String content, int w, int h, int color, Bitmap logo, String savePath) {
		Bitmap bitmap = createQrCodeBitmap(content, w, h, Color.WHITE, color, logo, null, ErrorCorrectionLevel.M);
		// A failed save is not reported; the bitmap is returned either way.
		if (bitmap != null && savePath != null) {
			BitmapUtil.saveBitmap(bitmap, savePath);
		}
		return bitmap;
	}
}
