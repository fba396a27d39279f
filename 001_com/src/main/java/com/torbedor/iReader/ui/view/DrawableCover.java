/*
 * Draws a book cover as a drawable: a default background bitmap with the title wrapped in centered
 * lines and a book-type icon over it, until a real cover bitmap is supplied and drawn on top.
 * setCoverAnim fades the cover in by starting a 500 ms Animation on a host View. Its
 * applyTransformation writes the progress into animProgress and invalidates, and draw uses that
 * value to pick layers and the cover's alpha. Every constructor ends in setupLayout, which fixes
 * the content rectangle, icon position and text paint from the default bitmap's size or the given
 * width and height.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

/**
 * 封面展示Drawable
 * 
 */
public class DrawableCover extends BitmapDrawable {

	/**
	 * Non-null only for a valid cover; draw treats null as no cover yet.
	 */
	private BitmapDrawable coverDrawable; // 封面图
	/**
	 * Set only by setCoverAnim, so getCoverBitmap returns null for covers given through a
	 * constructor or setCover.
	 */
	private Bitmap coverBitmap;

	private TextPaint textPaint;
	private Rect contentRect; // 内容显示区域
	private int centerX;
	private int titleSize;
	private int padding;
	private int topMargin;
	private int maxTextWidth;

	public int mBookType;
	private Bitmap bookTypeIcon;
	private Rect iconSrcRect;
	private Rect iconDstRect;

	private CoverAnimation animation;
	private boolean animating = false;
	/**
	 * Runs from 0 to 1; below 1 the default image, title and icon stay drawn under the fading
	 * cover. It starts at 0 unless a constructor received a cover.
	 */
	private float animProgress; // 动画进度

	private Paint paint;
	private ColorFilter colorFilter;

	private Context context;
	private Bitmap defaultBitmap; // 默认封面
	public String mName; // 书名
	public String mCoverPath; // 正在加载的封面路径
	private int width;
	private int height;
	/**
	 * Set only by the constructor that takes fontColor; the title is then drawn over the cover on
	 * every frame instead of only before it appears.
	 */
	private boolean hasFontColor;

	public DrawableCover(Context context, String bookName,
			Bitmap defaultCoverBitmap, Bitmap coverBitmap) {
		this.context = context;
		this.defaultBitmap = defaultCoverBitmap;
		this.mName = bookName;
		if (coverBitmap != null && !coverBitmap.isRecycled())
			coverDrawable = new BitmapDrawable(coverBitmap);
		setupLayout(-1);
	}

	public DrawableCover(Context context, String name,
			Bitmap defaultCoverBitmap, Bitmap coverBitmap, int itemType) {
		this.defaultBitmap = defaultCoverBitmap;
		this.context = context;
		this.mBookType = itemType;
		this.mName = name;
		if (coverBitmap != null && !coverBitmap.isRecycled())
			coverDrawable = new BitmapDrawable(coverBitmap);
		setupLayout(-1);
	}

	public DrawableCover(Context context, String bookName,
			Bitmap defaultCoverBitmap, Bitmap coverBitmap, int itemType,
			int fontColor) {
		this.defaultBitmap = defaultCoverBitmap;
		this.context = context;
		this.mBookType = itemType;
		this.mName = bookName;
		if (coverBitmap != null && !coverBitmap.isRecycled())
			coverDrawable = new BitmapDrawable(coverBitmap);
		hasFontColor = true;
		setupLayout(fontColor);
	}

	/*
	 * 给定封面图尺寸
	 */
	public DrawableCover(Context context, String bookName,
			Bitmap defaultCoverBitmap, Bitmap coverBitmap, int itemType,
			int width, int height) {
		this.defaultBitmap = defaultCoverBitmap;
		this.context = context;
		this.mBookType = itemType;
		this.width = width;
		this.height = height;
		this.mName = bookName;
		if (coverBitmap != null && !coverBitmap.isRecycled())
			coverDrawable = new BitmapDrawable(coverBitmap);
		setupLayout(-1);
	}

	// 重置默认图，不改变封面
	public void resetDefaultBitmap(Bitmap defaultBitmap) {
		this.defaultBitmap = defaultBitmap;
	}

