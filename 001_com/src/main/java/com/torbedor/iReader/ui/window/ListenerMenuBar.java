/*
 * Integer ids for menu bar actions in the reader and cartoon views, plus the callback that
 * receives the chosen id together with three more int arguments.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerMenuBar {

    int MENU_BAR_BACK = 1;
    int MENU_BAR_SEARCH = 2;
    int MENU_BAR_MARK = 3;
    int MENU_BAR_MORE = 4;
    int MENU_BAR_EYES = 5;
    int MENU_BAR_PACKAGE = 6;
    int MENU_LONG_BAR_EYES = 7;
    int MENU_BAR_BBS = 8; // 论坛
    int MENU_BAR_TTS = 9;
    int MENU_BAR_HISTORY = 10; // 历史
    int MENU_BAR_INMERSIVE = 11; // 沉浸
    int MENU_BAR_REWARD = 12;
    int MENU_BAR_CLOSE_IDEA = 14;
    int MENU_BAR_OPEN_IDEA = 15;
    int MENU_BAR_DEL_MARK = 16;
    int MENU_BAR_READ_DETAIL = 17;
    int MENU_BAR_ADD_BOOKSHELF = 18;
    int MENU_BAR_NIGHT = 19; // 夜间
    int MENU_BAR_IDEA = 20; // 想法
    int MENU_BAR_NOTIFY = 21;
    int MENU_BAR_REPORT = 22;
    int PDF2_MENU_BAR_REFLOW = 37;// pdf2菜单栏文档重排功能
    int MENU_BAR_GIFT = 38;//礼物

    /**
     * The cartoon ids take 33 to 36, which sit between reader ids 22 and 37, so every id in both
     * sets is distinct. The value 13 is not assigned.
     */
    int CARTOON_MENU_BAR_BACK = 33;
    int CARTOON_MENU_BAR_DOWNLOAD = 34;
    int CARTOON_MENU_BAR_BBS = 35;
    int CARTOON_MENU_BAR_MORE = 36;

    void onMenuBar(int menuBarId, int longType, int v, int menuBarType);
}
