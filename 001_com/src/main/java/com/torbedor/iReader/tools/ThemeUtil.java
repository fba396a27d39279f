/*
 * Fetches backgrounds from ThemeManager's current theme. The global background drawable serves the
 * title bar, the status bar and any view passed in, and the window background colour is wrapped as
 * a ColorDrawable. Each call asks ThemeManager anew, so a theme switch shows on the next call.
 */
package com.torbedor.iReader.tools;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.xincao.kuaidiankanshu.R;

/**
 * Backgrounds of the current theme for bars and pages.
 */
public class ThemeUtil {

	/** The theme's background picture or colour, shared by the title and status bars. */
	public static Drawable getThemeBackground() {
		return ThemeManager.getInstance().getDrawable(R.drawable.theme_global_view_background);
	}

	public static Drawable getTitleBarBackground() {
		return getThemeBackground();
	}

	public static Drawable getStatusBarBackground() {
		return getThemeBackground();
	}

	/** The plain colour behind page content. */
	public static Drawable getContentBackground() {
		return new ColorDrawable(ThemeManager.getInstance().getColor(R.color.theme_window_background_color));
	}

	public static void setViewBackground(View view) {
		if (view != null) {
			// A null view is ignored.
			view.setBackgroundDrawable(getThemeBackground());
		}
	}

	/**
	 * Whether the status bar needs a dark cover to keep its white text readable: on the
	 * picture themes, not on the default and night themes.
	 */
	public static boolean needAddStatusCover() {
		// The answer rests on isDarkTheme alone.
		return !ThemeManager.getInstance().isDarkTheme();
	}
}
