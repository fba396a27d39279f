/*
 * Frame layout that shows or hides its second child on every draw. It shows the child only when
 * the first child's text has more lines than limitCount and the note is neither spread nor empty.
 * The setters only store flags, and those flags apply at the next dispatchDraw.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BookNoteFrameLayout extends FrameLayout {
	private int limitCount;
    private boolean isSpread;
    private boolean contentEmpty;

	public BookNoteFrameLayout(Context context)
	{
		super(context);
	}

	public BookNoteFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public BookNoteFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The code requires child 0 to be a TextView and a child at index 1, or the cast and calls
		// below fail.
		View childView = getChildAt(0);
		View secChildView = getChildAt(1);
		int lineCount = ((TextView) childView).getLineCount();
		// Short text needs no expand action, so both click listeners are removed.
		if (lineCount <= limitCount)
		{
		    secChildView.setOnClickListener(null);
		    childView.setOnClickListener(null);
		}
		
		int flag = computeVisibility(secChildView.getVisibility(), lineCount);
		if (flag != -1)
		{
			// A flag of 0 maps to VISIBLE, whose value is 0. For example, limitCount 3 and 5 lines
			// on a GONE child give VISIBLE.
			secChildView.setVisibility(flag == 0 ? VISIBLE : GONE);
		}
		super.dispatchDraw(canvas);
	}

	public void setIsSpread(boolean isSpread)
	{
		this.isSpread = isSpread;
	}

	public void setcontentEmpty(boolean contentEmpty)
	{
		this.contentEmpty = contentEmpty;
	}

	public void setLimitCount(int limitCount)
    {
        this.limitCount = limitCount;
    }
	
	/**
	 * Returns -1 when the child already has the wanted visibility, so dispatchDraw skips a
	 * redundant setVisibility call.
	 */
	private int computeVisibility(int lastVisibilityFlag, int lineCount)
	{
		boolean isShow = lineCount > limitCount && !isSpread && !contentEmpty;
		int retFlag;
		if (isShow)
		{
			if (lastVisibilityFlag == VISIBLE)
			{
				retFlag = -1;
			} else
			{
				retFlag = VISIBLE;
			}
		} else
		{
			if (lastVisibilityFlag == GONE)
			{
				retFlag = -1;
			} else
			{
				retFlag = GONE;
			}
		}

		return retFlag;
	}
}
