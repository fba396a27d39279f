/*
 * Detects two vendor system bar APIs and sets the status bar text color through them.
 * setDarkFontBySystemBarManager returns true only when a manager object is found and setDarkFont
 * completes; any Throwable, including a linkage error from a missing class, yields false.
 * setDarkFontByAliyun returns false when the class cannot be loaded.
 */
package rom;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.torbedor.iReader.app.IreaderApplication;

import systembar.SystemBarCompat.SystemBarFlags;
import systembar.SystemBarCompat.SystemBarManager;

public class SystemBarManagerHelper {
	
    /**
     * 是支持SystemBarManager
     * 
     * @param isFontColorDark 字体颜色;深灰:true 白色:false
     * @return 设置成功，或失败
     */
    public static boolean setDarkFontBySystemBarManager(Activity activity, boolean isFontColorDark) {
        Window window = activity.getWindow();
        try {
            Object manager = SystemBarManager.getSystemBarManager(window);
            if (manager != null) {
                SystemBarManager.setDarkFont(manager, window, isFontColorDark);
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean setDarkFontByAliyun(View decorView, boolean isFontColorDark) {
        try {
            Class<?> manager = IreaderApplication.getInstance().getClassLoader()
                    .loadClass("com.aliyun.ams.systembar.SystemBarColorManager");
            if (manager != null) {
                if (isFontColorDark) {
                    // The M check implies the JELLY_BEAN one, so dark text is applied only on M
                    // and later; below M nothing changes, but true is still returned.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android M系统
                        // Combines the vendor dark-font flag with the standard light-status-bar
                        // and fullscreen flags, replacing any other visibility bits.
                        decorView.setSystemUiVisibility(
                                SystemBarFlags.DARK_FONT_FLAG | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // 深色字体
                    }
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // 浅色字体
                }
                return true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
