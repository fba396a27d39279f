/*
 * Window id constants used to tell reader popups apart: most of them are consecutive values from
 * 900000000, and full-text search uses 800000000.
 */
package com.torbedor.iReader.ui.window;

public class WindowUtil {
    /**
     * The following ids count up from this one to 900000011; 900000005 is not assigned in this
     * class.
     */
    public static final int ID_WINDOW_MENU = 900000000;

    public static final int ID_WINDOW_SECOND = 900000001;

    public static final int ID_WINDOW_THREE = 900000002;

    /**
     * 高亮字选项
     */
    public static final int ID_WINDOW_HIGHLIGHT = 900000003;
    /**
     * 字体广告界面
     */
    public static final int ID_WINDOW_FONT_AD = 900000004;

    public static final int ID_WINDOW_WIFI_SEND = 900000006;

    public static final int ID_WINDOW_SKIN_OPTION = 900000007;

    public static final int ID_WINDOW_SECOND_EXT = 900000008;

    public static final int ID_WINDOW_SORT_MENU = 900000009;

    /**
     * 书架编辑输入框
     */
    public static final int ID_WINDOW_BOOKLIST_NAME_EDIT = 900000010;

    public static final int ID_WINDOW_FONT_LIST = 900000011;

    public static final int ID_WINDOW_TTS = 900000004;

    /**
     * 全文检索
     */
    public static final int ID_WINDOW_SERACH = 800000000;

}
