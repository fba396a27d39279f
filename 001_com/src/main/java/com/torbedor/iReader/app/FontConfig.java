/*
 * Keeps the installed fonts as one JSON object that maps each name to {path, type}, plus a
 * Typeface cache per name that fills on first use. The whole object is saved as a string under
 * KEY_FONTS through SPHelper. addFont replaces an entry, clears its cached Typeface and saves the
 * whole object again. getFonts builds the name-to-path map that getFontList and getFontName read
 * from. The methods that touch the shared JSON object or the cache lock the instance.
 */
package com.torbedor.iReader.app;

import android.graphics.Typeface;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fonts the user installed: name, file and type (0 Chinese, 1 western/serif), kept in the
 * app's preferences. Type 2 asks for all of them.
 */
public class FontConfig {

    private static final String KEY_FONTS = "font_config_fonts";
    private static final int TYPE_ALL = 2;

    private static FontConfig sInstance;

    private final JSONObject fonts;
    private final ArrayMap<String, Typeface> typefaces = new ArrayMap<String, Typeface>();

    private FontConfig() {
        JSONObject saved;
        // A missing value reads as "{}", and a saved string that does not parse falls back to an
        // empty registry instead of failing the singleton.
        try {
            saved = new JSONObject(SPHelper.getInstance().getString(KEY_FONTS, "{}"));
        } catch (Exception e) {
            saved = new JSONObject();
        }
        fonts = saved;
    }

    public static synchronized FontConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FontConfig();
        }
        return sInstance;
    }

    public synchronized void addFont(String name, String path, int type) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) {
            return;
        }
        try {
            // put replaces any entry of the same name, so adding a name twice keeps only the
            // second path and type.
            fonts.put(name, new JSONObject().put("path", path).put("type", type));
            // Dropping the cached Typeface makes the next getTypeface load the new file instead of
            // the old one.
            typefaces.remove(name);
            SPHelper.getInstance().setString(KEY_FONTS, fonts.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized boolean hasFont(String name) {
        return name != null && fonts.has(name);
    }

    public boolean isFontInstalled(String name) {
        return hasFont(name);
    }

    /**
     * Name to file of the fonts of type (2: all).
     */
    public synchronized ArrayMap<String, String> getFonts(int type) {
        ArrayMap<String, String> result = new ArrayMap<String, String>();
        Iterator<String> names = fonts.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject font = fonts.optJSONObject(name);
            // optInt gives 0 for a missing type, so such entries count as type 0, while type 2
            // matches every entry.
            if (font != null && (type == TYPE_ALL || font.optInt("type") == type)) {
                result.put(name, font.optString("path"));
            }
        }
        return result;
    }

    public synchronized List<String> getFontList() {
        return new ArrayList<String>(getFonts(TYPE_ALL).keySet());
    }

    /**
     * The name a font file was installed under, or null.
     */
    public synchronized String getFontName(String path) {
        ArrayMap<String, String> all = getFonts(TYPE_ALL);
        for (int i = 0; i < all.size(); i++) {
            // valueAt comes from optString and is never null, so a null path matches nothing and
            // the method returns null.
            if (all.valueAt(i).equals(path)) {
                return all.keyAt(i);
            }
        }
        return null;
    }

    /**
     * The typeface of an installed font; the default one for an unknown name or a missing file.
     */
    public synchronized Typeface getTypeface(String name) {
        JSONObject font = name == null ? null : fonts.optJSONObject(name);
        // The file is checked on every call, before the cache is consulted, so a font whose file
        // was deleted yields Typeface.DEFAULT even if it was cached.
        if (font == null || !new File(font.optString("path")).exists()) {
            return Typeface.DEFAULT;
        }
        Typeface typeface = typefaces.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromFile(font.optString("path"));
            } catch (Exception e) {
                // A file that fails to load caches DEFAULT under its name, so it is not retried
                // until addFont replaces the entry.
                typeface = Typeface.DEFAULT;
            }
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
