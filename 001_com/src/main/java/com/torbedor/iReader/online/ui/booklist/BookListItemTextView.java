/*
 * Draws a book-list row on a Canvas rather than through TextView's text layout: a bold title with
 * a right-aligned book count, a user name with a filled level badge, a tag line, a content line,
 * and a row of icons with their counts. setText stores the strings and clears textPrepared. The
 * next onDraw calls prepareTexts once to ellipsize them against the current width, then places
 * each line below the one above by adding up line heights and nameGap. onMeasure reserves a fixed
 * height for these five lines.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class BookListItemTextView extends TextView {

	/**
	 * This is the TextView's own paint; ellipsize and each draw step change its size, so every
	 * step sets the size it needs first.
	 */
	private TextPaint textPaint;

	private String titleName = "";
	private String userName = "";
	private String tagText = "";
	private String contentText = "";
	private String bookCountText = "";
	private String userLevelText = "";
	private String scCountText = "";
	private String zanCountText = "";

	/**
	 * Pixel sizes are converted once at construction; nameGap is the vertical gap added below each
	 * line.
	 */
	private int nameGap = Util.dipToPixel(getContext(), 6);
	private int levelGap = Util.dipToPixel(getContext(), 10);
	private int titleTextSize = Util.sp2px(getContext(), 15.0f);
	private int nameTextSize = Util.sp2px(getContext(), 14.0f);
	private int countTextSize = Util.sp2px(getContext(), 13.5f);
	private int levelTextSize = Util.sp2px(getContext(), 12.0f);
	private int levelPaddingV = Util.dipToPixel(getContext(), 2);
	private int iconGap = Util.dipToPixel(getContext(), 5);
	private int scGap = Util.dipToPixel(getContext(), 10);
	private int zanGap = Util.dipToPixel(getContext(), 15);
	private int levelBoxHeight = Util.dipToPixel(getContext(), 16);
	private int zanTrailGap = Util.dipToPixel(getContext(), 20);

	/**
	 * Stays false after setText until prepareTexts has ellipsized the new strings, so truncation
	 * runs once per text change.
	 */
	private boolean textPrepared = false;

	private Bitmap scIcon;
	private Bitmap zanIcon;

	private Rect bookCountBounds;
	private Rect nameBounds;
	private Rect levelBounds;
	private Rect countBounds;

	private Paint bgPaint;

	public BookListItemTextView(Context context) {
		super(context);
		initResources();
	}

	public BookListItemTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	public BookListItemTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources();
	}

	/**
	 * Height is four 14sp line heights plus one 15sp line height plus four gaps; ascent minus
	 * descent is negative, hence the abs. Width takes whatever the spec offers, and that width
	 * later bounds the ellipsizing.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textPaint.setTextSize(Util.sp2px(getContext(), 14.0f));
		float nameHeight = -textPaint.descent() + textPaint.ascent();
		textPaint.setTextSize(Util.sp2px(getContext(), 15.0f));
		float titleHeight = -textPaint.descent() + textPaint.ascent();
		int height = (int) (Math.abs(nameHeight * 4 + titleHeight) + nameGap * 4);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	public void setText(String titleName, String userName, String tag,
			String content, String bookCount, String userLV, String scCount,
			String zanCount) {
		// Clearing the flag makes the next draw re-truncate the new strings against the current
		// width.
		textPrepared = false;
		this.titleName = titleName;
		this.userName = userName;
		this.tagText = tag;
		this.contentText = content;
		this.bookCountText = bookCount;
		this.userLevelText = userLV;
		this.scCountText = scCount;
		this.zanCountText = zanCount;
		postInvalidate();
	}
	
	private void initResources(){
		textPaint = getPaint();
		bgPaint = new Paint();
		// onDraw reads the width and height of both icons, so these lookups must return bitmaps.
		scIcon = VolleyLoader.getInstance().get(
				getContext(),
				R.drawable.booklist_channel_sc_icon);
		zanIcon = VolleyLoader.getInstance().get(
				getContext(),
				R.drawable.booklist_channel_zan_icon);
		bookCountBounds = new Rect();
		nameBounds = new Rect();
		levelBounds = new Rect();
		countBounds = new Rect();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		prepareTexts();
		textPaint.setTextSize(titleTextSize);
		textPaint.setColor(getResources().getColor(
				R.color.color_common_text_primary));
		textPaint.setFakeBoldText(true);
		canvas.drawText(titleName, getPaddingLeft(), getPaddingTop() - textPaint.ascent(),
				textPaint);
		// Each height is stored as ascent minus descent, which is negative, so subtracting it
		// moves the next baseline down by that line's height.
		float titleHeight = -textPaint.descent() + textPaint.ascent();
		textPaint.setTextSize(countTextSize);
		textPaint.setColor(getResources().getColor(
				R.color.color_common_text_tertiary));
		textPaint.setFakeBoldText(false);
		textPaint.getTextBounds(bookCountText, 0, bookCountText.length(), bookCountBounds);
		// The book count is right-aligned to the view width, shifted by the left padding, on the
		// title baseline.
		canvas.drawText(bookCountText, getPaddingLeft()
				+ getWidth() - bookCountBounds.width(), getPaddingTop() - textPaint.ascent(),
				textPaint);
		textPaint.setTextSize(nameTextSize);
		textPaint.setColor(getResources().getColor(
				R.color.color_common_text_primary));
		textPaint.getTextBounds(userName, 0, userName.length(), nameBounds);
		canvas.drawText(userName, getPaddingLeft(), getPaddingTop() - titleHeight
				- textPaint.ascent() + nameGap, textPaint);
		float firstLeverHeight = -textPaint.descent() + textPaint.ascent();
		textPaint.setTextSize(levelTextSize);
		textPaint.setColor(getResources().getColor(R.color.white));
		textPaint.getTextBounds(userLevelText, 0, userLevelText.length(), levelBounds);
		bgPaint.setColor(getResources().getColor(R.color.color_common_text_accent));
		// The badge box starts levelGap after the name and is the level text width plus scGap
		// wide. It runs from levelPaddingV above the name line's top to levelBoxHeight below it,
		// and the level text is drawn iconGap inside it.
		canvas.drawRect(getPaddingLeft() + nameBounds.width() + levelGap, 
				getPaddingTop() - titleHeight + nameGap - levelPaddingV,
				getPaddingLeft() + nameBounds.width() + levelGap + levelBounds.width() + scGap, 
				getPaddingTop() - titleHeight + nameGap + levelBoxHeight, 
				bgPaint);
		canvas.drawText(userLevelText,getPaddingLeft() + nameBounds.width() + levelGap + iconGap, 
				getPaddingTop() - titleHeight - textPaint.ascent() + nameGap, textPaint);
		textPaint.setTextSize(nameTextSize);
		textPaint.setColor(getResources().getColor(
				R.color.color_common_text_tertiary));
		canvas.drawText(tagText, getPaddingLeft(), getPaddingTop() - titleHeight
				- firstLeverHeight - textPaint.ascent() + nameGap * 2, textPaint);
		float tagHeight = -textPaint.descent() + textPaint.ascent();
		canvas.drawText(this.contentText, getPaddingLeft(), getPaddingTop()
				- titleHeight - firstLeverHeight - tagHeight
				- textPaint.ascent() + nameGap * 3, textPaint);
		float contentHeight = -textPaint.descent() + textPaint.ascent();
		canvas.drawText(scCountText, getPaddingLeft() + scIcon.getWidth()
				+ iconGap, getPaddingTop() - titleHeight - firstLeverHeight
				- tagHeight - contentHeight - textPaint.ascent() + nameGap
				* 4, textPaint);
		float scCountHeight = -textPaint.descent() + textPaint.ascent();
		textPaint.getTextBounds(scCountText, 0, scCountText.length(), countBounds);
		// Icon y is the line top minus (iconHeight - lineHeight) / 2, which centres the icon on
		// the count's line height.
		canvas.drawBitmap(scIcon, getPaddingLeft(), getPaddingTop() - titleHeight
				- firstLeverHeight - tagHeight - contentHeight + nameGap * 4
				- (scIcon.getHeight() + scCountHeight) / 2, null);
		// The like count starts after both icon widths, the collect count width and zanTrailGap,
		// while the like icon itself sits zanGap after the collect count.
		canvas.drawText(zanCountText, getPaddingLeft() + scIcon.getWidth()
				+ zanIcon.getWidth() + countBounds.width() + zanTrailGap, 
				getPaddingTop() - titleHeight - firstLeverHeight - tagHeight 
				- contentHeight - textPaint.ascent() + nameGap * 4, textPaint);
		float zanCountHeight = -textPaint.descent() + textPaint.ascent();
		canvas
				.drawBitmap(zanIcon, getPaddingLeft() + scIcon.getWidth()
						+ countBounds.width() + zanGap, getPaddingTop()
						- titleHeight - firstLeverHeight - tagHeight - contentHeight
						+ nameGap * 4 - (scIcon.getHeight() + zanCountHeight) / 2,
						null);
		// super.onDraw runs last, so any text the TextView holds itself is painted over the custom
		// layout.
		super.onDraw(canvas);
	}

	/**
	 * The title is limited to the width minus the book count's 13.5sp width and 3dp, and the user
	 * name to the width minus the level text's width and 20dp. Tag and content get the full width.
	 * The results overwrite the stored strings.
	 */
	private void prepareTexts() {
		if (!textPrepared) {
			textPrepared = true;
			tagText = ellipsize(14, tagText, getWidth());
			contentText = ellipsize(14, contentText, getWidth());
			textPaint.setTextSize(Util.sp2px(getContext(), 13.5f));
			Rect bookRect = new Rect();
			textPaint.getTextBounds(bookCountText, 0, bookCountText.length(),
					bookRect);
			titleName = ellipsize(15, titleName, getWidth() - bookRect.width()
					- Util.dipToPixel(getContext(), 3));
			textPaint.setTextSize(Util.sp2px(getContext(), 13.5f));
			Rect lvRect = new Rect();
			textPaint.getTextBounds(userLevelText, 0, userLevelText.length(),
					lvRect);
			userName = ellipsize(14, userName, getWidth() - lvRect.width()
					- Util.dipToPixel(getContext(), 20));
		}
	}

	/**
	 * Adds up per-character widths at fontSize sp. On the first overflow it drops characters from
	 * the end until the kept text plus the width of "..." fits, then returns that prefix followed
	 * by "...". With 10px characters, a 35px limit and a 12px "...": the overflow comes at the
	 * fourth character (40), then it drops to 30 (30 + 12 > 35), then to 20 (32 fits), giving two
	 * characters plus "...". Text that fits, including empty text, comes back unchanged.
	 */
	private String ellipsize(float fontSize, String str, int limitedWidth) {
		textPaint.setTextSize(Util.sp2px(getContext(), fontSize));
		float[] tagWs = new float[str.length()];
		textPaint.getTextWidths(str, tagWs);
		String dian = "...";
		float[] dianWs = new float[dian.length()];
		textPaint.getTextWidths(dian, dianWs);
		float sum = 0;
		for (float w : dianWs) {
			sum += w;
		}
		int tagLenth = 0;
		float width = 0f;
		boolean isAddDian = false;
		for (; tagLenth < tagWs.length; tagLenth++) {
			width += tagWs[tagLenth];
			if (width > limitedWidth) {
				isAddDian = true;
				while (width + sum > limitedWidth) {
					width -= tagWs[tagLenth];
					tagLenth--;
				}
				// The back-off loop leaves tagLenth on the last kept index, so adding one makes it
				// the substring's exclusive end.
				tagLenth++;
				break;
			}
		}
		return isAddDian ? str.substring(0, tagLenth) + "..." : str;
	}
}
