/*
 * A TextView that reads an override colour and an override pixel size from custom attributes. On
 * devices where Util.isBrandAndLowerAndroid50("vivo") is true, the colour and size setters
 * substitute those overrides whenever they are non-zero. setTextColorForce calls the inherited int
 * colour setter directly and skips this class's int override.
 */
package com.torbedor.iReader.View.box;

import resource.AppResources;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.torbedor.iReader.tools.Util;

/**
 * 有些手机对color跟textsize做了兼容性统一配置
 * 所以这里自定义一个TextView兼容（vivo）这两个属性
 */
public class ZyCompatTextView extends AppCompatTextView
{
	private int vivoTextColor = 0;
	private float vivoTextSize = 0;

	public ZyCompatTextView(Context context)
	{
		super(context);
	}

	public ZyCompatTextView(Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, -1);
	}

	public ZyCompatTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.compatTextViewAttrs, defStyleAttr, 0);
		// A value of 0 means the attribute is absent and no override applies. For that reason a
		// fully transparent colour, which is 0, cannot serve as an override.
		vivoTextColor = a.getColor(0, 0);
		vivoTextSize = a.getDimensionPixelSize(1, 0);
		a.recycle();
	}

	@Override
	public void setTextColor(@ColorInt int color)
	{
		// Selects the override only when it is set on a matching device. Otherwise the requested
		// colour is passed through.
		super.setTextColor(Util.isBrandAndLowerAndroid50("vivo") && vivoTextColor != 0 ? vivoTextColor : color);
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		// The override is in pixels, so it is applied with the px unit.
		boolean useVivoSize = Util.isBrandAndLowerAndroid50("vivo") && vivoTextSize != 0;
		// TextView's single-argument setTextSize delegates to this two-argument form, so both are
		// covered.
		super.setTextSize(useVivoSize ? TypedValue.COMPLEX_UNIT_PX : unit, useVivoSize ? vivoTextSize : size);
	}

	@Override
	public void setTextColor(ColorStateList colors)
	{
		// On matching devices a state list collapses to the single override colour, so per-state
		// colours are lost.
		if (Util.isBrandAndLowerAndroid50("vivo") && vivoTextColor != 0)
			super.setTextColor(vivoTextColor);
		else
			super.setTextColor(colors);
	}

	public void setTextColorForce(@ColorInt int color)
	{
		super.setTextColor(color);
	}
}
