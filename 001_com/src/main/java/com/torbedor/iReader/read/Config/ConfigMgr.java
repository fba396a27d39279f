/*
 * Holds the reader's configuration as a lazily created singleton: it builds the theme, style and
 * layout catalogues from the theme preference files and caches the read, general and
 * last-read-style configurations. load() fills the three catalogues first, then the read and
 * general configs. Each getter for a cached config loads it on first use if load() has not run
 * yet. The catalogues are scanned from the shared-preferences directory, sorted with OrderedItem's
 * ordering and kept in insertion-ordered maps keyed by file name without extension. saveToZipFile
 * bundles three preference files into one archive.
 */
package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ZipUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigMgr
{
	private static ConfigMgr instance;

	private Config_Read readConfig;
	private Config_General generalConfig;
	private LastReadStyle userConfig;

	public boolean mBakDBBookOpening;
	/**
	 * Names accepted by isValidedThemes. Only files with these base names enter the theme
	 * catalogue, and Config_General falls back to the default style when the stored one is not
	 * listed here.
	 */
	private static final String[] BUILT_IN_THEMES = { ReadDefaults.THEME_BG1, ReadDefaults.THEME_BG2, ReadDefaults.THEME_BG3,
			ReadDefaults.THEME_BG_HUYAN, ReadDefaults.DEFAULT_READ_STYLE, "theme_user" };


	/**
	 * These maps keep the order in which loadThemes inserts items, so iterating them yields the
	 * order Collections.sort produced.
	 */
	private Map<String, OrderedItem> themes = new LinkedHashMap<String, OrderedItem>();
	private Map<String, OrderedItem> styles = new LinkedHashMap<String, OrderedItem>();
	private Map<String, OrderedItem> layouts = new LinkedHashMap<String, OrderedItem>();

	private ConfigMgr()
	{
	}

	public static ConfigMgr getInstance()
	{
		if (instance == null)
			instance = new ConfigMgr();
		return instance;
	}

	public void load()
	{
		loadThemes();
		loadReadConfig();
		loadGeneralConfig();
	}

	/**
	 * Returns true only when ZipUtil.zip returns without throwing; any exception is caught and
	 * reported as false. The three XML paths are built from the shared-preferences directory
	 * without checking that the files exist.
	 */
	public boolean saveToZipFile(String zipPath)
	{

		boolean result = false;

		List<String> fileList = new ArrayList<String>();

		fileList.add(PATH.getSharePrefsDir() + "ReadSetting.xml");
		fileList.add(PATH.getSharePrefsDir() + "theme_user.xml");
		fileList.add(PATH.getSharePrefsDir() + "GeneralSetting.xml");

		try
		{
			ZipUtil.zip(fileList, zipPath);
			result = true;
		}
		catch (Exception e)
		{

		}
		return result;
	}

	public DayTheme getConfigReadTheme(String style)
	{
		if (readConfig == null)
			loadReadConfig();
		return readConfig.getConfigReadTheme(style);
	}

	public ReadStyle getConfigReadStyle(String style)
	{
		if (readConfig == null)
			loadReadConfig();
		return readConfig.getConfigReadStyle(style);
	}

	public LayoutConfig getConfigReadLayout(String layout)
	{
		if (readConfig == null)
			loadReadConfig();
		return readConfig.getConfigReadLayout(layout);
	}

	public Config_Read getReadConfig()
	{
		if (readConfig == null)
			loadReadConfig();
		return readConfig;
	}

	public Config_General getGeneralConfig()
	{
		if (generalConfig == null)
			loadGeneralConfig();
		return generalConfig;
	}

	public LastReadStyle getConfig_UserStore()
	{
		if (userConfig == null)
			initUserConfig();
		return userConfig;
	}

	private void initUserConfig()
	{
		userConfig = LastReadStyle.load();
	}

	private void loadReadConfig()
	{
		readConfig = Config_Read.load();
	}

	private void loadGeneralConfig()
	{
		generalConfig = Config_General.load();
	}

	private synchronized void loadThemes()
	{
		// These local lists shadow the fields of the same name. Items are gathered here, sorted,
		// then copied into the field maps.
		final ArrayList<OrderedItem> themes = new ArrayList<OrderedItem>();
		final ArrayList<OrderedItem> styles = new ArrayList<OrderedItem>();
		final ArrayList<OrderedItem> layouts = new ArrayList<OrderedItem>();
		File themeDir = new File(PATH.getSharePrefsDir());
		// The filter only collects the theme entries; no file is listed.
		themeDir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename)
			{
				if (filename.startsWith("theme"))
				{

					// The user theme file gets fixed values instead of having its keys read: an
					// empty thumbnail path and order -1000. It is added to styles and layouts
					// unconditionally, and to themes because theme_user is in the built-in list.
					if ("theme_user".equals(FILE.getNameNoPostfix(filename)))
					{
						OrderedItem item = new OrderedItem();
						item.thumb = item.thumb = FILE.getNameNoPostfix(filename);
						item.name = "@string/custom";
						item.path = "";
						item.order = -1000;
						if (isValidedThemes(item.thumb))
							themes.add(item);
						styles.add(item);
						layouts.add(item);
					}
					else
					{
						SharedPreferences ini = APP.getAppContext().getSharedPreferences(FILE.getNameNoPostfix(filename),
								APP.getPreferenceMode());
						// A file can contribute to any mix of the three catalogues, depending on
						// which name keys it contains; only theme entries also require a built-in
						// name.
						if (ini.contains("DayThemeName"))
						{
							OrderedItem item = new OrderedItem();
							item.thumb = FILE.getNameNoPostfix(filename);
							item.name = ini.getString("DayThemeName", "@string/custom");
							item.path = ini.getString("DayThumb", "");
							item.order = ini.getInt("ThemeWeight", 0);
							if (isValidedThemes(item.thumb))
								themes.add(item);
						}

						if (ini.contains("StyleName"))
						{
							OrderedItem item = new OrderedItem();
							item.thumb = FILE.getNameNoPostfix(filename);
							item.name = ini.getString("StyleName", "@string/custom");
							item.path = ini.getString("StyleThumb", "");
							item.order = ini.getInt("StyleWeight", 0);
							styles.add(item);
						}

						if (ini.contains("LayoutName"))
						{
							OrderedItem item = new OrderedItem();
							item.thumb = FILE.getNameNoPostfix(filename);
							item.name = ini.getString("LayoutName", "@string/custom");
							item.order = ini.getInt("LayoutWeight", 0);
							layouts.add(item);
						}
					}
				}

				return false;
			}
		});

		// The same sort-then-copy step runs for each catalogue. Putting into the LinkedHashMap
		// keeps the sorted order, and a repeated key would keep its first position but take the
		// later item.
		Collections.sort(themes);
		for (int i = 0, j = themes.size(); i < j; i++)
		{
			OrderedItem item = themes.get(i);
			if (item != null)
				this.themes.put(item.thumb, item);
		}

		Collections.sort(styles);
		for (int i = 0, j = styles.size(); i < j; i++)
		{
			OrderedItem item = styles.get(i);
			if (item != null)
				this.styles.put(item.thumb, item);
		}

		Collections.sort(layouts);
		for (int i = 0, j = layouts.size(); i < j; i++)
		{
			OrderedItem item = layouts.get(i);
			if (item != null)
				this.layouts.put(item.thumb, item);
		}
	}

	public static boolean isValidedThemes(String theme)
	{
		List<String> builtInThemes = Arrays.asList(BUILT_IN_THEMES);
		return builtInThemes.contains(theme);
	}

	public Map<String, OrderedItem> getThemes()
	{
		return themes;
	}

	public Map<String, OrderedItem> getStyles()
	{
		return styles;
	}

	public Map<String, OrderedItem> getLayouts()
	{
		return layouts;
	}

}
