/*
 * A LinearLayout base whose two constructors both call initViews right after super, so subclasses
 * build their child views during construction.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class AbsLineView extends LinearLayout {

	public AbsLineView(Context context) {
		super(context);
		initViews();
	}

	public AbsLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	protected abstract void initViews();
}
