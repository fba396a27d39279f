/*
 * ImageView whose image and background are swapped for themed replacements when the reader is not
 * on its default skin. It stores the last non-zero image and background ids, so setTheme can
 * resolve both again after a skin change. A theme lookup that fails or returns null falls back to
 * the plain resource.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

import resource.AppResources;

public class ImageView_EX_TH extends ImageView{
	private int backgroundResId;
	private int imageResId;
	public ImageView_EX_TH(Context context) {
		super(context);
		loadAttributes(context, null);

	}
	public ImageView_EX_TH(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context,attrs);
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context,attrs);
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		try {
			// Index 0 holds the background and index 1 the image; with no attributes both ids stay
			// 0, and the setters below then do nothing.
			TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.mX);
			if (a.hasValue(0)) {
				backgroundResId = a.getResourceId(0, 0);
			}
			if (a.hasValue(1)) {
				imageResId = a.getResourceId(1, 0);
			}
			a.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setImageResource(imageResId);
		setBackgroundResource(backgroundResId);
	}
	@Override
	public void setImageResource(int resId) {
		// A zero id is ignored entirely, leaving the current image and the stored id unchanged.
		if(0!=resId){
			imageResId=resId;
			try{
				// Any exception from the theme or config lookup is swallowed, and the plain
				// resource is used instead.
				if(!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)){
					Drawable drawable = APP.mITheme.theme(resId);
					if (null!= drawable) {
						super.setImageDrawable(drawable);
						return;
					}
				}
			}catch(Exception e){
			}	
			super.setImageResource(resId);
		}

	}
	@Override
	public void setBackgroundResource(int resid) {
		if(0!=resid){
			backgroundResId=resid;
			try{
				if(!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)){
					Drawable drawable = APP.mITheme.theme(resid);
					if (null != drawable) {
						super.setBackgroundDrawable(drawable);
						return;
					}
				}
			}catch(Exception e){
			}	
			super.setBackgroundResource(resid);
		}
	}
	public void setTheme() {
		setBackgroundResource(backgroundResId);
		setImageResource(imageResId);
	}
}
