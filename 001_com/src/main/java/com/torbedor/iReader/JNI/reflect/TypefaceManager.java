/*
 * Keeps one shared registry that maps lower-cased font names to font files and turns those files
 * into Typeface objects. refreshFonts and addNewFont fill the name-to-file map and the font list,
 * reading each file's name through the shared FontNameReader. Both then call mapZYFonts, so that
 * each ZY- alias also points to the file of its target font once that font is registered.
 * getTypeFace looks a name up in that map and reuses a buffered Typeface or loads one through
 * addFont. If that fails it falls back to built-in Android typefaces or to the configured reading
 * font; fixZYFontName uses the alias table to rewrite names in place.
 */
package com.torbedor.iReader.JNI.reflect;

import android.graphics.Typeface;
import android.os.Environment;

import com.torbedor.iReader.JNI.graphics.ITypefaceManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Font.FontNameReader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TypefaceManager implements ITypefaceManager {

	/**
	 * Upper bound on mTypefaceBuff; once ten Typefaces are held, addFont recycles the oldest entry
	 * instead of growing the list.
	 */
	public static final int TYPEFACE_MAX_CACHE = 10;

	/**
	 * Pairs of ZY- alias and target font name; mapFont lower-cases both, so a file's reported name
	 * must lower-case to the same target string for the alias to reach that file.
	 */
	public static final String[][] FONT_NAME_MAP = new String[][] { { "ZY-HEITI", "方正悠黑" }, { "ZY-FANGSONG", "方正仿宋" }, { "ZY-XIHEITI", "方正悠黑 511M" },
			{ "ZY-KAITI", "方正新楷体" }, { "ZY-SONGTI", "方正新书宋" }, { "ZY-XIAOBIAOSONG", "方正小标宋" }, { "ZY-ZW-SONGTI", "方正新书宋" }, { "ZY-ZW-HEITI", "方正悠黑" },
			{ "ZY-LIBIAN", "方正隶变" }, { "ZY-SERIF", "Noto Serif" }, { "ZY-CODE", "Inconsolata" }, { "ZY-SYMBOL", "Noto Serif" },
			{ "ZY-HANDWRITTEN", "Niconne" }, { "ZY-SANSSERIF-B", "Quattrocento Sans" }, { "ZY-SANSSERIF", "Questrial" } };
	/**
	 * Alias-to-path pairs; refreshFonts registers each alias whose file exists, under the
	 * lower-cased alias itself.
	 */
	public static final String[][] SYSTEM_FONT_NAME_MAP = new String[][] { { "ZY-SYSTEM", "/system/fonts/DroidSansFallback.ttf" }, { "ZY-CODE", "/system/font/DroidSans.ttf" },
			{ "ZY-SERIF", "/system/font/DroidSans.ttf" }, { "ZY-SYMBOL", "/system/font/DroidSans.ttf" } };

	/**
	 * Eager singleton; the private constructor means every caller shares these maps, lists and
	 * cache.
	 */
	private static final TypefaceManager mInstance = new TypefaceManager();

	/**
	 * Lower-cased alias to lower-cased target name, filled by mapFont and never cleared, so
	 * releaseFonts and refreshFonts leave it intact.
	 */
	private HashMap<String, String> mFontNameMap;
	// Map: font name -> font path
	private HashMap<String, File> mFontFileMap;
	/**
	 * Lower-cased names in registration order; addNewFont and refreshFonts append without
	 * checking, so a name can appear twice.
	 */
	private ArrayList<String> mFontList;
	/**
	 * Loaded Typefaces with the File they came from, oldest first.
	 */
	private ArrayList<TypefaceItem> mTypefaceBuff;
	/**
	 * Reader that extracts a font's name from its file; shared by addNewFont and the refreshFonts
	 * scan.
	 */
	private FontNameReader mCurFont;

	public static TypefaceManager getInstance() {
		return mInstance;
	}

	private TypefaceManager() {
		mFontNameMap = new HashMap<String, String>();
		mFontFileMap = new HashMap<String, File>();
		mFontList = new ArrayList<String>();
		mTypefaceBuff = new ArrayList<TypefaceItem>();
		mCurFont = new FontNameReader();
	}

	/**
	 * Registers one file under its lower-cased extracted name and remaps aliases so any alias
	 * targeting that name picks up the file; a null name changes nothing, and exceptions are
	 * printed and swallowed.
	 */
	public void addNewFont(String fontFile) {
		try {
			String fontName;
			fontName = mCurFont.getFontName(fontFile);
			if (fontName != null) {
				fontName = fontName.toLowerCase();
				mFontFileMap.put(fontName, new File(fontFile));
				mFontList.add(fontName);
				mapZYFonts();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the tables from scratch: clears the map and list, scans dir recursively, adds
	 * existing system fonts, then remaps aliases.
	 */
	public void refreshFonts(File dir) {
		FilenameFilter ff;
		mFontFileMap.clear();
		mFontList.clear();
		try {
			// If external storage is not mounted, the method returns here with the tables already
			// cleared, so no system fonts or aliases get registered either; if reading the state
			// throws, the scan goes ahead.
			if (!Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
				return;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		if (dir.exists()) {
			// The filter is used for its side effects: accept registers each font file it can name
			// and returns false, so dir.list collects nothing.
			ff = new FilenameFilter() {

				// Scratch values held by the one filter instance and reused by every accept call,
				// including the nested ones.
				String ttf = null;
				String fontName = null;
				File fontFile = null;

				@Override
				public boolean accept(File dir, String filename) {
					File file = new File(dir, filename);

					if (file.isFile()) {

						ttf = dir + "/" + filename;
						try {
							fontName = mCurFont.getFontName(ttf);
							fontName = fontName.toLowerCase();
							if (fontName == null) {
								return true;
							}
							fontFile = new File(ttf);
							mFontFileMap.put(fontName, fontFile);
							mFontList.add(fontName);
						} catch (Exception e) {
						}
					} else {
						// Directories are walked by listing them with this same filter, which
						// makes the scan recursive.
						file.list(this);
					}
					return false;
				}
			};
			dir.list(ff);
		}

		File tempFile;
		// System fonts go in after the scanned ones, so a scanned font whose name lower-cases to
		// the same alias is overwritten.
		for (int i = 0; i < SYSTEM_FONT_NAME_MAP.length; ++i) {
			tempFile = new File(SYSTEM_FONT_NAME_MAP[i][1]);
			if (tempFile.exists()) {
				mFontFileMap.put(SYSTEM_FONT_NAME_MAP[i][0].toLowerCase(), tempFile);
				mFontList.add(SYSTEM_FONT_NAME_MAP[i][0].toLowerCase());
			}
		}

		// Aliases are remapped only after all files are known, so every target found in the scan
		// can be linked.
		mapZYFonts();
	}

	/**
	 * Empties the file map and list but keeps the alias table and the Typeface buffer.
	 */
	public void releaseFonts() {
		mFontFileMap.clear();
		mFontList.clear();
	}

	/**
	 * Returns the live list; later refreshes change what the caller holds.
	 */
	public List<String> getFontList() {
		return mFontList;
	}

	/**
	 * Looks the name up exactly as given, so only lower-cased names match the map; the three ZY-
	 * names with built-in fallbacks are supported in any case.
	 */
	public boolean isSupportFont(String fontName) {
		return mFontFileMap.containsKey(fontName) || (fontName.compareToIgnoreCase("ZY-CODE") == 0)
				|| (fontName.compareToIgnoreCase("ZY-SERIF") == 0) || (fontName.compareToIgnoreCase("ZY-SYMBOL") == 0);
	}

	/**
	 * Lower-cases each of the first count names and sets result[i] true on a match; non-matching
	 * entries are left untouched, so result should start out false.
	 */
	public void isSupportFont(String[] list, int count, boolean[] result) {
		String name;
		for (int i = 0; i < count; ++i) {
			name = list[i].toLowerCase();

			if (mFontFileMap.containsKey(name) || (name.compareToIgnoreCase("ZY-CODE") == 0)
					|| (name.compareToIgnoreCase("ZY-SERIF") == 0) || (name.compareToIgnoreCase("ZY-SYMBOL") == 0)) {
				System.out.println("support font:" + name);
				result[i] = true;
			}
		}
	}

	@Override
	public boolean isSystemFontSupport(String fontName) {
		return true;
	}
	
	@Override
	public boolean isHyFontSupport(String fontName) {
		return false;
	}
	
	@Override
	public String getHyFontPath(String fontName) {
		return null;
	}
	
	/**
	 * Order of resolution: a null name gives the default for style, then a registered file, then
	 * MONOSPACE, SERIF or SANS_SERIF for the three ZY- names, then the configured font family when
	 * EPUB font change is enabled, then the default for style. style affects only the default
	 * typefaces.
	 */
	@Override
	public Typeface getTypeFace(String name, int style) {
		int i;
		File path;
		Typeface tf = null;

		if (name == null) {
			tf = Typeface.defaultFromStyle(style);
		} else {
			// Keys are lower-cased, so "ZY-CODE" misses here and ends up as MONOSPACE below.
			path = mFontFileMap.get(name);
			if (path != null) {
				for (i = 0; i < mTypefaceBuff.size(); ++i) {
					// Matches by File reference; mapFont gives an alias the same File object as
					// its target, so both names share one buffer entry.
					if (mTypefaceBuff.get(i).file == path) {
						tf = mTypefaceBuff.get(i).tf;
						return tf;
					}
				}
				if (tf == null) {
					// addFont returns null if loading fails, which sends the name on to the
					// fallbacks below.
					tf = addFont(name, path);
				}
			}

			if (tf == null) {
				if (name.compareToIgnoreCase("ZY-CODE") == 0) {
					tf = Typeface.MONOSPACE;
				} else if (name.compareToIgnoreCase("ZY-SERIF") == 0) {
					tf = Typeface.SERIF;
				} else if (name.compareToIgnoreCase("ZY-SYMBOL") == 0) {
					tf = Typeface.SANS_SERIF;
				} else {
					// The configured family name is used as a map key exactly as stored.
					if (ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont) {
						String curFontName = ConfigMgr.getInstance().getReadConfig().mFontFamily;
						File curPath = mFontFileMap.get(curFontName);
						if (curPath != null) {
							for (i = 0; i < mTypefaceBuff.size(); ++i) {
								if (mTypefaceBuff.get(i).file == curPath) {
									tf = mTypefaceBuff.get(i).tf;
									return tf;
								}
							}
							if (tf == null) {
								tf = addFont(name, curPath);
							}
						}
						if (tf == null) {
							tf = Typeface.defaultFromStyle(style);
						}
					} else {
						tf = Typeface.defaultFromStyle(style);
					}
				}
			}
		}
		return tf;
	}

	/**
	 * Rewrites in place: a non-null entry becomes the lower-cased target of its alias, or "" when
	 * it is not a known alias; nulls stay null. Aliases are known only after mapZYFonts has run
	 * once.
	 */
	public void fixZYFontName(String[] list) {

		if (list == null)
			return;

		String name;
		for (int i = 0; i < list.length; ++i) {
			if (list[i] != null) {
				name = list[i].toLowerCase();
				if (mFontNameMap.containsKey(name)) {
					list[i] = mFontNameMap.get(name);
				} else {
					list[i] = "";
				}
			}
		}
	}

	/**
	 * Loads the file and appends it to the buffer; when ten are held, the oldest is removed,
	 * refilled and appended, and hits never reorder entries. If loading throws a RuntimeException,
	 * the buffer is unchanged and null is returned.
	 */
	private Typeface addFont(String name, File path) {
		Typeface tf = null;
		try {
			tf = Typeface.createFromFile(path);

			TypefaceItem tfi;
			if (mTypefaceBuff.size() < TYPEFACE_MAX_CACHE) {
				tfi = new TypefaceItem();
				tfi.file = path;
				tfi.tf = tf;
				mTypefaceBuff.add(tfi);
			} else {
				tfi = mTypefaceBuff.remove(0);
				tfi.file = path;
				tfi.tf = tf;
				mTypefaceBuff.add(tfi);
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return tf;
	}

	private void mapZYFonts() {
		for (int i = 0; i < FONT_NAME_MAP.length; ++i) {
			mapFont(FONT_NAME_MAP[i][0], FONT_NAME_MAP[i][1]);
		}
	}

	/**
	 * Records an alias's target only the first time the alias is seen, but repoints the alias at
	 * the target's file on every call where that file is registered.
	 */
	private void mapFont(String zyFontName, String fontName) {

		File file;
		fontName = fontName.toLowerCase();
		zyFontName = zyFontName.toLowerCase();

		if (!mFontNameMap.containsKey(zyFontName)) {
			mFontNameMap.put(zyFontName, fontName);
		}

		file = mFontFileMap.get(fontName);
		if (file != null) {
			mFontFileMap.put(zyFontName, file);
		}
	}
}
