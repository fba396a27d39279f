/*
 * Applies dark or light status bar text on ColorOS by setting system UI visibility, on either a
 * window or a decor view. Each overload returns false only when the ColorBuild class is missing,
 * and true otherwise, whether or not a flag was set. On M and later the standard flags are applied
 * last, and since setSystemUiVisibility replaces all bits, that call's value is what remains.
 */
package rom;

import android.os.Build;
import android.view.View;
import android.view.Window;

public class ColorOsStatusBarHelper {
	/**
	 * Sdk level
	 */
	public static final int JELLY_BEAN_SDK = 16;
	/**
	 * 是支持ColorOS是否支持
	 * 
	 * @param isFontColorDark
	 *            字体颜色;深灰:true 白色:false
	 * @return 设置成功，或失败
	 */
	public static boolean setColorOsDarkFont(Window window, boolean isFontColorDark) {
		try {
			Class.forName("com.color.os.ColorBuild");
		} catch (ClassNotFoundException e) {
			return false;
		}
		
		if (isFontColorDark) {
			// Dark text below API 16 sets no flag, yet the method still returns true.
			if (Build.VERSION.SDK_INT >= JELLY_BEAN_SDK) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| 0x00000010); // 0x10: ColorOS深色字体标志
			}
		} else {
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StatusBarFlagHelper.setDarkFontFlag(window, isFontColorDark);
		}
		return true;
	}

	/**
	 * 是支持ColorOS是否支持
	 * 
	 * @param isFontColorDark
	 *            字体颜色;深灰:true 白色:false
	 * @return 设置成功，或失败
	 */
	public static boolean setColorOsDarkFont(View decorView, boolean isFontColorDark) {
		try {
			Class.forName("com.color.os.ColorBuild");
		} catch (ClassNotFoundException e) {
			return false;
		}
		
		if (isFontColorDark) {
			if (Build.VERSION.SDK_INT >= JELLY_BEAN_SDK) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| 0x00000010); // 0x10: ColorOS深色字体标志
			}
		} else {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StatusBarFlagHelper.setDarkFontFlag(decorView, isFontColorDark);
		}
		return true;
	}
}
