/*
 * A RelativeLayout that reads a drawable from a custom styleable attribute when built from XML. On
 * devices where Util.isBrandAndLowerAndroid50("vivo") is true, setBackgroundDrawable ignores its
 * argument and uses that drawable, or does nothing if none was set. On all other devices it
 * behaves normally.
 */
package com.torbedor.iReader.View.box;

import resource.AppResources;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.tools.Util;

/**
 * 为了兼容vivo的setBackgroundDrawable与setBackgroundResource两个设置方法
 * 使用这个RelativeLayout
 */

public class ZyCompatRelativeLayout extends RelativeLayout
{
	private Drawable backgroundDrawable;//自定义属性Background

	public ZyCompatRelativeLayout(Context context)
	{
		// This constructor reads no attributes, so backgroundDrawable stays null. On matching
		// devices every background change is then ignored.
		super(context);
	}

	public ZyCompatRelativeLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, -1);
	}

	public ZyCompatRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.compatRelativeLayoutAttrs, defStyleAttr, 0);
		// Index 0 of compatRelativeLayoutAttrs. It is null when the attribute is absent.
		backgroundDrawable = a.getDrawable(0);
		a.recycle();
	}

	@Override
	public void setBackgroundDrawable(Drawable background)
	{
		// In the framework View, setBackground and setBackgroundResource both route through
		// setBackgroundDrawable, so this one override covers all three setters.
		if (Util.isBrandAndLowerAndroid50("vivo") && backgroundDrawable == null)
			return;
		if (Util.isBrandAndLowerAndroid50("vivo"))
		{
			if (backgroundDrawable != null)
				super.setBackgroundDrawable(backgroundDrawable);
		} else
		{
			super.setBackgroundDrawable(background);
		}
	}
}
