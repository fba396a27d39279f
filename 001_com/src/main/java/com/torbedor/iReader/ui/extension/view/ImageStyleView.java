/*
 * Draws a colour or image swatch as a circle, rounded rectangle or pill, and paints a selection
 * drawable over it when selected. setType picks the shape, its corner radius and the matching
 * selector drawable. onLayout sizes the content rectangle, the drawable bounds and the radii.
 * onDraw fills the shape with the fill colour or with a bitmap masked to it. setBitmap and
 * setColor do not redraw, so their change shows on the next draw.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class ImageStyleView extends View {
	public static final int TYPE_CIRCLE = 1;
	public static final int TYPE_RENTANGE = 2;
	public static final int TYPE_OVAL = 3;
	private Paint fillPaint;
	private Paint strokePaint;
	private int strokeWidth;

	private boolean selected = false;
	/** 是否使用图片 */
	private boolean useImage = false;
	/** 填充的图片 */
	private Bitmap bitmap;

	/**
	 * Full view bounds, set in onLayout; used as the shape area and the bitmap destination.
	 */
	private RectF contentRect;

	private int circleRadius;
	private int cornerRadius;
	private Drawable drawable;
	private int type = TYPE_CIRCLE;
	private PorterDuffXfermode xfermode;

	public ImageStyleView(Context context) {
		super(context);
		initPaints();
	}

	public ImageStyleView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public ImageStyleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	private void initPaints() {
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		cornerRadius = Util.dipToPixel(getContext(), 5);

		contentRect = new RectF();
		xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(getResources().getColor(R.color.color_common_text_accent));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokeWidth = (int) getResources().getDimension(R.dimen.shape_selected_stroke_width);
		strokePaint.setStrokeWidth(strokeWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		contentRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

		if (drawable != null) {
			drawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}

		// Radius is half the width and the centre is the view's centre, so a view shorter than it
		// is wide clips the circle top and bottom.
		circleRadius = getMeasuredWidth() / 2;

		if (type == TYPE_OVAL) {
			// Keeps the oval a pill: a 33px radius in a 40px-tall view becomes min(20, 33) = 20,
			// fully rounding the short ends. The clamp only runs on layout, so a type change after
			// layout waits for the next one.
			cornerRadius = Math.min(getMeasuredHeight() / 2, cornerRadius);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (useImage && bitmap != null) {
			drawBitmap(canvas, bitmap, fillPaint);
		} else {
			drawShape(canvas);
		}
		// The selection drawable is drawn last so it sits on top of the fill.
		if (selected) {
			drawDrawable(canvas);
		}
	}

	public void setIsSelect(boolean isSelect) {
		this.selected = isSelect;
		this.invalidate();

		setSelected(isSelect);
		if (drawable != null) {
			// Pushes the new state to the selector drawable so it shows its selected-state item.
			drawable.setState(getDrawableState());
		}
	}

	/**
	 * @param useImage 是否使用图片做背景
	 */
	public void setBitmap(Bitmap bitmap, boolean useImage) {
		this.useImage = useImage;
		this.bitmap = bitmap;
	}

	public void setColor(int color) {
		fillPaint.setColor(color);
	}

	private void drawDrawable(Canvas canvas) {
		if (drawable != null) {
			drawable.draw(canvas);
		}
	}

	private void drawShape(Canvas canvas) {
		switch (type) {
			case TYPE_CIRCLE:
				canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, fillPaint);
				break;
			case TYPE_RENTANGE:
				canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, fillPaint);
				break;
			case TYPE_OVAL:
				canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, fillPaint);
				break;
		}
	}

	public void drawBitmap(Canvas canvas, Bitmap bitmap, Paint paint) {
		// Draws into an offscreen layer so that SRC_IN below composites only against the shape
		// drawn here, not against what the view already drew.
		int saveCount = canvas.saveLayer(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom, null, Canvas.ALL_SAVE_FLAG);
		paint.setStyle(Paint.Style.FILL);

		switch (type) {
			case TYPE_CIRCLE:
				canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, fillPaint);
				break;
			case TYPE_RENTANGE:
				canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, paint);
				break;
			case TYPE_OVAL:
				canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, paint);
				break;
		}

		// SRC_IN keeps bitmap pixels only where the shape was painted, cropping the image to the
		// shape; the mode is cleared afterwards because the same paint draws plain fills.
		paint.setXfermode(xfermode);
		canvas.drawBitmap(bitmap, null, contentRect, paint);
		paint.setXfermode(null);
		canvas.restoreToCount(saveCount);
	}

	public void setType(int type) {
		this.type = type;
		switch (this.type) {
			case TYPE_CIRCLE:
				drawable = getResources().getDrawable(R.drawable.shape_read_bg_item_circle);
				break;
			case TYPE_RENTANGE:
				cornerRadius = Util.dipToPixel(getContext(), 4);
				drawable = getResources().getDrawable(R.drawable.shape_read_bg_item_rectangle);
				break;
			case TYPE_OVAL:
				cornerRadius = Util.dipToPixel(getContext(), 33);
				drawable = getResources().getDrawable(R.drawable.shape_read_bg_item_oval);
				break;
		}
		// Re-applies the current selected state to the newly loaded drawable; its bounds are only
		// set on the next onLayout.
		setSelected(selected);
		drawable.setState(getDrawableState());
	}
}
