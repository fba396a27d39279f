/*
 * Sorts the app's current resource locale into simplified Chinese, traditional Chinese or other,
 * and answers whether traditional text should be used.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.torbedor.iReader.app.APP;

import java.util.Locale;

public class LanguageUtil {
    public static final int CHINESE_SIMPLIFIED = 1;
    public static final int CHINESE_TRADITIONAL = 2;
    public static final int LANGUAGE_OTHER = 3;

    public static int getLanguage() {
        Resources resources = APP.getResources();
        Configuration config = resources.getConfiguration();
        int language = LANGUAGE_OTHER;
        // Locale equality compares language and country exactly, so a locale with another country,
        // such as zh_HK, falls through to LANGUAGE_OTHER.
        if (config.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            return CHINESE_SIMPLIFIED;
        }
        if (config.locale.equals(Locale.TRADITIONAL_CHINESE)) {
            return CHINESE_TRADITIONAL;
        }
        if (config.locale.equals(Locale.TAIWAN)) {
            return CHINESE_TRADITIONAL;
        }
        return language;
    }

    public static boolean isTraditional() {
        int language = getLanguage();
        // Any non-Chinese locale counts as simplified, so this returns true only for the
        // traditional or Taiwan locales matched above.
        if (language == LANGUAGE_OTHER) {
            language = CHINESE_SIMPLIFIED;
        }
        return language == CHINESE_TRADITIONAL;
    }
}
