/*
 * Places the children in a single horizontal row spanning the inner width. Each child is measured
 * against the parent's width spec and against the height spec minus vertical padding. onLayout
 * spreads the spare width evenly between neighbouring children and centres each one vertically.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ThemeLayout extends ViewGroup
{
	public ThemeLayout(Context context)
	{
		super(context);
	}

	public ThemeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ThemeLayout(Context context, AttributeSet attrs, int defStyle)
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
		// 计算子view宽度
		int childCount = getChildCount();// 子view总数
		int pickWidth = 0;// 无间隙时子view宽度总和
		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			pickWidth += child.getMeasuredWidth();
		}

		// Integer division can drop a few pixels. With a width of 320, padding of 10 on each side
		// and four children 50 wide, the spare width is 100 and each gap is 33. The last child
		// then ends at 309, leaving 1 px unused. With zero or one child the gap is 0.
		int emptyWidth = (childCount <= 1) ? 0 : ((getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - pickWidth) / (childCount - 1));// layoutview的宽度-paddingleft-paddingright-子view宽度总和，除以（子view总数减一个）
		int currentLeft = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// Vertical centring uses half of the measured height ∓ the child height and ignores
			// top and bottom padding.
			child.layout(currentLeft, (getMeasuredHeight() - getChildAt(i).getMeasuredHeight()) >> 1, currentLeft + child.getMeasuredWidth(), (getMeasuredHeight() + getChildAt(i).getMeasuredHeight()) >> 1);
			currentLeft = currentLeft + child.getMeasuredWidth() + emptyWidth;
		}
	}
}
