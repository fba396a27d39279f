/*
 * Shows and hides the soft keyboard through InputMethodManager, and draws one line of text
 * positioned by Gravity flags inside a rectangle on a caller's Paint.
 */
package com.torbedor.iReader.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard and text drawing helpers.
 */
public class UiUtil {

	public static void hideVirtualKeyboard(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flag 0 hides the keyboard however it was shown. The view must be attached, or its
			// window token is null and nothing is hidden.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/** Focuses the view and shows the soft keyboard for it. */
	public static void requestVirtualKeyboard(Context context, View view) {
		if (context == null || view == null) {
			return;
		}
		// Focus comes first because showSoftInput acts on the view that has focus.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Draws one line of text placed in rect by gravity (left, right or centred horizontally; top,
	 * bottom or centred vertically); offset moves the baseline down.
	 */
	public static void drawTextLine(Canvas canvas, String text, RectF rect, int gravity, Paint paint, float offset) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		float width = paint.measureText(text);
		float x;
		// After masking, START matches LEFT and END matches RIGHT; CENTER_HORIZONTAL or no
		// horizontal flag falls to the centring branch.
		int h = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if (h == Gravity.LEFT) {
			x = rect.left;
		} else if (h == Gravity.RIGHT) {
			x = rect.right - width;
		} else {
			x = rect.centerX() - width / 2;
		}
		float y;
		int v = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		if (v == Gravity.TOP) {
			// Ascent is negative, so subtracting it puts the tallest glyph's top at rect.top.
			y = rect.top - fm.ascent;
		} else if (v == Gravity.BOTTOM) {
			y = rect.bottom - fm.descent;
		} else {
			// Puts the middle of ascent and descent on the centre line. For example, ascent -30
			// and descent 8 give y = centerY + 11.
			y = rect.centerY() - (fm.ascent + fm.descent) / 2;
		}
		Paint.Align align = paint.getTextAlign();
		// x was computed as the text's left edge, so LEFT alignment is forced while drawing and
		// the caller's alignment is restored afterwards on the shared paint.
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, x, y + offset, paint);
		paint.setTextAlign(align);
	}
}
