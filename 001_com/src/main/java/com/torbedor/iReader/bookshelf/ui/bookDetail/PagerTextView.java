/*
 * Draws a one-line label made of two strings: the first in the primary text color, then " / " and
 * the second in the tertiary color, centered across the display width. setPagerText measures the
 * text and caches the x positions and ascent; onDraw only reads these cached values, so new text
 * takes effect through setPagerText.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class PagerTextView extends View {

	private static final int TEXT_SIZE = 14;

	private static final String SEPARATOR = " / ";

	private String[] pageTexts;

	/**
	 * Centering uses the full display width, not the width of this view.
	 */
	private int screenWidth;

	private float leftX;
	
	private float rightX;
	
	private float textAscent;
	
	private float textWidth;

	private Paint textPaint;
	
	private Paint separatorPaint;

	public PagerTextView(Context context) {
		super(context);
		initPaints(context);
	}

	public PagerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public PagerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	private void initPaints(Context context) {
		pageTexts = new String[2];
		screenWidth = DeviceInfor.DisplayWidth();

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
		textPaint.setTextSize(Util.sp2px(context, TEXT_SIZE));
		
		separatorPaint = new Paint();
		separatorPaint.setAntiAlias(true);
		separatorPaint.setStyle(Paint.Style.FILL);
		separatorPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
		separatorPaint.setTextSize(Util.sp2px(context, TEXT_SIZE));
	}

	/**
	 * Expects an array of at least two strings. For example, a 200 px wide label on a 1080 px
	 * display gets leftX 440; rightX is leftX plus the width of the first string, which is where
	 * the separator starts.
	 */
	public void setPagerText(String[] text) {
		pageTexts = text;
		textWidth = textPaint.measureText(pageTexts[0] + SEPARATOR + pageTexts[1]);
		leftX = (screenWidth - textWidth) / 2;
		rightX = leftX + textPaint.measureText(pageTexts[0]);
		textAscent = textPaint.ascent();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing at a baseline of minus the ascent puts the top of the text at the top edge of
		// the view.
		canvas.drawText(pageTexts[0], leftX, -textAscent, textPaint);
		canvas.drawText(SEPARATOR + pageTexts[1], rightX, -textAscent, separatorPaint);
	}

}
