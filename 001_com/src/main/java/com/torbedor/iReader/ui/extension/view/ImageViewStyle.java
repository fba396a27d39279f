/*
 * Paints a drawable as an inset circle and adds a coloured ring when the view is marked selected.
 * setDrawable supplies the drawable, which is turned into a bitmap once, wrapped in a BitmapShader
 * and painted as a circle inset by a fixed padding. init must run before drawing, because it
 * creates the paints that draw uses. draw paints the circle first, then lets ImageView draw its
 * own content over it, then the ring. Neither setDrawable nor isSelected redraws the view.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

/**
 * 将图片展示成圆形，并且修改边框颜色
 * 
 */
@VersionCode(510)
public class ImageViewStyle extends ImageView {

	/**
	 * Ring stroke width, computed from the application context when the class loads.
	 */
	private static final int BORDER_WIDTH = Util.dipToPixel(APP.getAppContext(), 2);
	private RectF borderRect = new RectF();
	private RectF circleRect = new RectF();
	private Paint borderPaint;
	private Paint imagePaint;
	private Bitmap bitmap;
	private Drawable drawable;
	private boolean selected;
	private BitmapShader shader;
	private Matrix shaderMatrix = new Matrix();
	private Rect clipBounds = new Rect();
	private Paint textPaint;
	/**
	 * Inset in pixels on every side, 5dp, applied to the clip, the image circle and the ring.
	 */
	private int padding;

	public ImageViewStyle(Context context) {
		super(context);
		padding = Util.dipToPixel(APP.getAppContext(), 5);
	}

	public ImageViewStyle(Context context, AttributeSet attrs) {
		super(context, attrs);
		padding = Util.dipToPixel(APP.getAppContext(), 5);
	}

	public ImageViewStyle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		padding = Util.dipToPixel(APP.getAppContext(), 5);
	}
	
	public void init(int borderColor, String text, int textColor) {
		borderPaint = new Paint();
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(BORDER_WIDTH);
		borderPaint.setTextAlign(Paint.Align.CENTER);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);
		textPaint.setTextSize(Util.inToPixel(APP.getAppContext(), 0.07F));
		textPaint.setTextAlign(Paint.Align.CENTER);

		imagePaint = new Paint();
		imagePaint.setAntiAlias(true);
		imagePaint.setDither(true);

	}

	public void setDrawable(Drawable selector) {
		drawable = selector;
	}
	
	public void isSelected(boolean selected){
		this.selected = selected;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();

		if (drawable != null) {
			clipBounds.set(padding, padding, measuredWidth - padding, measuredHeight - padding);
			canvas.clipRect(clipBounds);
			drawable.setBounds(clipBounds);
			// The bitmap and shader are built on the first draw with a drawable and reused on
			// every later draw.
			if (shader == null) {
				if (bitmap == null) {
					bitmap = drawableToBitmap(drawable, clipBounds.width(), clipBounds.height());
				}
				shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			}
			// Scales the bitmap onto the inset box: a 100x100 view with padding 10 gives an 80x80
			// box, so a 160x160 bitmap is scaled by 0.5 and shifted 10 pixels right and down.
			shaderMatrix.setScale((float) clipBounds.width() / bitmap.getWidth(), (float) clipBounds.height() / bitmap.getHeight());
			shaderMatrix.postTranslate(padding, padding);
			shader.setLocalMatrix(shaderMatrix);
			imagePaint.setShader(shader);
			circleRect.set(padding, padding, measuredWidth - padding, measuredHeight - padding);
			canvas.drawCircle(circleRect.centerX(), circleRect.centerY(), circleRect.width() / 2, imagePaint);
		}

		canvas.restore();
		super.draw(canvas);
		
		if (selected) {
			borderRect.set(padding, padding, measuredWidth - padding, measuredHeight - padding);
			// The radius subtracts the stroke width because a stroke is centred on its path: with
			// an 80px box and a 4px border the radius is 38, so the ring spans 36 to 40 and stays
			// inside the box.
			canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, (borderRect.width() - BORDER_WIDTH) / 2, borderPaint);
		}
	}

	private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// A drawable that is not a BitmapDrawable is rendered into a new bitmap of the inset
			// size.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
		}
		return bitmap;
	}
}
