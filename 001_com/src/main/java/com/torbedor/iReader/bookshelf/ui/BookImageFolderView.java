/*
 * Folder cover view whose vertical layout is computed once and shared through static fields by
 * every instance. The first measurement with a non-zero width derives the midline, bottom, height,
 * label line and touch bounds from the padding and cover sizes in BookImageView; later
 * measurements copy the cached values and only rebuild bounds. Drawing offset, touch area and
 * shader visibility are overridden to match this layout.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class BookImageFolderView extends BookImageView
{	
	public static int cachedBottom = -1;
	public static int cachedMidY = -1;
	public static int cachedHeight = -1;
	public static int cachedLabelY = -1;
	public static int cachedTopMargin = -1;
	
	protected Rect bounds = null;
	
	protected int bottom = -1;
	protected int midY = -1;
	protected int height = -1;
	protected int labelY = -1;
	protected int topPadding = Util.dipToPixelRounded(APP.getAppContext(), 13);
	
	public BookImageFolderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Overrides the 13 dp initializer, so folder views have no top padding and cachedTopMargin
		// ends up 0.
		topPadding = 0;
	}

	public BookImageFolderView(Context context)
	{
		super(context);
		topPadding = 0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		if (width > 0 && cachedBottom == -1)
		{
			cachedTopMargin = topPadding;
			// For example, with TOP_PADDING 10, BOTTOM_PADDING 20 and coverHeight 200, midY is
			// 110, bottom 230 and height 120.
			midY = topPadding + TOP_PADDING + (coverHeight >> 1);
			cachedMidY = midY;
			
			bottom = topPadding + TOP_PADDING + BOTTOM_PADDING + coverHeight;
			cachedBottom = bottom;
			height = bottom - midY;
			cachedHeight = height;
			
			labelY = TOP_PADDING + innerTopOffset + topPadding + (smallCoverHeight >> 1);
			cachedLabelY = labelY;
			
			bounds = new Rect(LEFT_PADDING, topPadding + TOP_PADDING, viewWidth - RIGHT_PADDING, bottom - BOTTOM_PADDING);
		}
		else
		{
			midY = cachedMidY;
			bottom = cachedBottom;
			height = cachedHeight;
			labelY = cachedLabelY;

			if (bounds == null)
				bounds = new Rect(LEFT_PADDING, topPadding + TOP_PADDING, viewWidth - RIGHT_PADDING, bottom - BOTTOM_PADDING);
			else
				bounds.set(LEFT_PADDING, topPadding + TOP_PADDING, viewWidth - RIGHT_PADDING, bottom - BOTTOM_PADDING);
		}
		
		layoutCovers();
		
		setMeasuredDimension(width, bottom);
	}
	
	@Override
	protected float getOffsetY()
	{
		return cachedTopMargin;
	}

	@Override
	protected Rect getTouchRect()
	{
		return bounds;
	}
	
	@Override
	protected boolean isShaderHidden()
	{
		return true;
	}
}
