/*
 * Switches MIUI's dark status-bar font by reflection. The flag value is read from MIUI's own
 * LayoutParams class and applied either through Window.setExtraFlags or through the extraFlags
 * field of a LayoutParams. On other systems the class, field or method is missing, and the caught
 * Throwable turns into false.
 */
package rom;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * MIUI: the dark status bar font is an extra window flag of MIUI's own LayoutParams.
 */
public class MiuiStatusBarHelper {

	private static int getDarkModeFlag() throws Exception {
		Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
		Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
		// The field is static, so the object passed to getInt is ignored.
		return field.getInt(layoutParams);
	}

	/**
	 * 设置MIUI状态栏字体颜色
	 *
	 * @param isFontColorDark 字体颜色;深灰:true 白色:false
	 * @return 设置成功，或失败(非MIUI系统)
	 */
	public static boolean setMiuiDarkFont(Window window, boolean isFontColorDark) {
		if (window == null) return false;
		try {
			int darkModeFlag = getDarkModeFlag();
			Method extraFlagField = window.getClass().getMethod("setExtraFlags", int.class, int.class);
			// setExtraFlags takes a value and a mask. Passing the flag as the mask touches only
			// that bit: the flag sets it, and 0 clears it.
			extraFlagField.invoke(window, isFontColorDark ? darkModeFlag : 0, darkModeFlag);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Same as the Window overload, for a view added to the window manager with the given params.
	 */
	public static boolean setMiuiDarkFont(WindowManager wm, WindowManager.LayoutParams params, View decorView, boolean isFontColorDark) {
		if (params == null) return false;
		try {
			int darkModeFlag = getDarkModeFlag();
			// extraFlags is looked up on the platform LayoutParams and must exist there; otherwise
			// NoSuchFieldException leads to false.
			Field extraFlags = WindowManager.LayoutParams.class.getField("extraFlags");
			int flags = extraFlags.getInt(params);
			// Only the dark-mode bit changes, and the other extra flags keep their values.
			extraFlags.setInt(params, isFontColorDark ? (flags | darkModeFlag) : (flags & ~darkModeFlag));
			// As with Flyme, a detached view only gets its params changed, and true is still
			// returned.
			if (wm != null && decorView != null && decorView.getParent() != null) {
				wm.updateViewLayout(decorView, params);
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
