/*
 * Sets a decor view's system UI visibility to layout-fullscreen, adding the light-status-bar flag
 * when dark text is requested. Each call replaces all other visibility bits, and both overloads
 * always return true.
 */
package rom;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.Window;

/**
 * StatusBar flag
 */
@SuppressLint("InlinedApi")
public class StatusBarFlagHelper {
	/**
	 * 设置状态栏字体颜色是否深色
	 * 
	 * @param isFontColorDark
	 *            字体颜色;深灰:true 白色:false
	 * @return 设置成功，或失败
	 */
	public static boolean setDarkFontFlag(Window window, boolean isFontColorDark) {
		if (isFontColorDark) {
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // 深色字体
		} else {
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // 浅色字体
		}
		return true;
	}

	public static boolean setDarkFontFlag(View decorView, boolean isFontColorDark) {
		if (isFontColorDark) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // 深色字体
		} else {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // 浅色字体
		}
		return true;
	}
}
