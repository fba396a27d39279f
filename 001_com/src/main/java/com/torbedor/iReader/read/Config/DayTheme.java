/*
 * Loads a day-mode colour theme from a named SharedPreferences file into public fields, and each
 * setter changes one field and writes it back under the same key that load read it from. load
 * binds the preferences with setPrefs before reading any key, so the setters later persist to the
 * same file. nightMode is read here but has no setter, so it is changed only by writing the file
 * elsewhere.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class DayTheme
{
	/**
	 * Bound by load before any value is read. Every setter writes through it, so a theme must come
	 * from load before a setter is called.
	 */
	private SharedPreferences prefs;

	public int styleId;

	public String themeName;
	public String thumb;
	public int fontColor;
	public int bgColor;
	public boolean useBgImg;

	public boolean nightMode;
	public String bgImgPath;

	public String fontFamily;
	public String fontFamilyEn;

	public int infoFontColor;
	public int infoBgColor;
	public String infoFontFamily;

	private DayTheme()
	{
	}

	public final static DayTheme load(String fileName)
	{
		DayTheme theme = new DayTheme();
		String key;
		SharedPreferences ini = APP.getAppContext().getSharedPreferences(fileName, APP.getPreferenceMode());

		theme.setPrefs(ini);

		// The key strings here must match the ones in the setters below, or a saved value would
		// not be found on the next load.
		key = "DayThemeName";
		// A missing name falls back to the "@string/custom" reference. The stored or default text
		// is then passed to APP.getString with itself as the second argument.
		theme.themeName = ini.getString(key, "@string/custom");
		theme.themeName = APP.getString(theme.themeName, theme.themeName);

		key = "DayThumb";
		theme.thumb = ini.getString(key, null);

		key = "DayFontColor";
		theme.fontColor = ini.getInt(key, Color.BLACK);

		key = "DayBgColor";
		// The 0xff alpha byte makes this default background opaque.
		theme.bgColor = ini.getInt(key, 0xfffffafa);

		key = "DayUseBgImg";
		theme.useBgImg = ini.getBoolean(key, false);

		// Unlike the other keys, this one has no "Day" prefix.
		key = "NightMode";
		theme.nightMode = ini.getBoolean(key, false);

		key = "DayBgImgPath";
		theme.bgImgPath = ini.getString(key, null);

		key = "DayFontFamily";
		theme.fontFamily = ini.getString(key, null);

		key = "DayInfoFontColor";
		theme.infoFontColor = ini.getInt(key, Color.BLACK);

		key = "DayInfoBgColor";
		theme.infoBgColor = ini.getInt(key, Color.TRANSPARENT);

		key = "DayInfoFontFamily";
		theme.infoFontFamily = ini.getString(key, null);

		return theme;
	}

	public void setPrefs(SharedPreferences prefs)
	{
		this.prefs = prefs;
	}

	/**
	 * Each setter updates the field first and then persists that same value, so the object and the
	 * file stay in step after the call.
	 */
	public void setBgColor(int color)
	{
		this.bgColor = color;
		Util.setSetting(prefs, "DayBgColor", this.bgColor);
	}

	public void setThemeName(String themeName)
	{
		this.themeName = themeName;
		Util.setSetting(prefs, "DayThemeName", this.themeName);
	}

	public void setThumb(String themeThumb)
	{
		this.thumb = themeThumb;
		Util.setSetting(prefs, "DayThumb", this.thumb);
	}

	public void setFontColor(int color)
	{
		this.fontColor = color;
		Util.setSetting(prefs, "DayFontColor", this.fontColor);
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

	public void setFontFamily(String fontFmy)
	{
		this.fontFamily = fontFmy;
		Util.setSetting(prefs, "DayFontFamily", this.fontFamily);
	}

	public void setInfoFontColor(int color)
	{
		this.infoFontColor = color;
		Util.setSetting(prefs, "DayInfoFontColor", this.infoFontColor);
	}

	public void setInfoBgColor(int color)
	{
		this.infoBgColor = color;
		Util.setSetting(prefs, "DayInfoBgColor", this.infoBgColor);
	}

	public void setInfoFontFamily(String fontFmy)
	{
		this.infoFontFamily = fontFmy;
		Util.setSetting(prefs, "DayInfoFontFamily", this.infoFontFamily);
	}
}
