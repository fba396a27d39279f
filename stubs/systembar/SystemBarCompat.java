/*
 * Stand-in for the Aliyun OS system-bar compat library: this host has no Aliyun system bar, so no
 * manager is found (SystemBarManagerHelper then tries the next ROM) and the vendor font flag adds
 * nothing to the stock flags.
 */
package systembar;

import android.view.Window;

public class SystemBarCompat {

    public static class SystemBarFlags {
        public static final int DARK_FONT_FLAG = 0;
    }

    public static class SystemBarManager {

        /** The system-bar manager of the window's system, or null where there is none. */
        public static Object getSystemBarManager(Window window) {
            return null;
        }

        public static void setDarkFont(Object manager, Window window, boolean isFontColorDark) {
            if (manager == null) {
                throw new IllegalStateException("no system bar manager");
            }
        }
    }
}