	private void setupLayout(int fontColor) {
		paint = new Paint(Paint.FILTER_BITMAP_FLAG
				| Paint.DITHER_FLAG);

		// A zero width or height falls back to the default bitmap's size, so the default bitmap
		// must be non-null unless both are given.
		final int w = (width == 0 ? defaultBitmap.getWidth() : width);
		final int h = (height == 0 ? defaultBitmap.getHeight() : height);
		contentRect = new Rect(0, 0, w, h);

		// Half the content width: the x of every centered title line and of the icon's center.
		centerX = contentRect.right >> 1;

		bookTypeIcon = BitmapUtil.getBookTypeIcon(mBookType);
		if (!BitmapUtil.isInvalid(bookTypeIcon)) {
			iconSrcRect = new Rect(0, 0, bookTypeIcon.getWidth(),
					bookTypeIcon.getHeight());
			// Example: content 300 wide and a 40 by 20 icon give left 130, with the icon's bottom
			// 10dp above the content bottom.
			int left = centerX - (iconSrcRect.right >> 1);
			int top = contentRect.bottom - iconSrcRect.bottom
					- Util.dipToPixel(context, 10);
			iconDstRect = new Rect(left, top, left + iconSrcRect.right, top
					+ iconSrcRect.bottom);
		}

		initTextPaint(fontColor);

		animation = new CoverAnimation();

		// 如果构造函数时就带封面图，那么动画结束
		if (coverDrawable != null) {
			animProgress = 1;
		}
	}

	private void initTextPaint(int fontColor) {
		titleSize = Util.dipToPixelRounded(IreaderApplication.getInstance(), 18);
		padding = Util.dipToPixelRounded(context, 10);
		// 增加顶部间距
		topMargin = Util.dipToPixelRounded(context, 35);

		// Lines may use the content width minus padding on both sides.
		maxTextWidth = contentRect.right - (padding << 1);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// The other constructors pass -1, which is not 0, so the built-in color applies only when
		// 0 is passed explicitly.
		textPaint.setColor(fontColor == 0 ? 0xff743e23 : fontColor);
		textPaint.setTextSize(titleSize);
		textPaint.setTextAlign(Paint.Align.CENTER);

	}

	public void setCover(Bitmap coverBitmap) {
		if (!BitmapUtil.isInvalid(coverBitmap)) {
			// While a fade runs its progress is left to the animation; otherwise the cover shows
			// at full strength at once.
			if (!animating) {
				animating = false;
				animProgress = 1f;
			}
			coverDrawable = new BitmapDrawable(coverBitmap);
			invalidateSelf();
		} else {
			// An invalid bitmap clears the cover without invalidating, so the change shows at the
			// next redraw.
			coverDrawable = null;
		}
	}

	public void setCoverAnim(Bitmap coverBitmap, View view) {
		// A call with the bitmap already shown does nothing, so the fade is not restarted.
		if (coverDrawable == null || coverDrawable.getBitmap() != coverBitmap) {
			if (!BitmapUtil.isInvalid(coverBitmap)) {
				animating = true;
				coverDrawable = new BitmapDrawable(coverBitmap);
				this.coverBitmap = coverBitmap;
				// The view drives the animation, and applyTransformation updates this drawable's
				// progress as the view draws.
				view.startAnimation(animation);
				invalidateSelf();
			} else {
				coverDrawable = null;
			}
		}
	}

	public Bitmap getCoverBitmap() {
		return coverBitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// 绘制默认背景
		if (coverDrawable == null
				|| BitmapUtil.isInvalid(coverDrawable.getBitmap())
				|| animProgress < 1) {
			// The default image is painted when there is no usable cover or the fade is
			// unfinished, so the cover fades in over it.
			canvas.drawBitmap(defaultBitmap, null, getBounds(), paint);
		}

		// 未加载到封面&&动画未结束
		if (!hasFontColor && animProgress < 1) {
			// 绘制文字
			drawTitle(canvas);
			// 绘制图标
			if (!BitmapUtil.isInvalid(bookTypeIcon)) {
				canvas.drawBitmap(bookTypeIcon, iconSrcRect, iconDstRect, null);
			}
		}

		if (coverDrawable != null
				&& !BitmapUtil.isInvalid(coverDrawable.getBitmap())) {
			coverDrawable.setColorFilter(colorFilter);
			coverDrawable.setBounds(getBounds());
			// Once more time than the duration has passed since the animation's start time, the
			// cover is drawn opaque whatever animProgress holds.
			if(System.currentTimeMillis()-animation.getStartTime()>animation.getDuration()){
				coverDrawable.setAlpha(255);
			}else{
				coverDrawable.setAlpha((int) (255 * animProgress));
			}
			coverDrawable.draw(canvas);
		}
		if (hasFontColor) {
			// With a font color the title is painted last, over the cover.
			drawTitle(canvas);
		}
	}

