package com.torbedor.iReader.ui.extension.pop.item;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontConfig;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.DayTheme;
import com.torbedor.iReader.tools.Util;

/**
 * Previews a reading day theme as a tile. It fills the clip area with the theme's background image
 * or colour, then writes a label centred on it in the theme's font and colour. The constructor
 * fixes the text size, typeface and baseline offset from the first theme. setTheme later changes
 * only the theme and the text colour, and setText replaces the label.
 */
public class ThemeDrawable extends SelectableDrawable
{
	public ThemeDrawable(DayTheme theme, int maxWidth)
	{
		this.theme = theme;
		this.textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(theme.fontColor);
		// 0.07 inch converted to pixels, so the label keeps the same physical size across screen
		// densities.
		textPaint.setTextSize(Util.inToPixel(APP.getAppContext(), 0.07f));
		textPaint.setTypeface(FontConfig.getInstance().getTypeface(theme.fontFamily));
		textPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
		// Half the line height minus the descent, added to the vertical centre to place the
		// baseline.
		baselineOffset = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;

		viewWidth = maxWidth;
		text = theme.themeName;
	}

	/**
	 * The typeface chosen in the constructor stays. Only the background and the text colour follow
	 * the new theme.
	 */
	public void setTheme(DayTheme theme)
	{
		this.theme = theme;
		textPaint.setColor(theme.fontColor);
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void draw(Canvas canvas)
	{
		if(theme.useBgImg)
		{
			// The image is fetched on every draw. If the loader returns no bitmap, the theme's
			// background colour is used instead.
			Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), theme.bgImgPath);
			if (bitmap != null) {
				Rect b = canvas.getClipBounds();
				// The whole bitmap is scaled to fill the clip rectangle, without keeping its
				// aspect ratio.
				canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), b, null);
			} else {
				canvas.drawColor(theme.bgColor);
			}
		}
		else
		{
			canvas.drawColor(theme.bgColor);
		}

		// Horizontal centre of the given width and vertical centre of the clip, as used by the
		// other text drawables.
		float sx = viewWidth / 2;
		float sy = canvas.getClipBounds().bottom / 2;

		canvas.drawText(text, sx, sy + baselineOffset, textPaint);
	}

	private DayTheme theme;
	private Paint textPaint;
	private String text;
	private float baselineOffset;
	private float viewWidth;
}
