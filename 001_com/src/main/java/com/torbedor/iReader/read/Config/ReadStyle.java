/*
 * Loads text spacing (line, section and indent) from a named preferences file, with defaults
 * chosen by screen size. The constructor writes screen-size presets into static fields, so each
 * load overwrites those ratios for all instances before the defaults are read. Setters persist
 * each change to the file bound by load.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class ReadStyle
{
	/**
	 * Several presets share values. Small and Alt are both 0.22 and 0.3, and Medium, Large and XL
	 * line spacing are all 1.2.
	 */
	private static final float presetLineSpaceSmall = 0.22f;
	private static final float presetSectSpaceSmall = 0.3f;
	private static final float presetParaSpaceSmall = 0.1f;
	private static final float presetFontScaleDefault = 1.0f;

	private static final float presetLineSpaceMedium = 1.2f;
	private static final float presetSectSpaceMedium = 0.5f;
	private static final float presetParaSpaceMedium = 0.1f;

	private static final float presetLineSpaceAlt = 0.22f;
	private static final float presetSectSpaceAlt = 0.3f;
	private static final float presetFontScaleSeven = 0.8f;

	private static final float presetLineSpaceLarge = 1.2f;
	private static final float presetSectSpaceLarge = 0.5f;
	private static final float presetParaSpaceLarge = 0.1f;

	private static final float presetLineSpaceXL = 1.2f;
	private static final float presetDefaultSectSpaceTen = 1.0f;

	private static final float presetLineSpaceTen = 0.4f;
	private static final float presetSectSpaceTen = 0.3f;
	private static final float presetFontScaleLarge = 1.0f;
	private SharedPreferences prefs;

	public String styleName;
	public String styleThumb;

	/**
	 * These defaults are static and set by the constructor. load reads them only after
	 * constructing, so they reflect the current screen.
	 */
	private static float defaultLineSpace = presetLineSpaceSmall;
	private static float defaultSectSpace = presetSectSpaceMedium;

	public static float paraSpaceRatio = presetParaSpaceMedium;
	public static float fontSizeScale = presetFontScaleDefault; // 只有七寸屏使用0.8
	public static float sectSpaceRatio = presetSectSpaceAlt; 
	/**
	 * Every branch of the constructor sets this to 1.2.
	 */
	public static float indentCharRatio = presetLineSpaceLarge;
	
	public float lineSpace;
	public float sectSpace;
	public float indentChar;

	private ReadStyle()
	{
		switch (DeviceInfor.getScreenInch())
		{
		case THREE:
		case FOUR:
		case FIVE:
		case SIX:
			defaultLineSpace = presetLineSpaceSmall;
			defaultSectSpace = presetSectSpaceMedium;
			paraSpaceRatio = presetParaSpaceMedium;
			fontSizeScale = presetFontScaleDefault;
			sectSpaceRatio = presetSectSpaceAlt;
			indentCharRatio = presetLineSpaceLarge;
			break;
		case SEVEN:
			defaultLineSpace = presetLineSpaceAlt;
			defaultSectSpace = presetSectSpaceMedium;
			paraSpaceRatio = presetParaSpaceMedium;
			fontSizeScale = presetFontScaleSeven;
			sectSpaceRatio = presetSectSpaceAlt;
			indentCharRatio = presetLineSpaceLarge;
			break;
		case TEN:
			defaultLineSpace = presetLineSpaceTen;
			defaultSectSpace = presetDefaultSectSpaceTen;
			paraSpaceRatio = presetParaSpaceMedium;
			fontSizeScale = presetFontScaleLarge;
			sectSpaceRatio = presetSectSpaceTen;
			indentCharRatio = presetLineSpaceLarge;
			break;
		default:
			defaultLineSpace = presetLineSpaceSmall;
			defaultSectSpace = presetSectSpaceMedium;
			paraSpaceRatio = presetParaSpaceMedium;
			fontSizeScale = presetFontScaleDefault;
			sectSpaceRatio = presetSectSpaceAlt;
			indentCharRatio = presetLineSpaceLarge;
			break;
		}
	}

	public static ReadStyle load(String fileName)
	{
		ReadStyle style = new ReadStyle();
		String key;
		SharedPreferences ini = APP.getAppContext().getSharedPreferences(fileName, APP.getPreferenceMode());

		style.setPrefs(ini);

		key = "StyleName";
		style.styleName = ini.getString(key, "@string/custom");
		style.styleName = APP.getString(style.styleName, style.styleName);

		key = "StyleThumb";
		style.styleThumb = ini.getString(key, null);

		key = "LineSpace";
		style.lineSpace = ini.getFloat(key, defaultLineSpace);

		key = "SectSpace";
		style.sectSpace = ini.getFloat(key, defaultSectSpace);

		key = "IndentChar";
		// The indent default is a fixed 2, independent of screen size.
		style.indentChar = ini.getFloat(key, 2);

		return style;
	}

	private void setPrefs(SharedPreferences prefs)
	{
		this.prefs = prefs;
	}

	public void setLineSpace(float line)
	{
		lineSpace = line;
		Util.setSetting(prefs, "LineSpace", lineSpace);
	}

	public void setSectSpace(float space)
	{
		sectSpace = space;
		Util.setSetting(prefs, "SectSpace", sectSpace);
	}

	public void setIndentChar(float indentChar)
	{
		this.indentChar = indentChar;
		Util.setSetting(prefs, "IndentChar", this.indentChar);
	}
}
