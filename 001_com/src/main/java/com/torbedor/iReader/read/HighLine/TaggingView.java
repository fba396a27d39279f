/*
 * A View that draws plain text wrapped into lines no wider than maxWidth. The constructor turns
 * literal backslash-n sequences into spaces. layoutText then measures each character and breaks
 * lines greedily, storing the lines together with the widest line width (mWidth) and total height
 * (mHeight). onMeasure reports exactly that size, whatever the parent's specs are. onDraw paints
 * one stored line per lineHeight.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class TaggingView extends View {
	private ArrayList<String> lines;
	private Paint textPaint;
	private int lineHeight;
	private Paint.FontMetricsInt fontMetrics;
	private int maxWidth;
	private String text;
	public int mWidth, mHeight;

	public TaggingView(Context context, String tagging, int maxWidth) {
		super(context);
		if (!TextUtils.isEmpty(tagging)) {
			// The regex matches a backslash followed by n, not a real newline character.
			text = tagging.replaceAll("\\\\n", " ");
		}
		this.maxWidth = maxWidth;
		layoutText(context);
	}

	/**
	 * This returns the full text height, not a triangle size.
	 */
	public int getTriangleHeight() {
		return mHeight;
	}

	private void layoutText(Context context) {
		if (!TextUtils.isEmpty(text)) {
			textPaint = new Paint();
			textPaint.setColor(getResources().getColor(R.color.color_common_text_secondary));
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_medium));
			StringBuilder stringBuilder = new StringBuilder(text);
			int stringLength = stringBuilder.length();
			float widths[] = new float[stringLength];
			textPaint.getTextWidths(text, widths);
			fontMetrics = textPaint.getFontMetricsInt();
			// Using top to bottom as the line height leaves room for the tallest ascent and the
			// deepest descent.
			lineHeight = fontMetrics.bottom - fontMetrics.top;
			float pixels = 0;
			lines = new ArrayList<String>();
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < stringLength; i++) {
				final float effectiveLineWidth = pixels + widths[i];
				if (effectiveLineWidth > maxWidth) {
					// line is full: emit it and retry this character on the next line
					pixels = 0;
					i--;
					
					final String text = line.toString();
					lines.add(text);
					line.setLength(0);
				} 
				else {
					line.append(text.charAt(i));
					pixels = effectiveLineWidth;
				}
				// Widths are recorded before pixels is reset on the next overflow. With maxWidth
				// 100 and 40px characters, two characters reach 80, the third would make 120, and
				// mWidth ends at 80.
				mWidth = mWidth < pixels ? (int) pixels : mWidth;
			}

			if (line.length() > 0) {
				lines.add(line.toString());
			}
			int count = lines != null ? lines.size() : 0;
			// For example, 3 lines at 20px give mHeight 60. Empty text leaves 0.
			mHeight = lineHeight * count;
		} 
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (lines != null && !lines.isEmpty()) {
			int count = lines == null ? 0 : lines.size();
			int y = 0;
			for(int i = 0; i < count; i++) {
				String line = lines.get(i);
				// fontMetrics.top is negative, so y - top places the baseline so that the line's
				// top sits at y.
				canvas.drawText(line, 0, y - fontMetrics.top, textPaint);
				y = y + lineHeight;
			}
		}
		else if (textPaint != null) {
			canvas.drawText(text, 0, 0, textPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The computed text size replaces whatever the superclass measured, so empty text measures
		// 0 by 0.
		setMeasuredDimension(mWidth, mHeight);
	}
}
