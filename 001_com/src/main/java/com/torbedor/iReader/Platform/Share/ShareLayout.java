/*
 * Linear layout that paints its own background: tiled border images along all four edges, an
 * optional blurred image, and an optional flower image in the top-right corner. The bitmaps are
 * loaded and tiled once at construction. onLayout computes every bound and offset that drawBorders
 * relies on, so drawing is correct only after a layout pass. The blur ImageView is never added as
 * a child; it is laid out and drawn by hand. A listener can receive the height after each layout.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

/**
 * Just used by Share Layout background Use {@link #drawBorders(Canvas)} to support border image
 * support blur image {@link #setBlurBitmap(Bitmap)}
 */
public class ShareLayout extends NightShadowLinearLayout {
	/**
	 * leftRect covers the left border column, and topRect the top strip between the two columns;
	 * the right and bottom edges are drawn by moving these same bounds.
	 */
	private Rect leftRect, topRect;
	/**
	 * Offsets used to move the left and top drawables to the right and bottom edges.
	 */
	private int rightX, bottomY;
	private BitmapDrawable leftBorder, topBorder, rightBorder, bottomBorder;
	private int vertBorderWidth, horizBorderHeight;
	private ImageView blurView;
	/**
	 * Borders are on by default; blur and flower are off until their setters are called.
	 */
	private boolean canDrawBorder = true, showBlur = false, showFlower = false;

	private MeasureListener measureListener;

	private BitmapDrawable flowerDrawable;
	/**
	 * Roughly one third of the screen width minus a 30 dip margin, used to size the flower.
	 */
	private int itemWidth;

