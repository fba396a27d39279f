/*
 * Sets or clears Flyme's dark status-bar icon bit in a window's LayoutParams by reflection. The
 * bit is read from a static field and applied to the instance field meizuFlags. Both public
 * overloads catch every Throwable, so on other ROMs the missing fields simply make them return
 * false.
 */
package rom;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Flyme: the dark status bar icons are a bit of Flyme's own meizuFlags in the window's LayoutParams.
 */
public class FlymeStatusBarHelper {

	private static boolean setDarkFlag(WindowManager.LayoutParams lp, boolean isFontColorDark) throws Exception {
		// On systems without these fields getDeclaredField throws NoSuchFieldException, which both
		// callers turn into false.
		Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
		Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
		darkFlag.setAccessible(true);
		meizuFlags.setAccessible(true);
		int bit = darkFlag.getInt(null);
		int value = meizuFlags.getInt(lp);
		// Only the one bit changes. For example, flags 0b0100 with bit 0b1000 become 0b1100 for
		// dark icons and stay 0b0100 for light ones.
		meizuFlags.setInt(lp, isFontColorDark ? (value | bit) : (value & ~bit));
		return true;
	}

	/**
	 * 设置Flyme状态栏图标为深色
	 *
	 * @param isFontColorDark 字体颜色;深灰:true 白色:false
	 * @return 设置成功，或失败(非Flyme系统)
	 */
	public static boolean setFlymeDarkFont(Window window, boolean isFontColorDark) {
		if (window == null) return false;
		try {
			WindowManager.LayoutParams lp = window.getAttributes();
			setDarkFlag(lp, isFontColorDark);
			// The change on the copy of the params takes effect only once they are set back on the
			// window.
			window.setAttributes(lp);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Same as the Window overload, for a view added to the window manager with the given params.
	 */
	public static boolean setFlymeDarkFont(WindowManager wm, WindowManager.LayoutParams params, View decorView, boolean isFontColorDark) {
		if (params == null) return false;
		try {
			setDarkFlag(params, isFontColorDark);
			// The layout is updated only for a view that is attached. Otherwise only the params
			// change, and true is still returned.
			if (wm != null && decorView != null && decorView.getParent() != null) {
				wm.updateViewLayout(decorView, params);
			}
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