	/**
	 * 绘制文字
	 */
	private void drawTitle(Canvas canvas) {
		// 显示封面或封面动画结束时，不显示文字
		if (coverDrawable != null && animProgress == 1 && !hasFontColor) {
			return;
		}

		if (TextUtils.isEmpty(mName)) {
			return;
		}

		StringBuilder text = new StringBuilder(mName);
		final int count = text.length();
		float[] widths = new float[count]; // 每个字符的宽度
		textPaint.getTextWidths(mName, widths);

		// 每次換行需要的高度
		Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
		// Baselines of successive lines are this far apart, from the font's top to its bottom
		// extent.
		final int lineH = fm.bottom - fm.top;
		final int x = centerX;
		float len = 0;
		int subS = 0;
		int startY = topMargin;

		// Example: height 400, topMargin 70 and lineH 50 give maxBottom 280; lines go at 70, 120,
		// 170, 220 and 270, and an overflow on the line at 270 gets the dots because 320 exceeds
		// 280.
		final int maxBottom = contentRect.bottom - topMargin - lineH;
		int index = 0;
		int lastIndex = -1; // 上个空格的位置

		while (index < widths.length && startY < maxBottom) {
			char c = text.charAt(index);

			// Widths add up from the start of the current line; passing maxTextWidth triggers a
			// break.
			len += widths[index];
			// 换行
			if (len > maxTextWidth) {

				// 不能显示两行文字时，用“...”替换掉
				if (startY + lineH > maxBottom) {
					// The overflowing character and the next one become dots (appended if the text
					// ends), and the line is drawn through them; startY then passes maxBottom, so
					// the loop and the final draw both stop.
					text.setCharAt(index, '.');
					index++;
					// 用切出的一部分字符来表示“..”，避免造成内存的新分配。
					if (count < index + 1) {
						text.append('.');
					} else {
						text.setCharAt(index, '.');
					}
					canvas.drawText(text, subS, index + 1, x, startY, textPaint);
				} else if (c != ' ' && lastIndex >= 0) {
					// 当前字符不是空格时，取得最后一个空格的位置，以免分行文字两端空格过多
					// 确定上一个空格与上一次换行之间，有不止一个字符
					if (lastIndex > subS) {
						// Breaks just after the last space so a word is not split across lines.
						index = lastIndex;
						canvas.drawText(text, subS, index, x, startY, textPaint);
					} else { // 一个单词就超过控件的宽度
						index = subS;
						c = text.charAt(index);
					}
				} else {
					// Draws up to but not including the overflowing character, which starts the
					// next line.
					canvas.drawText(text, subS, index, x, startY, textPaint);
				}
				startY += lineH;
				subS = index;
				len = 0;
				lastIndex = -1;
			}

			if (c == ' ') { // 记录单词最后一个前空格的位置
				// Records where the next word starts as a break point.
				lastIndex = index + 1;
			} else if (c > 255) { // 中文不判断文字间隔，直接移动下一个汉字
				// Characters above 255 clear the break point, so CJK text breaks at any character.
				lastIndex = -1;
			}

			index++;
		}

		// Draws the unfinished last line if it still fits.
		if (subS < index && (startY < maxBottom)) {
			canvas.drawText(text, subS, index, x, startY, textPaint);
		}
	}

	/**
	 * Whole-drawable alpha requests are ignored; the cover's alpha is set in draw from the fade.
	 */
	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// Stored so draw also applies it to the cover drawable; the title and icon are drawn
		// without it.
		colorFilter = cf;
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getIntrinsicWidth() {
		// These sizes come from the default bitmap, not from the width and height given to a
		// constructor.
		return defaultBitmap == null ? 0 : defaultBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return defaultBitmap == null ? 0 : defaultBitmap.getHeight();
	}

	@Override
	public int getMinimumWidth() {
		return defaultBitmap == null ? 0 : defaultBitmap.getWidth();
	}

	@Override
	public int getMinimumHeight() {
		return defaultBitmap == null ? 0 : defaultBitmap.getHeight();
	}

	/**
	 * Returns to the no-cover state: with progress 0, draw shows the default image, title and
	 * icon.
	 */
	public void resetAnim(View view) {
		animating = false;
		view.clearAnimation();
		animProgress = 0;
		coverDrawable = null;
		invalidateSelf();
	}

	/**
	 * Used only as a clock for the fade; it changes no transformation itself.
	 */
	private class CoverAnimation extends Animation {
			@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The duration is set here, when the view initializes the animation before its first
			// frame.
			setDuration(500);
			setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Once cleared, a later setCover jumps straight to full progress.
					animating = false;
				}
			});
		}

		@Override
		protected void applyTransformation(float progress, Transformation t) {
			// progress is the interpolated fraction, 0 to 1, of the 500 ms.
			animProgress = progress;
			invalidateSelf();
		}

	}

	public BitmapDrawable getCoverDrawable() {
		return coverDrawable;
	}

	/**
	 * Cancels a running fade and shows the cover at full strength.
	 */
	public void detachFromWindow() {
		if (animating) {
			animation.cancel();
			animProgress = 1;
			animating = false;
			invalidateSelf();
		}
	}

	public Bitmap getBackground() {
		return defaultBitmap;
	}

}
