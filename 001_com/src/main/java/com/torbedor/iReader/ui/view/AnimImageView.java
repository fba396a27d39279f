/*
 * Draws a cover image that fades in over a placeholder, inside an optional padded border of four
 * shadow bitmaps. Width comes from the parent and height follows the ratio set by setHWRatio.
 * setImageBitmap stores the bitmap and can start a 300 ms AlphaAnimation. That animation writes
 * animProgress, and onDraw turns animProgress into the mask, placeholder and bitmap alpha. A press
 * overlay and a radial cover shadow are drawn last.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.animation.TimedAnimation;

/**
 * 带动画的ImageView
 * 
 */
public class AnimImageView extends View {
	/**
	 * These dp-to-pixel values are computed once when the class loads, so APP.getAppContext() must
	 * already return a context by then.
	 */
	public static final int SHADOW_PADDING_X = Util.dipToPixelRounded(APP.getAppContext(),4);
	public static final int SHADOW_PADDING_TOP = Util.dipToPixelRounded(APP.getAppContext(),4);
	public static final int SHADOW_PADDING_BOTTOM = Util.dipToPixelRounded(APP.getAppContext(),5);

	/** 当前显示的位图 */
	private Bitmap bitmap;
	/** 默认的位图,等待的时候显示 */
	private Bitmap defaultBitmap;
	/** 位图绘制矩形 */
	private Rect imageRect;
	/**
	 * The placeholder's target rectangle, set in onSizeChanged, which centers the default bitmap
	 * within the content area.
	 */
	private Rect defaultBitmapRect;
	/** 位图画笔 */
	private Paint bitmapPaint;
	/** 动画 */
	private AlphaAnimation animation;
	/** 动画进度 */
	private float animProgress;
	/** 长X宽比 */
	private float hwRatio = 0.5f;
	/** 是否要绘制封面阴影 */
	private boolean drawCoverShadow = false;
	/** 是否要绘制四周阴影 */
	private boolean drawAroundShadow = false;
	/** 遮罩画笔 */
	private Paint maskPaint;
	/**
	 * Semi-transparent black overlay drawn over the content area while the view is clickable and
	 * pressed.
	 */
	private Paint pressPaint;

	// 绘制封面阴影
	private int coverShadowStartColor; // 渐变开始色
	private int coverShadowEndColor; // 渐变结束色
	private float coverShadowCenterX; // X阴影圆心
	private float coverShadowCenterY; // Y阴影圆心
	private float coverShadowRadius; // 阴影半径
	private RadialGradient coverShadowGradient; // 渐变背景
	private Paint coverShadowPaint; // 渐变画笔

	// 绘制阴影
	private Bitmap shaderLeftBitmap;
	private Bitmap shaderRightBitmap;
	private Bitmap shaderTopBitmap;
	private Bitmap shaderBottomBitmap;

	private Rect shaderLeftRect;
	private Rect shaderRightRect;
	private Rect shaderTopRect;
	private Rect shaderBottomRect;

	private boolean pressed = false;

