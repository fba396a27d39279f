/*
 * ImageView whose image and background come from the app theme when a non-default reader skin is
 * active, and from the plain resources otherwise. Both resource ids are read from the ThemeView
 * styleable at construction and remembered, so setTheme can reapply them after a skin change.
 */
package com.torbedor.iReader.thirdplatform.barcode.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

import resource.AppResources;


public class ImageView_EX_TH extends ImageView{

	
	private int bgResId;
	private int imageResId;
	
	public ImageView_EX_TH(Context context) {
		super(context);
		initAttributes(context, null);
	}

	public ImageView_EX_TH(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    initAttributes(context, attrs);
    }

	public ImageView_EX_TH(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    initAttributes(context, attrs);
    }
	
	private void initAttributes(Context context, AttributeSet attrs) {
		// index 0: background, index 1: image source
		TypedArray attr = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.ThemeView);
		if (attr.hasValue(0)) {
			bgResId = attr.getResourceId(0, 0);
		}
		if (attr.hasValue(1)) {
			imageResId = attr.getResourceId(1, 0);
		}
		// An id of 0, meaning the attribute was missing, is ignored by both overrides, leaving the
		// view unchanged.
		setImageResource(imageResId);
		setBackgroundResource(bgResId);
	}
	
	@Override
	public void setImageResource(int resId) {
		// Id 0 is ignored outright, and any other id is stored for setTheme before it is resolved.
		// A null themed drawable, or any exception from the theme lookup, falls through to the
		// stock resource.
		if(resId!=0){
			imageResId=resId;
		try {
			if(!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)){
				Drawable drawble=APP.mITheme.theme(resId);
				if(drawble!=null){
					super.setImageDrawable(drawble);
					return;
				}
			}
		
		} catch (Exception e) {
		}
		super.setImageResource(resId);
		}
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		if(resid!=0){
			bgResId=resid;
		try {
			if(!APP.mITheme.isCurrDefaultSkin(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)){
				Drawable drawble=APP.mITheme.theme(resid);
				if(drawble!=null){
					super.setBackgroundDrawable(drawble);
					return;
				}
			}
			
		} catch (Exception e) {
		}
		super.setBackgroundResource(resid);
		}
	}
	
	public void setTheme() {
		// Reapplies the background first, then the image, using the last non-zero ids.
		setBackgroundResource(bgResId);
		setImageResource(imageResId);
	}
	
}
