/*
 * Draws a dark see-through mask over the whole view with a square hole, then grey L-shaped marks
 * at the hole's four corners. The square is worked out from the default display size the first
 * time it is needed and cached in screenRect. After that, computeCropRect returns that same Rect
 * and onDraw keeps it in cropRect. getCropRect lets callers read the square before or after the
 * first draw, and dipToPx gives the 52 dp upward shift.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

/**
 * 绘制选择图片界面的框体的类
 */
public final class AlbumBorderView extends View {

	/**
	 * 拍照和相册裁剪框框体的线条宽度
	 */
	private static final float strokeWidth = 8.0F;
	/**
	 * Static, so every instance shares it and each constructor overwrites it; it is only used to
	 * scale cornerLength.
	 */
	private static float density;
	/**
	 * Pushes each vertical corner stroke 3 px past the top or bottom edge, so it overlaps the end
	 * of the horizontal stroke at that corner.
	 */
	private static final float minLineOffset = 3.0F;

	private final int maskColor;
	private final int borderColor;
	private Context context;
	private Paint paint;
	private boolean drawEnabled = true;

	/**
	 * 相片框距离四个边缘距离
	 */
	private Rect cropRect, screenRect;
	/**
	 * Length in pixels of each arm of an L mark: 30 dp, so 60 px at density 2.
	 */
	private int cornerLength;

	public AlbumBorderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		Resources resources = getResources();

		paint = new Paint();
		density = resources.getDisplayMetrics().density;
		cornerLength = (int) (30.0F * density);
		// An alpha of 200 out of 255 makes the mask about 78% opaque black.
		maskColor = Color.argb(200, 0, 0, 0);
		borderColor = Color.rgb(193, 193, 193);
	}

	/**
	 * Returns an empty Rect with no display; otherwise a square 86% of display width wide, centred
	 * and raised 52 dp. For example, 1080x1920 at density 3 gives a side of 928, left 76 and top
	 * 496 - 157 = 339.
	 */
	public Rect computeCropRect() {
		WindowManager windowManager = (WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display == null) {
			return new Rect();
		} else {
			Point point = new Point(display.getWidth(), display.getHeight());
			if (screenRect != null) {
				return screenRect;
			}

			float screenSize = (int) ((double) point.x * 0.86D);
			float cropLeft = (point.x - screenSize) / 2.0F;
			float cropTop = (point.y - screenSize) / 2.0F - dipToPx(context, 52);
			return screenRect = new Rect((int) cropLeft, (int) cropTop, (int) (cropLeft
					+ screenSize), (int) (cropTop + screenSize));
		}

	}

	/**
	 * Adds 1 before truncating, so 52 dp at density 1.5 becomes 78 + 1 = 79 px.
	 */
	public static final int dipToPx(Context context, int dip) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, displayMetrics) + 1);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (true == this.drawEnabled) {
			// Computed once on the first draw and reused by every later draw.
			if (cropRect == null) {
				cropRect = computeCropRect();
			}

			if (cropRect != null) {
				int width = canvas.getWidth();
				int height = canvas.getHeight();

				// 切图框外的阴影部分，由四个矩形拼成中间镂空的遮罩
				paint.setColor(maskColor);

				// The strips for top, left, right and bottom tile everything outside the square
				// without overlapping, so the mask alpha stays even.
				canvas.drawRect(0.0F, 0.0F, width, this.cropRect.top, this.paint);
				canvas.drawRect(0.0F, this.cropRect.top, this.cropRect.left,
						this.cropRect.bottom, this.paint);
				canvas.drawRect(this.cropRect.right, this.cropRect.top,
						width, this.cropRect.bottom, this.paint);
				canvas.drawRect(0.0F, this.cropRect.bottom, width, height,
						this.paint);

				// 切图框的灰色框线
				paint.setColor(borderColor);
				// The stroke is centred on each line, so the marks reach 4 px into the square and
				// 4 px outside it.
				paint.setStrokeWidth(strokeWidth);

				//画L型的头像框框线
				canvas.drawLine(cropRect.left, cropRect.top, cropRect.left + cornerLength,
						cropRect.top, this.paint);
				canvas.drawLine(cropRect.left, cropRect.top - minLineOffset, cropRect.left,
						cropRect.top + cornerLength, this.paint);
				canvas.drawLine(cropRect.right - cornerLength, cropRect.top, cropRect.right,
						cropRect.top, this.paint);
				canvas.drawLine(cropRect.right, cropRect.top - minLineOffset, cropRect.right,
						cropRect.top + cornerLength, this.paint);
				canvas.drawLine(cropRect.left, cropRect.bottom - cornerLength, cropRect.left,
						cropRect.bottom + minLineOffset, this.paint);
				canvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left + cornerLength,
						cropRect.bottom, this.paint);
				canvas.drawLine(cropRect.right - cornerLength, cropRect.bottom, cropRect.right,
						cropRect.bottom, this.paint);
				canvas.drawLine(cropRect.right, cropRect.bottom - cornerLength, cropRect.right,
						cropRect.bottom + minLineOffset, this.paint);
			}
		}
	}

	/**
	 * 返回切图框的大小
	 */
	public Rect getCropRect() {
		// Before the first draw this falls back to computeCropRect, whose cache makes it return
		// the same instance onDraw later uses.
		return cropRect != null ? cropRect : computeCropRect();
	}

}
