/*
 * Process-wide singleton that keeps a registry of CommonWindow objects keyed by int id. Each
 * window is shown when it is registered and hidden when it is unregistered. It also holds one
 * callback per channel for passing JSON strings along. Each setter replaces the earlier callback,
 * so only the latest listener on a channel receives strings. Strings sent before a setter runs, or
 * after it is cleared with null, are dropped.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.text.TextUtils;

import java.util.LinkedHashMap;

public class BookCityWindowManager {

    private static BookCityWindowManager instance = null;
    /**
     * Windows are kept in registration order; a null window can be stored and still makes the map
     * non-empty.
     */
    private LinkedHashMap<Integer, CommonWindow> windowMap = new LinkedHashMap<Integer, CommonWindow>();

    private BookCityWindowManager() {

    }

    /**
     * Creates the single instance on first use, checking for null again under the class lock
     * before creating it.
     */
    public static BookCityWindowManager getInstance() {
        if (instance == null) {
            synchronized (BookCityWindowManager.class) {
                if (instance == null) {
                    instance = new BookCityWindowManager();
                }
            }
        }

        return instance;
    }

    /**
     * The first registration for an id wins: a duplicate id keeps the stored window and does not
     * show the new one. A null window is recorded but not shown.
     */
    public void registerWindow(int wid, CommonWindow bcWindow) {
        if (!windowMap.containsKey(wid)) {
            windowMap.put(wid, bcWindow);
            if (bcWindow != null) {
                bcWindow.show();
            }
        }
    }

    /**
     * Hides the window passed in, not the one stored under wid, and does so only when wid is
     * registered.
     */
    public void unregisterWindow(int wid, CommonWindow bcWindow) {
        if (windowMap.containsKey(wid)) {
            windowMap.remove(wid);
            bcWindow.hide();
        }
    }

    public boolean isWindowMapEmpty() {
        return windowMap.size() == 0;
    }

    private OnEventCallback windowCallback;

    public void setWindowCallback(OnEventCallback callBack) {
        windowCallback = callBack;
    }

    public static final int WINDOW_TYPE_SECOND = 0x0002;
    public static final int WINDOW_TYPE_THIRD = 0x0003;
    public static final int WINDOW_TYPE_FOURTH = 0x0004;

    /**
     * Drops the event when no callback is set or the string is null or empty; only TYPE_FIRST and
     * TYPE_SECOND are forwarded, and other values are ignored.
     */
    public void dispatchEvent(int event, String json) {
        if (windowCallback == null || TextUtils.isEmpty(json)) {
            return;
        }

        switch (event) {
            case OnEventCallback.TYPE_FIRST:
                windowCallback.onEvent(json, OnEventCallback.TYPE_FIRST);
                break;
            case OnEventCallback.TYPE_SECOND:
                windowCallback.onEvent(json, OnEventCallback.TYPE_SECOND);
                break;
        }
    }

    /**
     * Slot names and interfaces do not line up: primary uses OnJsonCallbackB, secondary uses
     * OnJsonCallbackC and tertiary uses OnJsonCallbackA. Each notify method forwards only a
     * non-empty string to a set callback.
     */
    private OnJsonCallbackB primaryJsonCallback;

    public void setPrimaryJsonCallback(OnJsonCallbackB callBack) {
        primaryJsonCallback = callBack;
    }

    public void notifyPrimaryJson(String json) {
        if (primaryJsonCallback != null && !TextUtils.isEmpty(json)) {
            primaryJsonCallback.onJsonB(json);
        }
    }

    private OnJsonCallbackC secondaryJsonCallback;

    public void setSecondaryJsonCallback(OnJsonCallbackC callBack) {
        secondaryJsonCallback = callBack;
    }

    public void notifySecondaryJson(String json) {
        if (secondaryJsonCallback != null && !TextUtils.isEmpty(json)) {
            secondaryJsonCallback.onJsonC(json);
        }
    }

    private OnJsonCallbackA tertiaryJsonCallback;

    public void setTertiaryJsonCallback(OnJsonCallbackA callBack) {
        tertiaryJsonCallback = callBack;
    }

    public void notifyTertiaryJson(String json) {
        if (tertiaryJsonCallback != null && !TextUtils.isEmpty(json)) {
            tertiaryJsonCallback.onJsonA(json);
        }
    }
}
