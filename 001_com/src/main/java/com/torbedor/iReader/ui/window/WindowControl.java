/*
 * Keeps an insertion-ordered registry of AbsWindow views keyed by id, and attaches each one
 * full-size to the fragment's root view when a fragment was given, or to the activity content
 * otherwise. show builds a window and registers it under the static lock. The shared listener
 * forwards open events to the window's status listener, and on close it posts a removal that
 * detaches the view and drops the map entry. Back-key dispatch and isWindowTopMenu treat the last
 * map entry as the topmost window, and the menu queries only check which ids are present.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 窗口控制实现类
 */
public class WindowControl implements IWindowControl {
    /**
     * Static, so a single lock is shared by every WindowControl instance; addWindow and the posted
     * removal both hold it while they touch the map and the view tree.
     */
    public static final ReentrantLock Lock = new ReentrantLock();
    private Activity activity;
    private BaseFragment fragment;
    /**
     * Insertion order matters: the last entry is the most recently added window, which dispathKey
     * closes and isWindowTopMenu inspects.
     */
    private LinkedHashMap<Integer, AbsWindow> windows;
    private FrameLayout.LayoutParams windowParams;
    /**
     * addWindow installs this listener on every window it registers.
     */
    private ListenerWindow windowListener = new ListenerWindow() {
        @Override
        public void onOpen(int id, AbsWindow base) {
            if (base.getListenerWindowStatus() != null) {
                base.getListenerWindowStatus().onOpened(id);
            }
        }

        @Override
        public void onClose(int id, AbsWindow base) {
            // The removal is only posted, so the entry is still in the map when the window's
            // onClosed callback runs just below.
            removeWindow(id);
            if (base.getListenerWindowStatus() != null) {
                base.getListenerWindowStatus().onClosed(id);
            }
        }
    };

    // 当前窗口控制器可能在各种不同地方打开窗口，必须传入一个可用的上下文，方便添加窗口视图
    public WindowControl(Activity mActivity, BaseFragment mFragment) {
        activity = mActivity;
        fragment = mFragment;
        windows = new LinkedHashMap<Integer, AbsWindow>();
        windowParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public WindowControl(Activity mActivity) {
        this(mActivity, null);
    }

    /**
     * The fragment must already be attached here, because its activity is read at construction.
     */
    public WindowControl(BaseFragment mFragment) {
        this(mFragment.getActivity(), mFragment);
    }

    /**
     * 派发按键
     *
     * @return false-未处理,true-已经处理
     */
    @Override
    public boolean dispathKey(KeyEvent event) {
        // With no windows registered, every key is reported as unhandled.
        if (!windows.isEmpty()) {
            AbsWindow base = null;
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    // Only ACTION_DOWN of back is consumed, or of menu when a fragment owns this
                    // controller; the loop walks to the last entry. For example, if ids 3 and then
                    // 7 were added, a back press closes 7 and returns true, while key-up events
                    // return false.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                            || (fragment != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
                        Iterator<Map.Entry<Integer, AbsWindow>> iterator = windows.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, AbsWindow> entry = iterator.next();
                            base = entry.getValue();
                        }

                    }
                    break;
            }

