/*
 * A skin theme that draws images from a skin folder on disk. initVersion records the active skin
 * name and creates the shared TypedValue. theme(int) can only classify a resource after that.
 * theme picks an XML, nine-patch or plain bitmap path for each resource and lazily creates a
 * ThemeParser to build nine-patch drawables.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

import theme3.ThemeManager2;

/**
 * 皮肤类 皮肤图片
 * 
 */
public final class SkinTheme extends AbsTheme {
	private ThemeManager2 skinHolder;

	public SkinTheme(String defualtThemeName, Context mContext) {
		mDefualtThemeName = defualtThemeName;
		this.mAppContext = mContext;
		skinHolder = new ThemeManager2();
		if (!hasSkinDir()) {
		}
	}

	private boolean hasSkinDir() {
		String mSkinFolder = PATH.getSkinDir();
		// True only for a non-null, non-empty skin path that exists on disk.
		return mSkinFolder != null && !mSkinFolder.equals("") && new File(mSkinFolder).exists() ? true : false;
	}

	@Override
	public void doSkin(String themeName) {
	}

	/**
	 * 是否使用默认皮肤
	 * 
	 * @param currSkinName
	 * @return boolean true 使用默认皮肤
	 */
	@Override
	public boolean isCurrDefaultSkin(String currSkinName) {
		// A null default name counts as the default for any skin name.
		if (mDefualtThemeName == null || mDefualtThemeName.equals(currSkinName))
			return true;
		return false;
	}

	@Override
	public boolean loadThemeCheckXML(int drawableID) {
		return false;
	}

	@Override
	public Drawable theme(int drawableID) {
		// The parser is created on first use and then reused.
		if (mParser == null)
			mParser = new ThemeParser(mAppContext, this);

		Drawable drawableresult = null;
		// Returns null when the active skin has no folder under the skin directory, before any
		// resource is looked up.
		if (!FILE.isDirExist(PATH.getSkinDir() + mThemeName))
			return drawableresult;
		try {
			// The check order matters: XML resources are handled first, and .9.png files go
			// through the nine-patch path so their stretch data is used.
			boolean themeType = isXmlDrawble(drawableID);
			if (themeType) {
				drawableresult = loadXmlDrawable(mThemeName, drawableID);
			} else {
				Bitmap tempbitmap;
				if (!is9PathDrawble(drawableID)) {
					tempbitmap = getBitmapByNoState160(drawableID);
					if (tempbitmap != null)
						drawableresult = new BitmapDrawable(tempbitmap);
				} else {
					tempbitmap = getBitmapByNoState160(drawableID);
					if (tempbitmap != null)
						drawableresult = mParser.toNinePatchDrawable(tempbitmap);
				}
			}
			return drawableresult;
		} catch (Exception e) {
			return null;
		}
	}

	private Drawable loadXmlDrawable(String mThemeName, int itemXmlID) {
		return null;
	}

	@Override
	public Bitmap getBitmapByNoState(int resID) {
		return null;

	}

	@Override
	public Bitmap getBitmapByNoState160(int resID) {
		return null;
	}

	@Override
	public boolean isNinePath(int itemXmlID) {
		return is9PathDrawble(itemXmlID);
	}

	@Override
	public boolean isXMLDrawable(int itemXmlID) {
		return isXmlDrawble(itemXmlID);
	}

	@Override
	public Drawable loadDrawable(int resId) {
		return null;
	}

	@Override
	public int loadColor(int colorId) {
		return APP.getResources().getColor(colorId);
	}

	@Override
	public void initVersion(String themeName) {
		// Sets the image loader's skin name before recording mThemeName, so both refer to the same
		// skin.
		VolleyLoader.getInstance().switchSkinName(themeName);
		mThemeName = themeName;
		if (skinHolder == null)
			skinHolder = new ThemeManager2();
		// mTypedValue is created only here or in initThemeVersion. The resource checks inherited
		// from AbsTheme need one of these to run first.
		if (mTypedValue == null)
			mTypedValue = new TypedValue();
		skinHolder.applyTheme(mThemeName);
	}

	@Override
	public boolean initThemeVersion(String themeName) {
		if (skinHolder == null)
			skinHolder = new ThemeManager2();
		if (skinHolder == null)
			skinHolder = new ThemeManager2();
		if (mTypedValue == null)
			mTypedValue = new TypedValue();
		// Returns true only when the shared mCurrThemeVersion is exactly "3", whatever name is
		// passed.
		skinHolder.removeTheme(themeName);
		return "3".equals(mCurrThemeVersion);
	}
}
