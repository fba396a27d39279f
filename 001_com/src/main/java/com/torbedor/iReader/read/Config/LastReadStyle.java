/*
 * Keeps the last reading style the user applied, in the fixed "theme_user_last" preferences file.
 * Fields start at -1, meaning never saved, and hasPaddingTop and hasUserOverrides test against
 * that mark. load reads each key with the fresh field value as its default, so absent keys stay
 * unset. Each setter stores the field and then persists it.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class LastReadStyle
{
	/**
	 * These are sentinels. A value that was really saved as -1 reads back as unset.
	 */
	private static final float UNSET_FLOAT = -1.0f;
	private static final int UNSET_INT = -1;

	public float paddingTop = UNSET_FLOAT;
	public float paddingLeft = UNSET_FLOAT;
	public float lineSpace = UNSET_FLOAT;
	public float sectSpace = UNSET_FLOAT;
	public int fontColor = UNSET_INT;

	public boolean useBgImg = false;
	public int bgColor = UNSET_INT;
	public String bgImgPath;
	private SharedPreferences prefs;

	public boolean hasPaddingTop()
	{
		return paddingTop != UNSET_FLOAT;
	}

	/**
	 * With fontColor -1, bgColor -1 and useBgImg false this returns false. Saving any colour, or
	 * enabling the image, makes it true.
	 */
	public boolean hasUserOverrides()
	{
		return fontColor != UNSET_INT || bgColor != UNSET_INT || useBgImg;
	}

	/**
	 * The constructor opens the file for the setters. load opens the same file again for its
	 * reads.
	 */
	private LastReadStyle()
	{
		prefs = APP.getAppContext().getSharedPreferences("theme_user_last", APP.getPreferenceMode());
	}

	public static LastReadStyle load()
	{
		String key;
		LastReadStyle read = new LastReadStyle();

		SharedPreferences ini = APP.getAppContext().getSharedPreferences("theme_user_last", APP.getPreferenceMode());

		key = "PaddingTop";
		// The default is the constructor's -1, so a missing key leaves the field unset.
		read.paddingTop = ini.getFloat(key, read.paddingTop);

		key = "PaddingLeft";
		read.paddingLeft = ini.getFloat(key, read.paddingLeft);

		key = "LineSpace";
		read.lineSpace = ini.getFloat(key, read.lineSpace);

		key = "SectSpace";
		read.sectSpace = ini.getFloat(key, read.sectSpace);

		// These background keys share their names with DayTheme's, but they live in this separate
		// file.
		key = "FontColor";
		read.fontColor = ini.getInt(key, read.fontColor);

		key = "DayBgColor";
		read.bgColor = ini.getInt(key, read.bgColor);

		key = "DayUseBgImg";
		read.useBgImg = ini.getBoolean(key, read.useBgImg);

		key = "DayBgImgPath";
		read.bgImgPath = ini.getString(key, read.bgImgPath);

		return read;
	}

	public void setSectSpace(float sectSpace)
	{
		this.sectSpace = sectSpace;
		Util.setSetting(prefs, "SectSpace", this.sectSpace);
	}

	public void setLineSpace(float line)
	{
		this.lineSpace = line;
		Util.setSetting(prefs, "LineSpace", this.lineSpace);
	}

	public void setPaddingTop(float top)
	{
		this.paddingTop = top;
		Util.setSetting(prefs, "PaddingTop", this.paddingTop);
	}

	public void setPaddingLeft(float left)
	{
		this.paddingLeft = left;
		Util.setSetting(prefs, "PaddingLeft", this.paddingLeft);
	}

	public void setFontColor(int color)
	{
		this.fontColor = color;
		Util.setSetting(prefs, "FontColor", this.fontColor);
	}

	public void setUseBgImg(boolean useBgImag)
	{
		this.useBgImg = useBgImag;
		Util.setSetting(prefs, "DayUseBgImg", this.useBgImg);
	}

	public void setBgImgPath(String imgPath)
	{
		this.bgImgPath = imgPath;
		Util.setSetting(prefs, "DayBgImgPath", this.bgImgPath);
	}

	public void setBgColor(int color)
	{
		this.bgColor = color;
		Util.setSetting(prefs, "DayBgColor", this.bgColor);
	}
}
