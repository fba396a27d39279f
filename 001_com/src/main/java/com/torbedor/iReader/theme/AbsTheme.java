/*
 * Base class for skin themes. It holds the shared theme state and resolves which file a drawable
 * resource comes from. is9PathDrawble, isXmlDrawble and resPath all write into the same
 * mTypedValue, so it must be created first. SkinTheme does that in initVersion or
 * initThemeVersion. getOption gives the decode options for scaling images made for 240 dpi to the
 * screen.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;

public abstract class AbsTheme implements ITheme {
	/**
	 * Static, so it is shared by every theme instance. SkinTheme.initThemeVersion compares it with
	 * "3".
	 */
	public static String mCurrThemeVersion = "";
	protected String mThemeName;
	protected String mDefualtThemeName;
	protected ThemeParser mParser;
	protected ArrayList<ThemeItem> mThemeItems;
	protected Context mAppContext;

	/**
	 * A reusable buffer that each lookup overwrites. It is not safe for concurrent lookups.
	 */
	protected TypedValue mTypedValue;

	public abstract Drawable theme(int itemXmlID);

	public abstract void initVersion(String themeName);

	public abstract boolean initThemeVersion(String themeName);

	public abstract Bitmap getBitmapByNoState(int drawableID);

	public abstract Bitmap getBitmapByNoState160(int itemXmlID);

	public abstract boolean isNinePath(int itemXmlID);

	public abstract boolean isXMLDrawable(int itemXmlID);

	public abstract Drawable loadDrawable(final int id);

	public abstract int loadColor(int colorId);

	@Override
	public void updateThemeByThemeName(String themeName) {

	}

	@Override
	public void addThemeByThemeName(String themeName) {

	}

	@Override
	public void deleteThemeByThemeName(String themeName) {

	}

	protected Bitmap loadBitmap160(int drawableID) {
		return null;
	}

	protected Bitmap loadBitmap(String drawableName, int drawableID) {
		return null;
	}

	public BitmapFactory.Options getOption() {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inDensity = 240;// 图片源密度
		// A screen density of 2.0 gives a target of 320, so an image made for 240 dpi is scaled by
		// 320/240, about 1.33.
		op.inTargetDensity = (int) (mAppContext.getResources().getDisplayMetrics().density * 160);
		// 目标屏幕密度
		op.inScaled = true;// 是否支持按密度变化图片大小
		return op;
	}

	/**
	 * 判断资源是否为.9.png图片
	 */
	public boolean is9PathDrawble(int drawableID) {
		String resultPath = "";
		// With resolveRefs set to true, aliases are followed to the final value. For a file-backed
		// drawable, string holds its path inside the package.
		APP.getAppContext().getResources().getValue(drawableID, mTypedValue, true);
		if (!isNull(mTypedValue.string)) {
			resultPath = (String) mTypedValue.string;
			return resultPath.endsWith(".9.png");
		}
		return false;
	}

	/**
	 * 判断资源是否为.xml文件
	 */
	public boolean isXmlDrawble(int drawableID) {
		String resultPath = "";
		APP.getAppContext().getResources().getValue(drawableID, mTypedValue, true);
		if (!isNull(mTypedValue.string)) {
			resultPath = (String) mTypedValue.string;
			return resultPath.endsWith(".xml");
		}
		return false;
	}

	/**
	 * 获取资源路径
	 */
	public String resPath(int id) {
		String path = "";
		APP.getAppContext().getResources().getValue(id, mTypedValue, true);
		if (!isNull(mTypedValue.string)) {
			path = (String) mTypedValue.string;
			// Keeps only the text after the last '/', so a path like res/drawable/icon.png becomes
			// icon.png. With no string value, the result is "".
			path = path.substring(path.lastIndexOf("/") + 1, path.length());
		}
		return path;
	}

	public static boolean isNull(CharSequence cs) {
		return cs == null || cs.equals("");
	}
}
