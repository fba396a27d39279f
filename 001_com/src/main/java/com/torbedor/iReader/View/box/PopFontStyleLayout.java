/*
 * Lays the children out in one row that runs edge to edge. onMeasure measures each child against
 * the parent's width spec with no horizontal padding removed, and against the height spec minus
 * the vertical padding. onLayout then splits the leftover width evenly into the gaps between
 * children and centres each child vertically.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PopFontStyleLayout extends ViewGroup
{

	public PopFontStyleLayout(Context context)
	{
		super(context);
	}

	public PopFontStyleLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PopFontStyleLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			int childwMeasureSpec = getChildMeasureSpec(widthMeasureSpec, 0, getChildAt(i).getLayoutParams().width);
			int childhMeasureSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), getChildAt(i).getLayoutParams().height);
			getChildAt(i).measure(childwMeasureSpec, childhMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Leftover width is the inner width minus the children's measured widths, divided over
		// childCount - 1 gaps. For example, an inner width of 300 with three children 60 wide
		// leaves 120, so each gap is 60 and the lefts are 0, 120 and 240. With a single child
		// there is no gap to divide, and the value is never used.
		int emptyWidth = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
		int pickWidth = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			pickWidth += child.getMeasuredWidth();
		}
		emptyWidth -= pickWidth;
		if (childCount > 1)
		{
			emptyWidth /= (childCount - 1);
		}
		int currentLeft = getPaddingLeft();
		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			// Top and bottom are half of (parent height ∓ child height), found with a right shift,
			// so each child is centred in the full measured height and top and bottom padding are
			// not considered.
			child.layout(currentLeft, (getMeasuredHeight() - getChildAt(i).getMeasuredHeight()) >> 1, currentLeft + child.getMeasuredWidth(), (getMeasuredHeight() + getChildAt(i).getMeasuredHeight()) >> 1);
			currentLeft = currentLeft + child.getMeasuredWidth() + emptyWidth;
		}
	}
}
