/*
 * Keeps a background resource id, taken from the XML android:background attribute or from a
 * constructor, so setTheme can reapply it. When the current reader skin is not the default, the
 * skin's drawable for that id is used. Otherwise, or if the lookup fails, the plain resource is
 * used. setColorStateList sets fixed text colours keyed on the checked state.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

/**
 * A checkable text button whose background is replaced by the skin's drawable when a skin other
 * than the default is active.
 */
public class CompoundButton_EX extends CompoundButton {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Zero means none, and setTheme then leaves the background untouched.
	 */
	protected int backgroundResId;

	public CompoundButton_EX(Context context) {
		super(context);
	}

	public CompoundButton_EX(Context context, CharSequence text) {
		super(context);
		setText(text);
	}

	public CompoundButton_EX(Context context, CharSequence text, int defid) {
		super(context);
		setText(text);
		backgroundResId = defid;
		setTheme();
	}

	public CompoundButton_EX(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Reads the raw resource id rather than the resolved drawable, so it can be looked up
			// in the skin later.
			backgroundResId = attrs.getAttributeResourceValue(ANDROID_NS, "background", 0);
		}
	}

	/**
	 * Reapplies the background so that a skin change takes effect.
	 */
	public void setTheme() {
		if (backgroundResId == 0) {
			return;
		}
		try {
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				Drawable drawable = APP.mITheme.theme(backgroundResId);
				if (drawable != null) {
					// Only a non-null skin drawable replaces the background; a null one falls
					// through to the plain resource.
					setBackgroundDrawable(drawable);
					return;
				}
			}
		} catch (Exception e) {
			// Any failure in the skin lookup is logged, and the plain resource is applied below.
			LOG.E("LOG", "theme CompoundButton_EX theme error:" + backgroundResId);
		}
		setBackgroundResource(backgroundResId);
	}

	/**
	 * Text colors by state: grey once checked (applied), dark otherwise.
	 */
	public void setColorStateList() {
		// State lists match in order, so the checked entry must come before the empty catch-all
		// set.
		int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
		int[] colors = new int[]{0xFF999999, 0xFF333333};
		setTextColor(new ColorStateList(states, colors));
	}
}