	public ShareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initDrawables();
	}

	public ShareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawables();
	}

	public ShareLayout(Context context) {
		super(context);
		initDrawables();
	}

	private void initDrawables() {
		// If dipToPixel(30) returns 90 on a 1080-pixel screen, this gives (1080 - 90) * 0.33 =
		// 326.7, truncated to 326.
		itemWidth = (int) ((DeviceInfor.DisplayWidth() - Util.dipToPixel(this.getContext(), 30)) * 0.33f);
		Bitmap b1 = BitmapFactory.decodeResource(this.getResources(), R.drawable.share_style0_border_icon);
		Bitmap b2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.share_style0_border_icon_horiz);
		// The vertical bitmap's width sets the column width, and the horizontal bitmap's height
		// sets the strip height.
		vertBorderWidth = b1.getWidth();
		horizBorderHeight = b2.getHeight();
		leftRect = new Rect();
		topRect = new Rect();
		leftBorder = new BitmapDrawable(getResources(), b1);
		topBorder = new BitmapDrawable(getResources(), b2);
		rightBorder = new BitmapDrawable(getResources(), b1);
		bottomBorder = new BitmapDrawable(getResources(), b2);
		// The vertical border tiles down the Y axis and the horizontal border tiles across the X
		// axis, so one small bitmap spans any size.
		leftBorder.setTileModeY(Shader.TileMode.REPEAT);
		rightBorder.setTileModeY(Shader.TileMode.REPEAT);
		topBorder.setTileModeX(Shader.TileMode.REPEAT);
		bottomBorder.setTileModeX(Shader.TileMode.REPEAT);
		flowerDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.share_icon_bg_flower));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (blurView != null) {
			// blurView is not a child, so it gets its bounds here so that drawBorders can paint
			// it.
			blurView.layout(l, t, r, b);
		}
		// Up to 1080 pixels wide, the flower is itemWidth plus half the margin wide and itemWidth
		// / 1.98 tall, for example 164 pixels tall for 326. Wider screens use a fixed 53 dip
		// height with a width 1.98 times that.
		if(DeviceInfor.DisplayWidth() <= 1080){
			flowerDrawable.setBounds(r - itemWidth - Util.dipToPixel(this.getContext(), 30)/2, t, r, (int) (itemWidth/1.98f) + t);
		}else{
			flowerDrawable.setBounds((int) (r - Util.dipToPixel(this.getContext(), 53) * 1.98f), t, r, t + Util.dipToPixel(this.getContext(), 53));
		}
		leftRect.set(0, 0, vertBorderWidth, getMeasuredHeight());
		topRect.set(vertBorderWidth, 0, getMeasuredWidth() - vertBorderWidth, horizBorderHeight);
		leftBorder.setBounds(leftRect);
		rightBorder.setBounds(leftRect);
		topBorder.setBounds(topRect);
		bottomBorder.setBounds(topRect);
		rightX = (r - l) - vertBorderWidth;
		bottomY = (b - t) - vertBorderWidth;
		if (measureListener != null) {
			// Reports the laid-out height, b - t, after every layout.
			measureListener.onHeightChanged(b - t);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		drawBorders(canvas);
	}

	public void drawBorders(Canvas canvas) {
		// The blur is painted only when both showBlur is set and the view exists.
		if (showBlur && blurView != null) {
			blurView.draw(canvas);
		}
		if (canDrawBorder) {
			canvas.save();
			// Moves the whole border in by one pixel.
			canvas.translate(1, 1);
			canvas.save();
			canvas.clipRect(leftRect);
			leftBorder.draw(canvas);
			canvas.restore();
			canvas.save();
			// Moves the left drawable to x = rightX, allowing for the one-pixel shift above, so it
			// draws the right edge.
			canvas.translate(rightX - 1, 1);
			leftBorder.draw(canvas);
			canvas.restore();
			canvas.save();
			// The clip keeps the top strip between the side columns.
			canvas.clipRect(topRect);
			topBorder.draw(canvas);
			canvas.restore();
			canvas.save();
			// Moves the top drawable down by bottomY to draw the bottom edge.
			canvas.translate(1, bottomY);
			topBorder.draw(canvas);
			canvas.restore();
			canvas.restore();
		}
		
		// Drawn last, so the flower sits over the borders.
		if(showFlower){
			flowerDrawable.draw(canvas);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}

	private Bitmap rotateBitmap(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		int orginWidth = bitmap.getWidth();
		int orginHeight = bitmap.getHeight();
		return Bitmap.createBitmap(bitmap, 0, 0, orginWidth, orginHeight, matrix, true);
	}

	public void setCanDrawBorder(boolean canDrawBorder) {
		this.canDrawBorder = canDrawBorder;
		invalidate();
	}

	public void setShowBlur(boolean showBlur) {
		this.showBlur = showBlur;
		if (this.showBlur) {
			ensureBlurView();
		}
	}

	/**
	 * Posted to the UI thread, so it can be called from any thread. It does not set showBlur, so
	 * nothing shows until setShowBlur(true).
	 */
	public void setBlurBitmap(final Bitmap bitmap) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ensureBlurView();
				if (bitmap != null) {
					Drawable shareDrawable = new BitmapDrawable(bitmap);
					// Alpha 77 out of 255, so the image is drawn mostly transparent.
					shareDrawable.setAlpha(77);
					blurView.setImageDrawable(shareDrawable);
				}
				// Runs even when bitmap is null, so a repaint happens either way.
				invalidate();
			}
		});
	}

	private void ensureBlurView() {
		if (blurView == null) {
			blurView = new ImageView(getContext());
			blurView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	public void setSupportFlower(boolean isSupport) {
		this.showFlower = isSupport;
		invalidate();
	}

	public void setMeasureListener(MeasureListener listenr) {
		this.measureListener = listenr;
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Also accepts the blur view's drawable and this layout's own border and flower drawables,
		// so their invalidations reach this view.
		boolean result = true;
		if (blurView != null) {
			Drawable d = blurView.getDrawable();
			if (d != null && who == d) {
				return true;
			}
		}
		if (!(super.verifyDrawable(who) || leftBorder == who || topBorder == who || rightBorder == who || bottomBorder == who||flowerDrawable == who)) {
			result = false;
		}
		return result;
	}

	public interface MeasureListener {
		void onHeightChanged(int height);
	}

}
