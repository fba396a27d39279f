/*
 * Reads one layout preference file into a LayoutConfig for a given read mode and writes padding
 * changes back to it. The private constructor first picks padding defaults from the device's
 * screen size and stores them in static fields. load() then uses those fields as fallbacks for
 * one-page mode. Because the fields are shared, each new instance overwrites them. load() reads
 * the bar settings, then the padding, margin and real-book values from the chosen mode's key set,
 * and keeps the preferences handle so the padding setters can persist changes.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class LayoutConfig {

    /**
     * Read mode codes accepted by load(). There is no value 2, and any code other than these three
     * leaves padding, margins and realBook at their zero or false defaults.
     */
    public static final int MODE_ONE = 0;
    public static final int MODE_TWO = 1;
    public static final int MODE_SCROLL = 3;
    public static final float DEFAULT_PADDING_SMALL  = 0.04f;
    public static final float DEFAULT_PADDING_MEDIUM = 0.1f;
    public static final float DEFAULT_PADDING_LARGE  = 0.15f;
    
    public static final float DEFAULT_PADDING_SMALL_TWO  = 0.04f;
    public static final float DEFAULT_PADDING_MEDIUM_TWO = 0.1f;
    public static final float DEFAULT_PADDING_LARGE_TWO  = 0.15f;
    
    public static final float DEFAULT_PADDING_SMALL_THREE  = 0.04f;
    public static final float DEFAULT_PADDING_LARGE_THREE  = 0.15f;
    public static final float DEFAULT_PADDING_XL  = 0.2f;
    
    public static final float DEFAULT_MARGIN_SMALL = 0.03f;
    public static final float DEFAULT_INFO_HEIGHT = 0.15f;
    
    public static final float DEFAULT_MARGIN_XL = 0.2f;

	public static final float DEFAULT_PADDING_TINY     = 0.04f;
	public static final float DEFAULT_PADDING_XXL      = 0.2f;
	
	public static final float DEFAULT_PADDING_XXL_TWO      = 0.2f;
	public static final float DEFAULT_PADDING_TINY_TWO     = 0.03f;
	
	public static final float DEFAULT_PADDING_XXL_THREE      = 0.2f;
	
	public static final float DEFAULT_PADDING_XXL_FOUR      = 0.2f;
    
    /**
     * Fallbacks for one-page padding, overwritten by each constructor call according to screen
     * size.
     */
    private static float defaultPaddingHorizontal = DEFAULT_PADDING_MEDIUM;
	private static float defaultPaddingVertical = DEFAULT_PADDING_MEDIUM;
	
	/**
	 * Public screen padding values, also set per screen size by the constructor; these initial
	 * values hold only until the first LayoutConfig is built.
	 */
	public static float screenPaddingHorizontal = DEFAULT_PADDING_TINY;
	public static float screenPaddingHorizontalLarge = DEFAULT_PADDING_LARGE;
	public static float screenPaddingVertical = DEFAULT_PADDING_TINY;
	public static float screenPaddingVerticalLarge = DEFAULT_PADDING_LARGE;

	private SharedPreferences prefs;
	public String name;
	public String thumb;
	public boolean showSysBar;
	public boolean showInfoBar;
	public int readMode;
	public boolean realBook;
	public float paddingLeft;
	public float paddingRight;
	public float paddingTop;
	public float paddingBottom;
	public float marginLeft;
	public float marginRight;
	public float marginTop;
	public float marginBottom;
	public float infoBarHeight;



	private LayoutConfig()
	{
        // Three to six inch screens and unmatched sizes get medium defaults (0.1) and small screen
        // padding. Seven inch screens get 0.15 defaults and ten inch screens 0.2; both use 0.2 for
        // the large paddings and 0.03 for vertical screen padding.
        switch (DeviceInfor.getScreenInch()) {
            case THREE:
            case FOUR:
            case FIVE:
            case SIX:
            	defaultPaddingHorizontal = DEFAULT_PADDING_MEDIUM;
            	defaultPaddingVertical = DEFAULT_PADDING_MEDIUM;
            	
            	screenPaddingHorizontal = DEFAULT_PADDING_SMALL;
            	screenPaddingHorizontalLarge = DEFAULT_PADDING_LARGE;
            	screenPaddingVertical = DEFAULT_PADDING_SMALL;
            	screenPaddingVerticalLarge = DEFAULT_PADDING_LARGE;
                break;
            case SEVEN:
            	defaultPaddingHorizontal = DEFAULT_PADDING_LARGE;
            	defaultPaddingVertical = DEFAULT_PADDING_LARGE;
            	
            	screenPaddingHorizontal = DEFAULT_PADDING_SMALL;
            	screenPaddingHorizontalLarge = DEFAULT_PADDING_XL;
            	screenPaddingVertical = DEFAULT_MARGIN_SMALL;
            	screenPaddingVerticalLarge = DEFAULT_PADDING_XL;
                break;
            case TEN:
            	defaultPaddingHorizontal = DEFAULT_PADDING_XL;
            	defaultPaddingVertical = DEFAULT_PADDING_XL;
            	
            	screenPaddingHorizontal = DEFAULT_PADDING_SMALL;
            	screenPaddingHorizontalLarge = DEFAULT_PADDING_XL;
            	screenPaddingVertical = DEFAULT_MARGIN_SMALL;
            	screenPaddingVerticalLarge = DEFAULT_PADDING_XL;
                break;
            default:
            	defaultPaddingHorizontal = DEFAULT_PADDING_MEDIUM;
            	defaultPaddingVertical = DEFAULT_PADDING_MEDIUM;
            	
            	screenPaddingHorizontal = DEFAULT_PADDING_SMALL;
            	screenPaddingHorizontalLarge = DEFAULT_PADDING_LARGE;
            	screenPaddingVertical = DEFAULT_PADDING_SMALL;
            	screenPaddingVerticalLarge = DEFAULT_PADDING_LARGE;
                break;
        }
        
	}

	public static LayoutConfig load(String file, int readMode)
	{
		LayoutConfig result = new LayoutConfig();

		SharedPreferences ini = APP.getAppContext().getSharedPreferences(file,
				APP.getPreferenceMode());
		// Kept so that setHorizontalPadding and setVerticalPadding write to the same file this
		// config was read from.
		result.setPreferences(ini);
		String name = ini.getString("LayoutName", "@string/custom");
		result.name = APP.getString(name, name);
		// Null when the file has no LayoutThumb key.
		result.thumb = ini.getString("LayoutThumb", null);
		result.showSysBar = ini.getBoolean("ShowSysBar", false);
		result.showInfoBar = ini.getBoolean("ShowInfoBar", true);
		// The info bar height key is shared by every read mode and defaults to 0.15.
		result.infoBarHeight = ini.getFloat("InfoBarHEIGHT", DEFAULT_INFO_HEIGHT);
		// Only one-page mode uses the screen-size defaults. On a seven inch device, a missing
		// PaddingLOne gives 0.15, while a missing PaddingLTwo or PaddingLScroll gives 0.1.
		// Real-book defaults to true for the paged modes and false for scrolling.
		switch (readMode)
		{
		case MODE_ONE:
			result.realBook = ini.getBoolean("RealBookOne", Boolean.valueOf(true));
			result.paddingLeft = ini.getFloat("PaddingLOne", defaultPaddingHorizontal);
			result.paddingRight = ini.getFloat("PaddingROne", defaultPaddingHorizontal);
			result.paddingTop = ini.getFloat("PaddingTOne", defaultPaddingVertical);
            result.paddingBottom = ini.getFloat("PaddingBOne", defaultPaddingVertical);
            result.marginLeft = ini.getFloat("MarginLOne", 0.1f);
            result.marginRight = ini.getFloat("MarginROne", 0.1f);
            result.marginTop = ini.getFloat("MarginTOne", 0.0f);
            result.marginBottom = ini.getFloat("MarginBOne", 0.0f);
			break;
		case MODE_TWO:
			result.realBook = ini.getBoolean("RealBookTwo", Boolean.valueOf(true));
			result.paddingLeft = ini.getFloat("PaddingLTwo", DEFAULT_PADDING_MEDIUM);
			result.paddingRight = ini.getFloat("PaddingRTwo", DEFAULT_PADDING_MEDIUM);
			result.paddingTop = ini.getFloat("PaddingTTwo", DEFAULT_PADDING_MEDIUM);
            result.paddingBottom = ini.getFloat("PaddingBTwo", DEFAULT_PADDING_MEDIUM);
            result.marginLeft = ini.getFloat("MarginLTwo", 0.1f);
            result.marginRight = ini.getFloat("MarginRTwo", 0.1f);
            result.marginTop = ini.getFloat("MarginTTwo", 0.0f);
            result.marginBottom = ini.getFloat("MarginBTwo", 0.0f);
			break;
		case MODE_SCROLL:
			result.realBook = ini.getBoolean("RealBookScroll", Boolean.valueOf(false));
			result.paddingLeft = ini.getFloat("PaddingLScroll", DEFAULT_PADDING_MEDIUM);
			result.paddingRight = ini.getFloat("PaddingRScroll", DEFAULT_PADDING_MEDIUM);
			result.paddingTop = ini.getFloat("PaddingTScroll", DEFAULT_PADDING_MEDIUM);
            result.paddingBottom = ini.getFloat("PaddingBScroll", DEFAULT_PADDING_MEDIUM);
            result.marginLeft = ini.getFloat("MarginLScroll", 0.1f);
            result.marginRight = ini.getFloat("MarginRScroll", 0.1f);
            result.marginTop = ini.getFloat("MarginTScroll", 0.0f);
            result.marginBottom = ini.getFloat("MarginBScroll", 0.0f);
			break;
		}
		return result;
	}

	private void setPreferences(SharedPreferences ini)
	{
		this.prefs = ini;
	}

	/**
	 * Writes the value under the left and right keys of all three modes, so switching read mode
	 * keeps the same horizontal padding. Only the padding fields of this instance change; margins
	 * are untouched.
	 */
	public void setHorizontalPadding(float targetPadding)
	{
		this.paddingLeft = targetPadding;
		this.paddingRight = targetPadding;

		Util.setSetting(prefs, "PaddingLOne", targetPadding);
		Util.setSetting(prefs, "PaddingROne", targetPadding);
		Util.setSetting(prefs, "PaddingLTwo", targetPadding);
		Util.setSetting(prefs, "PaddingRTwo", targetPadding);
		Util.setSetting(prefs, "PaddingLScroll", targetPadding);
		Util.setSetting(prefs, "PaddingRScroll", targetPadding);
	}

	/**
	 * Works like setHorizontalPadding for top and bottom. For example, 0.1 is stored under the six
	 * top and bottom padding keys of the one-page, two-page and scroll modes.
	 */
	public void setVerticalPadding(float targetPadding)
	{
		this.paddingTop = targetPadding;
		this.paddingBottom = targetPadding;

		Util.setSetting(prefs, "PaddingTOne", targetPadding);
		Util.setSetting(prefs, "PaddingBOne", targetPadding);
		Util.setSetting(prefs, "PaddingTTwo", targetPadding);
		Util.setSetting(prefs, "PaddingBTwo", targetPadding);
		Util.setSetting(prefs, "PaddingTScroll", targetPadding);
		Util.setSetting(prefs, "PaddingBScroll", targetPadding);
	}

}
