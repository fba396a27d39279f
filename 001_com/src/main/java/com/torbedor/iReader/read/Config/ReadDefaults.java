/*
 * Holds constant names and numbers for reading defaults: theme and layout preference file names,
 * plus default gaps, counts, font level and sizes.
 */
package com.torbedor.iReader.read.Config;

public class ReadDefaults
{
	/**
	 * Used by Config_General as the fallback read style, and listed among ConfigMgr's built-in
	 * themes.
	 */
	public static final String DEFAULT_READ_STYLE = "theme_pager";
	public static final String THEME_BG1 = "theme_bg1";
	public static final String THEME_BG2 = "theme_bg2";
	public static final String THEME_BG3 = "theme_bg3";
	public static final String THEME_BG_HUYAN = "theme_bg_huyan";
	public static final String LAYOUT_PHONE35 = "theme_layout_phone35";
	public static final String LAYOUT_PAD70 = "theme_layout_pad70";
	public static final String LAYOUT_PAD100 = "theme_layout_pad100";
	/**
	 * The _ALT names hold the same strings as the three names above them.
	 */
	public static final String LAYOUT_PHONE35_ALT = "theme_layout_phone35";
	public static final String LAYOUT_PAD70_ALT = "theme_layout_pad70";
	public static final String LAYOUT_PAD100_ALT = "theme_layout_pad100";

	public static final int DEFAULT_LINE_GAP = 10;
	public static final int DEFAULT_COLUMN_COUNT = 1;
	public static final int DEFAULT_PAGE_GAP = 10;
	public static final int DEFAULT_FONT_LEVEL = 3;
	public static final int DEFAULT_TEXT_SIZE = 12;
	public static final int DEFAULT_MAX_PERCENT = 100;

	public static final int DEFAULT_ROW_COUNT = 4;
	public static final int DEFAULT_MARGIN_SIZE = 15;
	
}
