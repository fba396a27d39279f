/*
 * Contract for a controller that shows, dismisses and looks up windows by integer id, with or
 * without animation. It also routes key events and reports whether the menu window may be shown,
 * opened or closed.
 */
package com.torbedor.iReader.ui.window;

import android.view.KeyEvent;

public interface IWindowControl {
    // 显示窗口
    void show(int id, AbsWindow w);

    // 无动画时，显示窗口
    void showWithoutAnimation(int id, AbsWindow w);

    // 取消对话框
    void dissmiss(int id);

    void dismissWithoutAnimation(int id);

    boolean isShowing(int id);

    AbsWindow getWindow(int id);

    boolean hasShowMenu();

    boolean hasShowWindow();

    boolean dispathKey(KeyEvent event);

    boolean canShowMenu();

    boolean canOpenMenu();

    boolean canCloseMenu();

    AbsWindow getMenuWindows();
}