	public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources();
	}

	public AnimImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	public AnimImageView(Context context) {
		super(context);
		initResources();
	}

	/**
	 * 设置长X宽比,默认为0.5f
	 */
	public void setHWRatio(float hwRatio) {
		this.hwRatio = hwRatio;
	}

	/**
	 * 设置是否要绘制封面阴影
	 */
	public void setIsDrawCoverShadow(boolean isDrawCoverShadow) {
		this.drawCoverShadow = isDrawCoverShadow;
	}

	/**
	 * 设置是否绘制四周阴影
	 */
	public void setIsDrawAroundShadow(boolean isDrawAroundShadow) {
		this.drawAroundShadow = isDrawAroundShadow;
		if (isDrawAroundShadow) {
			this.setPadding(SHADOW_PADDING_X, SHADOW_PADDING_TOP,
					SHADOW_PADDING_X, SHADOW_PADDING_BOTTOM);
		} else {
			this.setPadding(0, 0, 0, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 控件固定比例
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Padding is removed before applying the ratio and added back afterwards. With width 300,
		// padding 4/4/4/5 and ratio 0.5: (300-8)*0.5 = 146, plus 9 gives 155.
		int height = (int) ((width - getPaddingLeft() - getPaddingRight()) * hwRatio) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, height);
	}

	private void initResources() {
		imageRect = new Rect();
		defaultBitmapRect = new Rect();

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		bitmapPaint.setStyle(Paint.Style.FILL);

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		maskPaint.setColor(0x19222222);
		maskPaint.setStyle(Paint.Style.FILL);

		pressPaint = new Paint();
		pressPaint.setColor(0x28000000);

		// 设置默认图片
		defaultBitmap = VolleyLoader.getInstance().get(this.getContext(),R.drawable.digest_list_default);

		coverShadowPaint = new Paint();
		// 渐变颜色
		coverShadowStartColor = 0x00000000;
		coverShadowEndColor = 0x1E000000;

		shaderLeftBitmap = VolleyLoader.getInstance().get(getContext(),
				R.drawable.bookshelf_shader_left);
		shaderRightBitmap = VolleyLoader.getInstance().get(getContext(),
				R.drawable.bookshelf_shader_right);
		shaderTopBitmap = VolleyLoader.getInstance().get(getContext(),
				R.drawable.bookshelf_shader_top);
		shaderBottomBitmap = VolleyLoader.getInstance().get(getContext(),
				R.drawable.bookshelf_shader_bottom);
	}

	/**
	 * 设置默认图片
	 */
	public void setDefBitmap(int defBitmap) {
		defaultBitmap = VolleyLoader.getInstance().get(this.getContext(),defBitmap);
	}

	/**
	 * 更新图片
	 */
	public void setImageBitmap(Bitmap bitmap, boolean anim) {
		this.bitmap = bitmap;

		// Any running fade is cancelled and progress returns to 0 first. Without anim, onDraw then
		// sees no animation and jumps straight to progress 1 when the bitmap is usable.
		resetAnimation();
		if (anim) {
			// 播放动画
			animation = new AlphaAnimation();
			animation.setDuration(300); // 300毫秒淡入
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.startOnNextFrame();

		}

		invalidate();
	}

	/**
	 * 重置动画
	 */
	public void resetAnimation() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}
		animProgress = 0.0f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int dw = w - getPaddingLeft() - getPaddingRight();
		int dh = h - getPaddingTop() - getPaddingBottom();
		// Half of the spare room around the placeholder on each axis. If the placeholder is larger
		// than the content area this goes negative and is clamped to 0 below, so the placeholder
		// is scaled to fill the area.
		int halfDW = (dw - defaultBitmap.getWidth()) / 2;
		int halfDH = (dh - defaultBitmap.getHeight()) / 2;
		
		// 默认图片居中显示
		dw = getPaddingLeft() + (halfDW > 0 ? halfDW : 0);
		dh = getPaddingTop() + (halfDH > 0 ? halfDH : 0);
		// Example: content width 200 and a placeholder 80 wide give halfDW 60, so the rect spans
		// padLeft+60 to width-(padRight+60), exactly 80 wide and not scaled.
		defaultBitmapRect.set(dw, dh, getWidth() - (getPaddingRight() + (halfDW > 0 ? halfDW : 0)), getHeight() - (getPaddingBottom() + (halfDH > 0 ? halfDH : 0))); 
		imageRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 计算动画进度
		if (animation != null) {
			animation.invalidateView(this);
		}
		// A usable bitmap with no fade running, or a finished fade, is shown fully opaque. With a
		// null or recycled bitmap, progress stays where it was and the placeholder keeps showing.
		if (!isBitmapEmpty() && (animation == null || animation.hasEnded())) {
			animProgress = 1.0f;
		}
		
		// The four shadow rectangles are created only on the first draw, from the size and padding
		// at that moment, and then reused on every later draw.
		if(shaderLeftRect == null) {
			shaderLeftRect = new Rect(0, getPaddingTop(), getPaddingLeft(), getHeight() - getPaddingBottom());
		}
		if(shaderRightRect == null) {
			// This rect spans the right padding band, from getWidth() - getPaddingRight() to getWidth().
			shaderRightRect = new Rect(getWidth() - getPaddingRight(), getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
		}
		if(shaderTopRect == null) {
			shaderTopRect = new Rect(0, 0, getWidth(), getPaddingTop());
		}
		if(shaderBottomRect == null) {
			shaderBottomRect = new Rect(0, getHeight()-getPaddingBottom(), getWidth(), getHeight());
		}
		// 四周阴影
		canvas.drawBitmap(shaderLeftBitmap, null, shaderLeftRect, null);
		canvas.drawBitmap(shaderRightBitmap, null, shaderRightRect, null);
		canvas.drawBitmap(shaderTopBitmap, null, shaderTopRect, null);
		canvas.drawBitmap(shaderBottomBitmap, null, shaderBottomRect, null);

		// 遮罩
		if (animProgress < 1.0f) {
			// The mask fades out as the image fades in: alpha 25 at progress 0, about 12 at
			// progress 0.5, and none at 1.
			maskPaint.setAlpha((int) ((1 - animProgress) * 25.5f));
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), maskPaint);

			// 默认图片
			canvas.drawBitmap(defaultBitmap, null, defaultBitmapRect, null);
		}

		// 真实内容
		if (animProgress > 0.0f && !isBitmapEmpty()) {
			// The bitmap's alpha rises from 0 to 255 with progress. During the fade the
			// placeholder is still drawn underneath, so the two cross-fade.
			bitmapPaint.setAlpha((int) (animProgress * 0xff));
			canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
		}

		if(this.isClickable() && pressed) { 
			// 按下状态遮罩
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), pressPaint);
		}
		
		if (drawCoverShadow) {
			drawCoverShadow(canvas);
		}
	}

	/**
	 * 位图是否为空
	 */
	public boolean isBitmapEmpty() {
		return bitmap == null || bitmap.isRecycled();
	}

	/**
	 * 动画类 每次调用设置进度值
	 */
	private class AlphaAnimation extends TimedAnimation {
		@Override
		public void begin() {
			super.begin();
		}

		@Override
		protected void applyTransformation(float interpolatedTime) {
			super.applyTransformation(interpolatedTime);
			animProgress = interpolatedTime;
			// postInvalidate is used instead of invalidate, so this call also works if the
			// animation callback runs off the UI thread.
			postInvalidate();
		}

		@Override
		public void cancel() {
			super.cancel();
			// Cancelling drops progress to 0, so the next draw shows the mask and placeholder
			// again until something else sets progress.
			animProgress = 0.0f;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		int action = me.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: // 1st finger down
			setPressed(true);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		}
		// The pressed flag is set here before the base class handles the event, so the overlay
		// responds even to views that handle clicks through the superclass.
		return super.onTouchEvent(me);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		// The view keeps its own copy of the pressed state, which onDraw reads alongside
		// isClickable().
		this.pressed = pressed;
		invalidate();
	}
	
	/**封面阴影**/
	private void drawCoverShadow(Canvas canvas) {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		coverShadowCenterX = viewWidth * 0.3f; // 渐变的起始X点
		// Both center coordinates scale with width, so the highlight sits near the upper left. The
		// radius reaches to the bottom-right corner: width 100 and height 150 give center (30,
		// 27.5) and radius sqrt(70²+122.5²) ≈ 141.
		coverShadowCenterY = viewWidth * 0.275f; // 渐变的起始Y点
		coverShadowRadius = (float) Math.sqrt((viewWidth - coverShadowCenterX) * (viewWidth - coverShadowCenterX) + (viewHeight - coverShadowCenterY)
				* (viewHeight - coverShadowCenterY)); // 渐变半径
		if (coverShadowRadius > 0) {
			// The gradient is built only once, so later draws reuse the center and radius from the
			// first call even if the size has changed. It runs from transparent at the center to a
			// faint black at the edge.
			if (coverShadowGradient == null) {
				coverShadowGradient = new RadialGradient(coverShadowCenterX, coverShadowCenterY, coverShadowRadius, coverShadowStartColor,
						coverShadowEndColor, Shader.TileMode.CLAMP); // 参数（开始的X、开始的Y、半径、渐变颜色、结束颜色、颜色的平铺方式）
				coverShadowPaint.setShader(coverShadowGradient); // 把渐变背景赋给画笔
			}
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), coverShadowPaint);
		}
	}
}
