/*
 * An ImageView that paints a book cover itself: an optional frame bitmap, the cover bitmap or a
 * fallback of accent fill plus the default cover, a wrapped and ellipsized title, and a check mark
 * while selected. Attributes read once during construction decide whether the check and frame
 * bitmaps are loaded and whether the mark's overhang offsets apply. onMeasure turns those offsets
 * into drawRect, which draw, drawName, drawSelectedMark and getDrawBitmap all use, so measuring
 * must come first. draw never calls super.draw, so ImageView's own background and image are not
 * painted.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;

import resource.AppResources;

public class SelectedView extends ImageView {

	private Bitmap defaultCover; // 默认封面
	private int offsetX; // 选中标记的偏移
	private int offsetY;

	/**
	 * Stays 0 unless a frame bitmap is loaded; onMeasure then sets it to 5.
	 */
	private int borderWidth;

	private TextPaint textPaint;

	private String name;
	private Rect bgDrawRect;

	private Bitmap checkBitmap;
	private boolean drawDefaultBg;
	private Rect bgSrcRect;

	private Bitmap srcBitmap;
	private Bitmap defaultBgBitmap;

	private int textSize;
	private int namePadding;

	private int nameMaxWidth;

	private int nameTop;

	private Rect srcRect;

	private boolean selectedStatus;
	private Rect drawRect;

	private int selectedGravity;

	private Rect checkBounds;
	/**
	 * 设置按下和解除按下色彩效果的filter
	 */
	private ColorMatrixColorFilter colorFilter;

	private Paint paint;

	public SelectedView(Context context) {
		this(context, null);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}

	public SelectedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}

	public SelectedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	}

	/**
	 * 初始化
	 */
	@SuppressLint("RtlHardcoded")
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		int selectedRf = 0;
		int defaultBgRf = 0;
        drawDefaultBg = false;
		boolean enableSelectedOffset = false;
		try {
			// Index 0 is the selected resource, 1 the frame resource and 2 the offset flag, which
			// defaults to true. Any exception is printed and leaves no check mark, no frame and no
			// offset.
			TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.selectedView, defStyle, 0);
			selectedRf = a.getResourceId(0, 0);
			defaultBgRf = a.getResourceId(1, 0);
			enableSelectedOffset = a.getBoolean(2, true);
			a.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (selectedRf != 0) {
			// Only whether the attribute is non-zero matters; the bitmap always comes from the
			// theme's unselected edit drawable.
			checkBitmap = ((BitmapDrawable) ThemeManager.getInstance().getDrawable(R.drawable.bookshelf_edit_unselected)).getBitmap();
		}

		if (defaultBgRf != 0) {
			defaultBgBitmap = VolleyLoader.getInstance().get(getContext(), defaultBgRf);
		}

        // The frame flag follows the check bitmap, not the frame bitmap; draw also requires a
        // valid frame bitmap.
        if ( checkBitmap != null ) drawDefaultBg = true;

		int checkW = checkBitmap == null ? 0 : checkBitmap.getWidth();
		int checkH = checkBitmap == null ? 0 : checkBitmap.getHeight();

		// Without a check bitmap these bounds are 0x0, so both offsets below are 0.
		checkBounds = new Rect(0, 0, checkW, checkH);

		selectedGravity = Gravity.BOTTOM | Gravity.RIGHT;
		if (enableSelectedOffset) {
			// A quarter of the mark size; a 40x40 mark gives offsets of 10, the distance it
			// overhangs the cover.
			offsetX = checkBounds.width() >> 2;
			offsetY = checkBounds.height() >> 2;
		}
		defaultCover = VolleyLoader.getInstance().get(context, R.drawable.cover_default_new);

		initColorFilter();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (defaultBgBitmap != null && !defaultBgBitmap.isRecycled()) {
			borderWidth = 5;
			bgSrcRect = new Rect(0, 0, defaultBgBitmap.getWidth(), defaultBgBitmap.getHeight());
		}
		int left = offsetX + borderWidth;
		int top = offsetY + borderWidth;
		// Uses the spec sizes and insets the cover by offset plus border on every side: a 200x300
		// spec with offsets 10 and border 5 gives (15, 15, 185, 285).
		drawRect = new Rect(left, top, MeasureSpec.getSize(widthMeasureSpec) - left, MeasureSpec.getSize(heightMeasureSpec) - top);
		if (defaultBgBitmap != null && !defaultBgBitmap.isRecycled()) {
			// Grows the cover rectangle back out by the border, so the frame shows 5 px around the
			// cover.
			bgDrawRect = new Rect(drawRect.left - borderWidth, drawRect.top - borderWidth, drawRect.right + borderWidth, drawRect.bottom + borderWidth);
		}
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (pressed) {
			paint.setColorFilter(colorFilter);
		} else {
			paint.setColorFilter(null);
		}
		postInvalidate();
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public void draw(Canvas canvas) {
		// The frame is drawn with a null paint, so the pressed filter affects only the cover.
		if (!BitmapUtil.isInvalid(defaultBgBitmap) && drawDefaultBg) {
			canvas.drawBitmap(defaultBgBitmap, bgSrcRect, bgDrawRect, null);
		}
		if (!BitmapUtil.isInvalid(srcBitmap)) {
			canvas.drawBitmap(srcBitmap, srcRect, drawRect, paint);
		} else {
			// Fallback when the cover is missing or invalid: fill with the accent colour, then
			// stretch the default cover over it.
			paint.setColor(getResources().getColor(R.color.color_common_accent));
			canvas.drawRect(drawRect, paint);
			if(defaultCover != null){
				canvas.drawBitmap(defaultCover, null, drawRect, null);
			}
		}
		drawName(canvas);
		drawSelectedMark(canvas);
	}

	public void disableDrawDefaultBG() {
		drawDefaultBg = false;
	}

	public void enableDrawDefaultBG() {
		drawDefaultBg = true;
	}

	/**
	 * 设置封面图片
	 * 
	 * @param bitmap
	 */
	public void setSrcBitmap(Bitmap bitmap) {
		// A fresh paint drops any pressed filter and the colour left by the fallback fill.
		paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		srcBitmap = bitmap;
		// srcRect changes only for a valid bitmap; an invalid one is drawn through the fallback.
		if (!BitmapUtil.isInvalid(srcBitmap)) {
			srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
		}
		postInvalidate();
	}

	/**
	 * 设置书名及其颜色
	 * 
	 * @param name
	 * @param colorFont
	 */
	public void setFont(String name, int colorFont) {
		this.name = name;
		if (!TextUtils.isEmpty(this.name)) {
			textSize = BookCoverDrawable.NAME_TEXT_SIZE;
			namePadding = BookCoverDrawable.NAME_SPACING_LARGE;
			textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(colorFont == 0 ? getResources().getColor(R.color.color_common_text_tertiary) : colorFont);
			textPaint.setTextSize(textSize);
			int nameHeight = 0;
			Paint.FontMetricsInt font = textPaint.getFontMetricsInt();
			nameHeight = font.bottom - font.top;
			// nameTop is the first baseline: twice offsetY plus the text height, so offsetY 10 and
			// a 30 px height give 50.
			nameTop = offsetY << 1;
			nameTop += nameHeight;
		}
	}

	/**
	 * 纵向间距
	 * 
	 * @param padding
	 */
	public void setNameTopPadding(int padding) {
		// Adds rather than replaces, and setFont resets nameTop, so call this after setFont.
		nameTop += padding;
	}

	public void setSelectedGravity(int gravity) {
		this.selectedGravity = gravity;
	}

	public void changeSelectedStatus(boolean status) {
		// Nothing is redrawn here; the caller must invalidate.
		this.selectedStatus = status;
	}

	/** 获取封面 */
	public Bitmap getDrawBitmap() {
		// Selection and pressed state are cleared so the captured bitmap has no mark and no
		// filter.
		selectedStatus = false;
		setPressed(false);
		invalidate();
		this.setDrawingCacheEnabled(true);
		Bitmap bitmap = this.getDrawingCache();
		// Crops the drawing cache by drawRect's left and top inset on both sides: a 200x300 view
		// with inset 15 yields 170x270 from (15, 15).
		Bitmap tmp = Bitmap.createBitmap(bitmap, drawRect.left, drawRect.top, bitmap.getWidth() - (drawRect.left << 1), bitmap.getHeight() - (drawRect.top << 1));
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		this.setDrawingCacheEnabled(false);
		return tmp;
	}

	/**
	 * 初始化按压色彩矩阵
	 */
	private final void initColorFilter() {
		ColorMatrix colorMatrix = new ColorMatrix();
		// Each colour channel becomes 0.8*c + 0.7 on the 0..255 scale with alpha kept, so 200
		// becomes 160.7 and a pressed cover darkens.
		float[] array = new float[] { 0.8f, 0, 0, 0, 0.7f,
				0, 0.8f, 0, 0, 0.7f,
				0, 0, 0.8f, 0, 0.7f,
				0, 0, 0, 1, 0 };
		colorMatrix.set(array);
		colorFilter = new ColorMatrixColorFilter(colorMatrix);
	}

	@SuppressLint("RtlHardcoded")
	private void drawSelectedMark(Canvas canvas) {
		if (selectedStatus && !BitmapUtil.isInvalid(checkBitmap)) {
			// The default, used for BOTTOM|RIGHT and any unmatched gravity, pushes the mark
			// offsetX and offsetY past drawRect's bottom-right corner: right 185, mark 40, offset
			// 10 gives left 155.
			int left = drawRect.right - checkBounds.right + offsetX;
			int top = drawRect.bottom - checkBounds.bottom + offsetY;
			switch (selectedGravity) {
			case Gravity.TOP | Gravity.RIGHT:
				// TOP|RIGHT keeps the right-hand left position and overhangs the top edge by
				// offsetY.
				top = drawRect.top - offsetY;
				break;
			case Gravity.TOP | Gravity.LEFT:
				// For TOP|LEFT both left and top move, sticking out by offsetX and offsetY past the top-left corner.
				left = drawRect.left - offsetX;
				top = drawRect.top - offsetY;
				break;
			default:
				break;
			}
			canvas.drawBitmap(checkBitmap, left, top, null);
		}
	}

	/** 封面命名代码 */
	private void drawName(Canvas canvas) {
		if (!TextUtils.isEmpty(name)) {
			// Lines are wrapped to the cover width minus five thirds of the padding.
			nameMaxWidth = drawRect.width() - namePadding * 5 / 3;
			// 按需绘制的文字
			StringBuilder sb = new StringBuilder(name);
			int nameLength = sb.length();
			// 字符宽度值
			float[] widths = new float[nameLength];
			textPaint.getTextWidths(name, widths);
			// 字体高低值
			Paint.FontMetricsInt font = textPaint.getFontMetricsInt();
			// 空格位置
			int space = -1;
			// 当前字符位置
			int end = 0;
			// 当前行开始的位置
			int start = 0;
			int nameHeight = font.bottom - font.top;
			// 当前行的宽度
			float width = 0;
			int left = namePadding + drawRect.left;
			int top = nameTop;
			// The last baseline must stay above the cover bottom, less nameTop and two text
			// heights.
			int bottom = drawRect.bottom - nameTop - nameHeight * 2;
			for (; end < widths.length && top < bottom; end++) {
				char c = sb.charAt(end);
				width += widths[end];
				// The current line has overflowed and must be broken here.
				if (width > nameMaxWidth) {
					// On the last line, if the overflow is more than half of this character's
					// width, back up one character. The next two positions become dots, appending
					// one if the name is too short. Because top then passes bottom, the loop ends.
					if (top + nameHeight > bottom) {
						if (width - nameMaxWidth > widths[end] / 2) {
							end -= 1;
						}
						// 可以打印的最后一字
						int maxEnd = end + 1;
						sb.setCharAt(end, '.');
						if (nameLength < maxEnd + 1) {
							sb.append('.');
						} else {
							sb.setCharAt(maxEnd, '.');
						}
						canvas.drawText(sb, start, maxEnd + 1, left, top, textPaint);
						end = maxEnd;
					} else if (c == ' ' || space < 0) {
						canvas.drawText(sb, start, end, left, top, textPaint);
					} else if (space > start) {
						end = space;
						canvas.drawText(sb, start, end, left, top, textPaint);
					} else {
						end = start;
						c = sb.charAt(end);
					}
					top += nameHeight;
					start = end;
					// Stepped back so the loop's increment reprocesses the character at start with
					// the width reset.
					end -= 1;
					width = 0;
					space = -1;
				}
				// A character above 255 clears the remembered space, so text containing such
				// characters can break at any character.
				if (c == ' ') {
					space = end + 1;
				} else if (c > 255) {
					space = -1;
				}
			}
			// Draws the trailing part that never overflowed, if room remains.
			if (start < end && top < bottom) {
				canvas.drawText(sb, start, end, left, top, textPaint);
			}
		}
	}

}
