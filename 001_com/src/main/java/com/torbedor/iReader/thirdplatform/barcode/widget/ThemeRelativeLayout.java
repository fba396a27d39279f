/*
 * RelativeLayout whose background follows the active reader skin. With a non-default skin and a
 * non-zero id it gets the themed drawable, or the plain resource if the theme has none. The id
 * comes from the ThemeView styleable at construction or from setBackgroundResourceId, and setTheme
 * reapplies it.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import resource.AppResources;

public class ThemeRelativeLayout extends RelativeLayout{

	private int backgroundResId;
	
	public ThemeRelativeLayout(Context context) {
		// Passes null attributes, so the background id resolves to 0.
		this(context, null);
	}
	
	public ThemeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}
	
	public ThemeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}
	
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray attr = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.ThemeView, defStyle, 0);
		backgroundResId = attr.getResourceId(0, 0);
		setTheme();
		attr.recycle();
	}
	
	public void setBackgroundResourceId(int backgroundId ) {
		backgroundResId = backgroundId;
		setTheme();
	}
	
	public void setTheme() {
		Drawable drawble = null;
		try {
			if( !APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && backgroundResId != 0) {
				drawble = APP.mITheme.theme(backgroundResId);
				if( drawble == null ) {
					setBackgroundResource( backgroundResId );
				} else {
					setBackgroundDrawable(drawble);
				}
			} else {
				// Handles the default skin or id 0. Clearing first makes setBackgroundResource
				// load the drawable anew even for the same id, and id 0 leaves no background.
				setBackgroundDrawable(null);
				setBackgroundResource( backgroundResId );
			}
		} catch (Exception e) {
			// Failures are logged with the id and not rethrown.
			LOG.E("LOG", "theme RelativeLayout error:" + backgroundResId);
		}
		
	}
	
}
