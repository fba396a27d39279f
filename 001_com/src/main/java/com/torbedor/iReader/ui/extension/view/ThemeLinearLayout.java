/*
 * Sets this layout's background from a resource id named in XML and uses a skin drawable instead
 * when a non-default reader skin is active. The id read at inflation, or passed later to
 * setBackgroundID, is kept so setTheme can apply it again after a skin change.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import resource.AppResources;

public class ThemeLinearLayout extends LinearLayout {
	private int backgroundId;

	public ThemeLinearLayout(Context context) {
		this(context, null);
	}

	public ThemeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyThemeAttrs(context, attrs, defStyle);
	}

	public ThemeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyThemeAttrs(context, attrs, 0);
	}

	private void applyThemeAttrs(Context context, AttributeSet attrs, int defStyle) {
		// Without XML attributes no id is read, and the background is left alone.
		if (attrs == null) return;
		TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.themeBackgroundAttrs, defStyle, 0);
		backgroundId = ta.getResourceId(0, 0);
		// An id of 0 means the attribute is absent, so the background is not touched.
		if (backgroundId != 0) {
			setTheme();
		}
		ta.recycle();
	}

    public void setTheme() {
		try {
			// The skin drawable is looked up only when a theme object exists and the selected
			// reader skin is not the default one; a null result falls back to the plain resource.
			if (APP.mITheme != null && !APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
				Drawable drawable = APP.mITheme.theme(backgroundId);
				if (drawable == null)
					setBackgroundResource(backgroundId);
				else
					setBackgroundDrawable(drawable);
			} else {
               setBackgroundResource(backgroundId);
			}
		} catch (Exception e) {
			// Failures while loading the background are caught and logged with the id instead of
			// reaching the caller.
			LOG.E("LOG", "themelinearLayout theme error:" + backgroundId);
		}
	}

	public void setBackgroundID(int backgroundId) {
		this.backgroundId = backgroundId;
		setTheme();
	}
}
