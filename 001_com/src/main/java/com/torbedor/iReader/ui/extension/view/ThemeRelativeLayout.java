/*
 * Sets this layout's background from a resource id taken from XML or from setBackgroundResourceId.
 * It uses a skin drawable when a non-default reader skin is active and the id is non-zero, and the
 * plain resource otherwise. Unlike the linear variant, setTheme also runs when no id was given.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import resource.AppResources;

public class ThemeRelativeLayout extends RelativeLayout {
	private int backgroundId;

	public ThemeRelativeLayout(Context context) {
		this(context, null);
	}

	public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyThemeAttrs(context, attrs, defStyle);
	}

	public ThemeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyThemeAttrs(context, attrs, 0);
	}

	private void applyThemeAttrs(Context context, AttributeSet attrs, int defStyle) {
		TypedArray ta = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.themeBackgroundAttrs, defStyle, 0);
		backgroundId = ta.getResourceId(0, 0);
		// setTheme runs even when the id is 0.
		setTheme();
		ta.recycle();
	}

	public void setBackgroundResourceId(int backgroundId) {
		this.backgroundId = backgroundId;
		setTheme();
	}

	public void setTheme() {
		try {
			// With a non-default skin and a non-zero id, the skin drawable is tried first, and the
			// plain resource is used when it returns null.
			if (!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && backgroundId != 0) {
				Drawable drawable = APP.mITheme.theme(backgroundId);
				if (drawable == null)
					setBackgroundResource(backgroundId);
				else
					setBackgroundDrawable(drawable);
			} else {
                // Clears the current background before the resource is applied; with an id of 0,
                // the view ends up with no background.
                setBackgroundDrawable(null);
              	setBackgroundResource(backgroundId);
			}
		} catch (Exception e) {
			// Exceptions are caught and logged with the id instead of reaching the caller.
			LOG.E("LOG", "theme RelativeLayout error:" + backgroundId);
		}
	}
}
