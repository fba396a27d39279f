/*
 * Button variant whose theme refresh only re-applies its stored background resource, with no skin
 * lookup.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.tools.LOG;

public class CompoundButton_EX_NoTheme extends CompoundButton_EX {
	public CompoundButton_EX_NoTheme(Context context) {
		super(context);
	}

	public CompoundButton_EX_NoTheme(Context context, CharSequence text) {
		super(context, text);
	}

	public CompoundButton_EX_NoTheme(Context context, CharSequence text, int defid) {
		super(context, text, defid);
	}

	public CompoundButton_EX_NoTheme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setTheme() {
		// Zero means no background was set, so nothing is applied; a failing resource is logged
		// with its id rather than thrown.
		if (backgroundResId != 0) {
			try {
				setBackgroundResource(backgroundResId);
			} catch (Exception e) {
				LOG.E("LOG", "theme CompoundButton_EX_NoTheme theme error:" + backgroundResId);
			}
		}
	}
}
