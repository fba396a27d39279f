/*
 * TextView that takes its text color from the app theme's public_title color, and skips the change
 * when no theme object exists.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

public class TitleTextView extends TextView {
	public TitleTextView(Context context) {
		super(context);
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		// Passes defStyle -1. Only the two- and three-argument constructors apply the theme color;
		// the context-only one does not.
		this(context, attrs, -1);
	}

	public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTheme();
	}


	public void setTextColor() {
		if(APP.mITheme != null)
			super.setTextColor(APP.mITheme.loadColor(R.color.public_title));
	}

	public void setTheme()
	{
		if(APP.mITheme != null)
			super.setTextColor(APP.mITheme.loadColor(R.color.public_title));
	}
	
	/**
	 * Looks up any color resource through the theme instead of the fixed title color.
	 */
	public void setColor(int colorID) {
		if(APP.mITheme != null)
			super.setTextColor(APP.mITheme.loadColor(colorID));
	}
	
}
