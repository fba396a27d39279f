/*
 * A checkbox that swaps any button drawable it receives for button_check_sony when
 * Util.isBrandAndLowerAndroid50("sony") is true or the board name is Lenovo A3860. On every other
 * device the drawable passes through unchanged.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class ZyCheckBox extends AppCompatCheckBox
{
	public ZyCheckBox(Context context)
	{
		super(context);
	}

	public ZyCheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ZyCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setButtonDrawable(@Nullable Drawable d)
	{
		if (Util.isBrandAndLowerAndroid50("sony") || (Build.BOARD.equalsIgnoreCase("Lenovo A3860")))
		{
			d = getResources().getDrawable(R.drawable.button_check_sony);
			// Bounds are set to the drawable's minimum size before it is handed to the superclass.
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		}
		super.setButtonDrawable(d);
	}
}