            if (base != null) {
                base.close();
                return true;
            }
        }

        return false;
    }

    public void resetByMultiWindow(boolean isImmersive) {
        for (AbsWindow window : windows.values()) {
            if (window != null) {
                window.resetByMultiWindow(isImmersive);
            }
        }
    }

    public void onMultiWindowModeChanged(boolean inMode) {
        for (AbsWindow window : windows.values()) {
            if (window != null) {
                window.onMultiWindowModeChanged(inMode);
            }
        }
    }

    @Override
    public void show(final int windowId, final AbsWindow base) {
        // build runs before addWindow's duplicate check, so a window shown under an id that is
        // already present is built but never attached or registered.
        if (base != null) {
            LOG.I("LOG", "----------show------------");
            base.build(windowId);
            addWindow(windowId, base);
        }
    }

    @Override
    public void showWithoutAnimation(final int windowId, final AbsWindow window) {

    }

    @Override
    public void dissmiss(final int windowId) {
        // The window is found by view id in the activity's view tree rather than in the map, and
        // the found view is cast to AbsWindow.
        View windowView = activity.getWindow().findViewById(windowId);
        if (windowView != null) {
            AbsWindow base = (AbsWindow) windowView;
            base.close();
        }
    }

    @Override
    public void dismissWithoutAnimation(int windowId) {
        View windowView = activity.getWindow().findViewById(windowId);
        if (windowView != null) {
            AbsWindow base = (AbsWindow) windowView;
            base.closeWithoutAnimation();
        }
    }

    /**
     * This method synchronizes on the instance, not on the static Lock that guards changes to the
     * map.
     */
    @Override
    public synchronized boolean isShowing(int windowId) {
        return windows.containsKey(windowId);
    }


    @Override
    public boolean hasShowWindow() {
        return windows.size() != 0;
    }

    @Override
    public boolean canShowMenu() {
        //对话框窗口显示
        if (windows.containsKey(WindowUtil.ID_WINDOW_MENU))
            return false;
        //弹窗显示
        if (!windows.containsKey(WindowUtil.ID_WINDOW_MENU) && !windows.isEmpty())
            return false;

        return true;
    }

    /**
     * 清空窗口
     */
    public void clear() {
        windows.clear();
    }

    @Override
    public boolean canCloseMenu() {
        return isWindowTopMenu();
    }

    @Override
    public boolean canOpenMenu() {
        // As with canShowMenu, this only answers true for an empty map.
        if (windows.isEmpty()) {
            return true;
        }
        if (windows.containsKey(WindowUtil.ID_WINDOW_MENU)) {
            return false;
        }
        if (windows.size() > 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasShowMenu() {
        return windows.containsKey(WindowUtil.ID_WINDOW_MENU);
    }

    public boolean isWindowTopMenu() {
        Iterator<Map.Entry<Integer, AbsWindow>> iterator = windows
                .entrySet().iterator();
        // On an empty map the key stays -1.
        int key = -1;
        while (iterator.hasNext()) {
            Map.Entry<Integer, AbsWindow> entry = iterator
                    .next();
            key = entry.getKey();
        }

        if (key == WindowUtil.ID_WINDOW_MENU) {
            return true;
        }

        return false;
    }

    @Override
    public AbsWindow getWindow(int menuId) {
        return windows.get(menuId);
    }

    @Override
    public AbsWindow getMenuWindows() {
        return getWindow(WindowUtil.ID_WINDOW_MENU);
    }

    /**
     * 移除窗口
     */
    private void removeWindow(final int windowId) {
        // Runs later on the application handler's thread, under the shared lock.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Lock.lock();
                    AbsWindow window = windows.get(windowId);
                    if (window != null) {
                        LOG.I("LOG", "----------tryCloseWindow------------");
                        // The view is detached from its parent before its children are cleared and
                        // the entry is dropped.
                        ViewGroup parent = (ViewGroup) window.getParent();
                        if (parent != null) {
                            parent.removeView(window);
                        }
                        window.removeAllViewsInLayout();
                        windows.remove(windowId);
                    }
                } catch (Exception e) {
                } finally {
                    Lock.unlock();
                }
            }
        });
    }

    /**
     * 添加窗口
     */
    private void addWindow(int windowId, AbsWindow base) {
        try {
            Lock.lock();
            View windowView = null;
            // 查找是否已存在同id的窗口视图
            if (fragment != null) {
                windowView = fragment.findViewById(windowId);
            } else {
                windowView = activity.getWindow().findViewById(windowId);
            }
            if (windowView == null && windows.get(windowId) == null) {
                windows.put(windowId, base);
                base.setListenerWindow(windowListener);
                if (fragment != null) {
                    ((ViewGroup) fragment.getView()).addView(base, windowParams);
                } else {
                    // Without a fragment, the window is laid over the activity content with
                    // MATCH_PARENT params.
                    activity.addContentView(base, windowParams);
                }
                // onOpen is called only after the view is attached.
                base.onOpen();
            }
        } catch (Exception e) {
            // On failure, the registration is rolled back only if this window was put in the map
            // but never attached.
            if (windows.get(windowId) == base && base.getParent() == null) {
                windows.remove(windowId);
            }
        } finally {
            Lock.unlock();
        }
    }

}
