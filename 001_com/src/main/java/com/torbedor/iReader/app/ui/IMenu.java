/*
 * Defines the numeric ids for the reader's menus, pop-up lists and settings rows, and static
 * builders that turn those ids into item lists ready to show. Each builder creates a fresh
 * ArrayList of MenuItem, Aliquot or DisplayItem objects. It fills in label text from string
 * resources, a drawable and one of the ids below, and returns the list in display order, so a
 * click handler can branch on the id it gets back. Several builders read the current reading
 * config from ConfigMgr to pick a label, or to put the selected drawable on the row that matches
 * the saved setting. The only state is three non-final static fields, and the builders do not
 * depend on one another except through file2ShelfHTML.
 */
package com.torbedor.iReader.app.ui;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.DisplayItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members. The int and byte ids are grouped per menu, and the same numbers are
 * reused across groups, so an id has meaning only together with the list that produced it.
 */
public final class IMenu {
    //个性化阅读界面,头部按钮索引
    public static final int MENU_ID_FIRST  = 1;//左起第一个按钮
    public static final int MENU_ID_SECOND = 2;
    public static final int MENU_ID_THIRD  = 3;
    public static final int MENU_ID_FOUR   = 4;
    /**
     * Non-final, so it can be reassigned at run time. It is 0 until something writes it, and
     * MENU_FOOT_HEI below works the same way.
     */
    public static int       MENU_HEAD_HEI      = 0;//头部菜单高度
    public static int       MENU_FOOT_HEI      = 0;//尾部菜单高度
	public static int DELTA_STATUS_BAR = -1;
    //MultiWindow下隐藏了statusbar,无需修正
    public static int getDetaStatusBar() {
        // Starts at 0, which is what the method returns whenever one of the two checks below
        // fails.
        int DELTA = 0;
        // The height is added only on API 22 and above, or on exactly API 21 when Util.isMIUI() is
        // false. For example, API 21 on a MIUI device returns 0, and so does any level below 21.
        if (Build.VERSION.SDK_INT > 21 ||(Build.VERSION.SDK_INT == 21 && !Util.isMIUI())){
            //系统版本5.0+以上，状态栏可透明
            if (!APP.isInMultiWindowMode || !APP.isInMultiWindowBottom) {
                // The inner test fails only when the app is both in multi-window mode and in the
                // bottom window, and then the offset stays 0. In every other case, including
                // multi-window in the top window, the value of Util.getStatusBarHeight() is
                // returned.
                DELTA = Util.getStatusBarHeight();
            }
        }
        return DELTA;
    }
    //本地书架 - 更多
    public static final int MENU_ID_LOCAL_ADDBOOK = 1;
    /**
     * The MENU_ID_LOCAL_* values are shared by initLocalBookMenu, initAliquotMenuLocal,
     * initWifiMenu and initMessageMenu, so delete is 3 in every one of those lists.
     */
    public static final int MENU_ID_LOCAL_RENAME  = 2;
    public static final int MENU_ID_LOCAL_DELETE  = 3;
    //本地导入 - 排序
    public static final byte MENU_ID_LOCAL_SORT_DATE = 1;
    /**
     * initLoaclMenu adds these rows in the order name, date, size, so a row's position does not
     * match its value: name is 2 and date is 1.
     */
    public static final byte MENU_ID_LOCAL_SORT_NAME = 2;
    public static final byte MENU_ID_LOCAL_SORT_SIZE = 3;
    //漫画阅读 - 更多
    public static final byte MENU_ID_CARTOON_CATA    = 1;
    /**
     * The cartoon setting id 4 is the same number as MENU_ID_READ_AUTO and
     * MENU_ID_READ_DRAWINGMARK. The cartoon ids are only compared within the lists from
     * initCartoonReadMenu.
     */
    public static final byte MENU_ID_CARTOON_SETTING = 4;//更多设置
    public static final byte MENU_ID_CARTOON_DANMU   = 15;//弹幕设置
    //笔记 - 更多
    public static final byte MENU_ID_NOTEBOOK_CATALOG  = 20;
    /**
     * The notebook catalog id 20 and setting id 21 hold the same numbers as MENU_ID_READ_SEARCH
     * and MENU_ID_READ_BOOKMARK in the more menu.
     */
    public static final byte MENU_ID_NOTEBOOK_SETTING  = 21;
    // 精选
    public static final int MENU_ID_HIGH_SHARE         = 1;//精选 ->  分享
    //精选 ->  保存
    public static final int MENU_ID_HIGH_SAVE           = 2;
    /**
     * initReadMoreMenu adds the report row with this id, next to the MENU_ID_READ_* more-menu ids,
     * and only when isCloud is true.
     */
    public static final int MENU_ID_REPORT            = 30;
    //阅读更多菜单
    public static final int MENU_ID_READ_ADDSHELF2CLOUD = 17;
    public static final int MENU_ID_READ_CLOUD2SHELF    = 18;
    public static final int MENU_ID_READ_SEARCH         = 20;
    public static final int MENU_ID_READ_BOOKMARK       = 21;
    public static final int MENU_ID_READ_ADD2BOOKLIST   = 23;
    public static final int MENU_ID_UPDATE_NOTIFY       = 24;
    public static final int MENU_ID_READ_WEIXIN         = 19;
    public static final int MENU_ID_READ_CLOSE_IDEA     = 26;
    public static final int MENU_ID_READ_OPEN_IDEA      = 27;
    public static final int MENU_ID_READ_DEL_BOOKMARK   = 28;
    public static final int MENU_ID_READ_DETAIL   = 29;
    /**
     * initReadMoreMenu adds the row with this id only when the recent count it is given is at
     * least 0.
     */
    public static final int MENU_ID_READ_BBS     	    = 32;
    public static final int MENU_ID_READ_REWARD         = 25;
    /**
     * MENU_ID_READ_REWARD and MENU_ID_SEND_GIFT both hold 25, so a handler comparing against
     * either one matches the reward row built by initReadMoreMenu.
     */
    public static final int MENU_ID_SEND_GIFT           = 25;
    
    // **************************************** 配置管理界面 ****************************************
    //配置管理 - (清理,备份/恢复,初始化)
    public static final int MODULE_CLEAR        = 1;
    /**
     * initModuleBookShelfEidt and initModuleADDLoacl store the MODULE_* values in
     * DisplayItem.color, where that field carries the action id rather than a colour.
     */
    public static final int MODULE_MOVE         = 2;
    public static final int MODULE_SELECT       = 3;
    public static final int MODULE_ADD_BOOK2SHELF  = 4;
    
    /**
     * MODULE_SAVE_PIC and MODULE_SHARE_PIC reuse 1 and 2, the same values as MODULE_CLEAR and
     * MODULE_MOVE, so they can only be told apart by which list they came from.
     */
    public static final int MODULE_SAVE_PIC     = 1;
    public static final int MODULE_SHARE_PIC    = 2;
    /**
     * These are the ids of the four rows from initModuleAboutBackUp, numbered 1 to 4 in the same
     * order the rows are added.
     */
    public static final int MENU_ID_ABOUT_CLEAR_CACHE     = 1;
    public static final int MENU_ID_ABOUT_BACKUP           = 2;
    public static final int MENU_ID_ABOUT_RESTORE          = 3;
    public static final int MENU_ID_ABOUT_RESTORE_DEF      = 4;
    //续看列表
    public static final int    MENU_ID_CONTENT_READ_DETAIL = 1;
    public static final int    MENU_ID_CONTENT_READ_DETAILALL = 2;
    public static final int    MENU_ID_CONTENT_READ_UPDATE = 3;
    // **************************************** 阅读界面 ****************************************
    public static final byte MENU_ID_READ_CONTENTS    = 1;
    /**
     * In the reading-screen group several pairs share a value. CONTENTS and FONT are 1, SYTLE and
     * BRIGHTNESS are 2, BRIGHT and TEXTMARK are 3, AUTO and DRAWINGMARK are 4, and MARK and SHARE
     * are 5.
     */
    public static final byte MENU_ID_READ_FONT        = 1;//文字选择
    public static final byte MENU_ID_READ_SYTLE       = 2;//风格选择
    public static final byte MENU_ID_READ_BRIGHTNESS  = 2;//亮度
    public static final byte MENU_ID_READ_BRIGHT      = 3;//屏幕亮暗
    public static final byte MENU_ID_READ_TEXTMARK    = 3;//原文笔记
    
    public static final byte MENU_ID_READ_AUTO       = 4;//自动阅读
    public static final byte MENU_ID_READ_DRAWINGMARK= 4;//涂鸦笔记
    public static final byte MENU_ID_READ_MARK       = 5;//目录书签
    public static final byte MENU_ID_READ_SHARE      = 5;//笔记 -> 分享
    public static final byte MENU_ID_READ_JUMP       = 6;//跳转
    public static final byte MENU_ID_READ_SETTING    = 7;//设置
    public static final byte MENU_ID_READ_ABOUTBOOK  = 8;//关于本书
    public static final byte MENU_ID_READ_SCREEN     = 9;  // 横竖屏
    public static final byte MENU_ID_READ_HTML_HOME  = 10;  // CHM首页
    public static final byte MENU_ID_READ_HTML_PRE   = 11; // CHM前一页
    public static final byte MENU_ID_READ_HTML_NEXT  = 12; // CHM后一页
    public static final byte MENU_ID_READ_HTML_ZOOM  = 13; // CHM缩放
    public static final byte MENU_ID_READ_MODE       = 14; // 模式
    /**
     * MENU_ID_READ_CROP is 11, the same value as MENU_ID_READ_HTML_PRE, which initReadHTMLMenu
     * puts in its list.
     */
    public static final byte MENU_ID_READ_CROP       = 11; // 裁剪
    // **************************************** 所有 list menu aliquot title ****************************************
    public static final byte MENU_ID_BOOKSHELF_SORT_NAME = 1;   // 书架排序 - (名字,文件夹,本地,时间)
    /**
     * initBookShelSortfMenu adds time (4) first, then name (1), folder (2) and local (3), so the
     * values do not follow list order.
     */
    public static final byte MENU_ID_BOOKSHELF_SORT_FOLDER   = 2;
    public static final byte MENU_ID_BOOKSHELF_SORT_LOCAL   = 3;
    public static final byte MENU_ID_BOOKSHELF_SORT_TIME   = 4;
    // **************************************** 所有 背景 normal alicut ****************************************
    public static final int ALIQUOT_AUTO_BIG          = 1; //大号
    public static final int ALIQUOT_AUTO_SMALL        = 2; //小号
    /**
     * ALIQUOT_AUTO_FULL and ALIQUOT_AUTO_SCROLL repeat the values 1 and 2 of ALIQUOT_AUTO_BIG and
     * ALIQUOT_AUTO_SMALL.
     */
    public static final int ALIQUOT_AUTO_FULL         = 1;
    public static final int ALIQUOT_AUTO_SCROLL       = 2;
    
    //翻页效果
    public static final int ALIQUOT_PAGETURN_NULL      = 3;
    /**
     * There are two separate numberings for page turning. ALIQUOT_PAGETURN_* runs NULL 3, PAGE 4,
     * FULL 5, SCROLL 6, while ALIQUOT_READ_TURN_* below runs PAGE 1, FULL 2, SCROLL 3, NULL 4. A
     * value from one set cannot be compared with the other.
     */
    public static final int ALIQUOT_PAGETURN_PAGE      = 4;
    public static final int ALIQUOT_PAGETURN_FULL      = 5;
    public static final int ALIQUOT_PAGETURN_SCROLL    = 6;
    
    //阅读 - 翻页方式
    public static final int ALIQUOT_READ_TURN_PAGE     = 1;
    public static final int ALIQUOT_READ_TURN_NULL     = 4;
    public static final int ALIQUOT_READ_TURN_SCROLL   = 3;
    public static final int ALIQUOT_READ_TURN_FULL     = 2;
    
    //阅读 - 进度显示
    public static final int ALIQUOT_READ_PERCENT     = 4097;
    /**
     * These are the ids of the two rows from initAliquotReadProgStyle. That builder picks the
     * selected row by the stored style values 0 and 1, not by these ids.
     */
    public static final int ALIQUOT_READ_PAGE        = 4098;
    
    //本地书籍导出
    public static final int ALIQUOT_DAOCHU_LOCAL       = 5;
    /**
     * initAliquotDAOCHU and initAliquotDAOCHUByCloud both use these export ids. The values 5 and 6
     * are also held by ALIQUOT_DWONLOAD_UNINSTALL and ALIQUOT_DWONLOAD_CANCEL.
     */
    public static final int ALIQUOT_DAOCHU_OTHER       = 6;
    public static final int ALIQUOT_DAOCHU_YOUDAO      = 7;
    //本地书籍操作
    public static final int ALIQUOT_DWONLOAD_UNINSTALL = 5;//本地书籍删除
    /**
     * initAliquotPluginUninstall also uses ALIQUOT_DWONLOAD_UNINSTALL as the id of its single row.
     */
    public static final int ALIQUOT_DWONLOAD_CANCEL    = 6;//等待下载取消
    //阅读 - 亮度
    public static final int ALIQUOT_LIGHT_SYS          = 16;
    /**
     * The light ids 16 to 19 only identify rows. The setting value each row stands for is parsed
     * from a string resource in initAliquotLight.
     */
    public static final int ALIQUOT_LIGHT_5            = 17;
    public static final int ALIQUOT_LIGHT_15           = 18;
    public static final int ALIQUOT_LIGHT_CONTINUS     = 19;
    //阅读 - 休息
    public static final int ALIQUOT_SLEEP_45           = 20;
    /**
     * The sleep ids 20 to 23 are row ids only. initAliquotSleep parses each row's setting value
     * from a *_value string resource.
     */
    public static final int ALIQUOT_SLEEP_90           = 21;
    public static final int ALIQUOT_SLEEP_120          = 22;
    public static final int ALIQUOT_SLEEP_CLOSE        = 23;
    // **************************************** 长按 share 列表 ****************************************
    public static final int MENU_ID_SHELF_BOOK_BACKUP  = 1;
    public static final int MENU_ID_SHELF_BOOK_RESTORE = 2;
    // **************************************** 书评列表 ****************************************
    public static final int MENU_ID_BOOKLIST_COMMENT_DELETE  = 1;
    // * Update notification
    public static final String EXTRA_SERIALIZED_UPDATE_NOTIFY = "serialNotify";
    // 头像修改
    public static final int UPLOAD_REELECT      = 0;
    /**
     * initIconEditReelect and initIconEditEnter store UPLOAD_REELECT and UPLOAD_ENTER in
     * DisplayItem.color. The UPLOAD_ICON_* values are row ids for initIconButton, and UPLOAD_ENTER
     * and UPLOAD_ICON_PHOTOGRAPH share the value 1.
     */
    public static final int UPLOAD_ENTER        = 1;
    public static final int UPLOAD_ICON_PHOTOGRAPH  = 1;
    public static final int UPLOAD_ICON_PHOTOLOCAL  = 2;
    public static final int UPLOAD_ICON_AVATAR_FRAME    = 3;    // 头像框
    // 排序名
    public static final ArrayList<MenuItem> initBookShelSortfMenu( ) {
        // Builds a new list on every call. Rows are added as time, name, folder, local, so the
        // first row (time) carries id 4.
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        MenuItem item_time = new MenuItem(APP.getString(R.string.bookshelf_sort_by_time),R.drawable.bookshelf_sort_time,MENU_ID_BOOKSHELF_SORT_TIME);
        MenuItem item_name = new MenuItem(APP.getString(R.string.bookshelf_sort_by_name),R.drawable.bookshelf_sort_name,MENU_ID_BOOKSHELF_SORT_NAME);
        MenuItem item_folder = new MenuItem(APP.getString(R.string.bookshelf_sort_by_folder),R.drawable.bookshelf_sort_folder,MENU_ID_BOOKSHELF_SORT_FOLDER);
        MenuItem item_local = new MenuItem(APP.getString(R.string.bookshelf_sort_by_local),R.drawable.bookshelf_sort_local,MENU_ID_BOOKSHELF_SORT_LOCAL);
        data_list.add(item_time);
        data_list.add(item_name);
        data_list.add(item_folder);
        data_list.add(item_local);
        return data_list;
    }
    // 添加到书架 or 移动到
    public static final List<DisplayItem> initModuleBookShelfEidt( ) {
        // Builds three action rows: select all, move, and the classify-move row. Each row's
        // DisplayItem.color holds its MODULE_* id, and all three share the common_buttons_selector
        // drawable.
        List<DisplayItem> data_list = new ArrayList<DisplayItem>();
        DisplayItem item_clear = new DisplayItem();
        DisplayItem item_move = new DisplayItem();
        DisplayItem item_select = new DisplayItem();
        // The select-all row is not marked selectable, while the move and classify rows set
        // isSelectable to true.
        item_select.color = MODULE_SELECT;
        item_select.iconRes = R.drawable.common_buttons_selector;
        item_select.text    = APP.getString(R.string.public_select_all);
        
        item_move.color = MODULE_MOVE;
        item_move.iconRes = R.drawable.common_buttons_selector;
        item_move.text  = APP.getString(R.string.public_move);
        item_move.isSelectable = true;
        
        item_clear.color = MODULE_CLEAR;
        item_clear.iconRes = R.drawable.common_buttons_selector;
        // The resource string goes through file2ShelfHTML, so any markup in it is rendered and a
        // format specifier such as %d receives 0. A % in the resource that is not a valid
        // specifier makes String.format throw.
        item_clear.text    = file2ShelfHTML(APP.getString(R.string.Classification_move),0);
        item_clear.isSelectable = true;
        
        data_list.add(item_select);
        data_list.add(item_move);
        data_list.add(item_clear);
        return data_list;
    }
    //添加本地书籍到书架
    public static final List<DisplayItem> initModuleADDLoacl( ) {
        // Returns a one-row list whose color field holds MODULE_ADD_BOOK2SHELF (4). No iconRes is
        // set here, unlike the rows of initModuleBookShelfEidt, and the label is rendered through
        // file2ShelfHTML.
        List<DisplayItem> data_list = new ArrayList<DisplayItem>();
        DisplayItem item_clear = new DisplayItem();
        item_clear.color = MODULE_ADD_BOOK2SHELF; 
        item_clear.text  = file2ShelfHTML(APP.getString(R.string.file_add2shelf),0);
        item_clear.isSelectable = true;
        data_list.add(item_clear);
        return data_list;
    }
    //本地书籍+更多
    public static final ArrayList<MenuItem> initLocalBookMenu(boolean isLocalbook ){
        // The add-to-shelf row is added only when isLocalbook is false, and then it comes first.
        // Rename (2) and delete (3) always follow, so the list has three rows or two.
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        if(!isLocalbook){
            MenuItem item_addBk = new MenuItem(APP.getString(R.string.local_item_addshelf), R.drawable.icon_item_directory, MENU_ID_LOCAL_ADDBOOK);
            data_list.add(item_addBk);
        }
		MenuItem item_rename = new MenuItem(APP.getString(R.string.local_item_rename), R.drawable.menu_night_icon, MENU_ID_LOCAL_RENAME);
		MenuItem item_delete = new MenuItem(APP.getString(R.string.local_item_delete), R.drawable.icon_item_setting, MENU_ID_LOCAL_DELETE);
		data_list.add(item_rename);
		data_list.add(item_delete);
		return data_list;
	}
    /**
     * Formats obj with color as its only argument, then parses the result as HTML into a Spanned.
     * String.format ignores extra arguments, so a template with no specifier passes through
     * unchanged. For example, "<font color=\"#e8554d\">OK</font>" with 0 gives a Spanned showing
     * OK in that colour.
     */
    public static final Spanned file2ShelfHTML(String obj,int color){
        return Html.fromHtml(String.format(obj,color));
    } 
    
    //缩放
    public static final ArrayList<Aliquot> initAliquotZOOM( ) {
        // Builds two icon-only rows. The small row has id 1 and mAliquotValue -1, and the large
        // row has id 2 and mAliquotValue +1, so the sign gives the zoom direction.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot aliquot_small  = new Aliquot( R.drawable.icon_zoom_small,R.drawable.btn_pre_bg_selector, 1);
        aliquot_small.mAliquotValue = -1;
        Aliquot aliquot_big    = new Aliquot( R.drawable.icon_zoom_large,R.drawable.btn_mid_bg_selector, 2);
        aliquot_big.mAliquotValue   = 1;
        data_list.add(aliquot_small);
        data_list.add(aliquot_big);
        return data_list;
    }
    //长按导出
    public static final ArrayList<Aliquot> initAliquotDAOCHU( ) {
        // Builds only the local (5) and other (6) export rows. The first uses
        // bg_list_plus_selector and the second bg_list_selector.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot aliquot_daochu_local  = new Aliquot(APP.getString(R.string.cloud_my_notebook_daochu_local), R.drawable.bg_list_plus_selector, ALIQUOT_DAOCHU_LOCAL);
        Aliquot aliquot_daochu_other    = new Aliquot(APP.getString(R.string.cloud_my_notebook_daochu_other),R.drawable.bg_list_selector, ALIQUOT_DAOCHU_OTHER);        
        data_list.add(aliquot_daochu_local);
        data_list.add(aliquot_daochu_other);
        return data_list;
    }
    
    //字号
    public static final ArrayList<Aliquot> initAliquotFont( ) {
        // Builds three cells in the order A-, an empty middle cell, A+. The side cells carry
        // mAliquotValue -1 and +1 and the secondary dark text colour from resources.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        
        Aliquot aliquot_small  = new Aliquot("A-", R.drawable.font_size_icon_selector, 1,14 );
        aliquot_small.mAliquotValue = -1;
        aliquot_small.mAliquotColor = APP.getResources().getColor(R.color.color_dark_text_secondary);
        // The middle cell is built with empty text, drawable 0 and id 0, and only its
        // mAliquotValue of 0 is then set, so it has no label or icon of its own.
        Aliquot aliquot_zhong = new Aliquot("", 0, 0);
        aliquot_zhong.mAliquotValue = 0;
        Aliquot aliquot_big    = new Aliquot("A+", R.drawable.font_size_icon_selector, 2 , 17);
        aliquot_big.mAliquotValue   = 1;
        aliquot_big.mAliquotColor = APP.getResources().getColor(R.color.color_dark_text_secondary);
        data_list.add(aliquot_small);
        data_list.add(aliquot_zhong);
        data_list.add(aliquot_big);
        return data_list;
    }
    /**
     * Maps the saved mCustomLightUpTime to its label. Each of 0, 5, 15 and 12000 picks one string,
     * and any other value falls to default and returns the empty string. For example, a saved 15
     * returns the Light_15m text.
     */
    public static final String initSetLightMode() {
        String mode = "";
        switch (ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime) {
            case 0 :                
                mode = APP.getString(R.string.Light_Sys);
                break;
            case 5 :                
                mode = APP.getString(R.string.Light_5m);
                break;
            case 15 :                
                mode = APP.getString(R.string.Light_15m);
                break;
            case 12000 :                
                mode = APP.getString(R.string.Light_Continus);
                break;
            default:
                break;
        }
        return mode;
    }
    
    /**
     * Returns true only when mCustomReadProgStyle is 0. A value of 1, or any other value, gives
     * false.
     */
    public static final boolean isSetReadProgPercent(){ 
        return ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle  == 0 ? true : false; 
        
    }
    /**
     * Gives the same split as label text: 0 returns ReadProg_Percent, 1 returns ReadProg_Page, and
     * anything else returns the empty string.
     */
    public static final String initSetReadProgStyle() {
        String mode = "";
        switch (ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle) {
            case 0 :                
                mode = APP.getString(R.string.ReadProg_Percent);
                break;
            case 1 :                
                mode = APP.getString(R.string.ReadProg_Page);
                break;
            default:
                break;
        }
        return mode;
    }
    //亮度
    public static final ArrayList<Aliquot> initAliquotLight( ) {
        // Builds four rows in a fixed order: sys, 5, 15, continuous. Each row's mAliquotValue is
        // parsed from a string resource, and Integer.parseInt throws NumberFormatException if that
        // resource is not a plain integer.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot sys  = new Aliquot(APP.getString(R.string.Light_Sys), R.drawable.bg_list_plus_selector, ALIQUOT_LIGHT_SYS);
        Aliquot light5  = new Aliquot(APP.getString(R.string.Light_5m),R.drawable.bg_list_plus_selector,ALIQUOT_LIGHT_5);
        Aliquot light15  = new Aliquot(APP.getString(R.string.Light_15m),R.drawable.bg_list_plus_selector,ALIQUOT_LIGHT_15);
        Aliquot continus  = new Aliquot(APP.getString(R.string.Light_Continus),R.drawable.bg_list_selector,ALIQUOT_LIGHT_CONTINUS);
        sys.mAliquotValue=Integer.parseInt(APP.getString(R.string.Light_Sys_value));
        light5.mAliquotValue=Integer.parseInt(APP.getString(R.string.Light_5m_value));
        light15.mAliquotValue=Integer.parseInt(APP.getString(R.string.Light_15m_value));
        continus.mAliquotValue=Integer.parseInt(APP.getString(R.string.Light_Continus_value));
        // The selected drawable goes on the row whose hard-coded case matches the saved
        // mCustomLightUpTime, not on the row whose parsed value matches, so these cases and the
        // *_value resources must agree. With any other saved value no row is marked. For example,
        // a saved 5 marks light5 only.
        switch (ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime) {
            case 0 :                
                sys.mSrcRightDrawableId  = R.drawable.selected;
                break;
            case 5 :                
                light5.mSrcRightDrawableId  = R.drawable.selected;
                break;
            case 15 :                
                light15.mSrcRightDrawableId  = R.drawable.selected;
                break;
            case 12000 :                
                continus.mSrcRightDrawableId  = R.drawable.selected;
                break;
        }
        
        data_list.add(sys);
        data_list.add(light5);
        data_list.add(light15);
        data_list.add(continus);
        return data_list;
    }
    /**
     * Returns the label for the saved mRestMindTime. 0 gives the close label, and 45, 90 and 120
     * each give their own label. Any other value returns the empty string.
     */
    public static final String initSetSleepMode() {
        String mode = "";
        switch (ConfigMgr.getInstance().getReadConfig().mRestMindTime) {
            case 0 :                
                mode = APP.getString(R.string.Sleep_close);
                break;
            case 45 :                
                mode = APP.getString(R.string.Sleep_45m);
                break;
            case 90 :                
                mode = APP.getString(R.string.Sleep_90m);
                break;
            case 120 :                
                mode = APP.getString(R.string.Sleep_120m);
                break;
            default:
                break;
        }
        return mode;
    }
    /**
     * Compares the saved mBookEffectMode with four resource values in the order page, full,
     * scroll, null and returns the label of the first match. Each comparison parses its resource
     * again, and if nothing matches the result is the empty string.
     */
    public static final String initEffectMode() {
        String effect = "";
        int mode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        if(mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))){
            effect = APP.getString(R.string.pageturn_effect_page);
        }else if(mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))){
            effect = APP.getString(R.string.pageturn_effect_full);
        }else if(mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))){
            effect = APP.getString(R.string.pageturn_effect_scroll);
        }else if(mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value))){
            effect = APP.getString(R.string.pageturn_effect_null);
        }
        return effect;
    }
    
    //休息
    public static final ArrayList<Aliquot> initAliquotSleep( ) {
        // Rows are ordered 45, 90, 120, with close last on bg_list_selector. As in
        // initAliquotLight, each row's value is parsed from a *_value resource and a non-integer
        // resource throws.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot sleep45  = new Aliquot(APP.getString(R.string.Sleep_45m), R.drawable.bg_list_plus_selector, ALIQUOT_SLEEP_45);
        Aliquot sleep90  = new Aliquot(APP.getString(R.string.Sleep_90m),R.drawable.bg_list_plus_selector,ALIQUOT_SLEEP_90);
        Aliquot sleep120  = new Aliquot(APP.getString(R.string.Sleep_120m),R.drawable.bg_list_plus_selector,ALIQUOT_SLEEP_120);
        Aliquot sleep_close = new Aliquot(APP.getString(R.string.Sleep_close),R.drawable.bg_list_selector,ALIQUOT_SLEEP_CLOSE);
        sleep45.mAliquotValue=Integer.parseInt(APP.getString(R.string.Sleep_45m_value));
        sleep90.mAliquotValue=Integer.parseInt(APP.getString(R.string.Sleep_90m_value));
        sleep120.mAliquotValue=Integer.parseInt(APP.getString(R.string.Sleep_120m_value));
        sleep_close.mAliquotValue=Integer.parseInt(APP.getString(R.string.Sleep_close_value));
        // A saved 0 marks the close row even though it is last in the list. Saved 45, 90 and 120
        // mark their own rows, and any other value marks none.
        switch (ConfigMgr.getInstance().getReadConfig().mRestMindTime) {
            case 0 :                
                sleep_close.mSrcRightDrawableId  = R.drawable.selected;
                break;
            case 45 :                
                sleep45.mSrcRightDrawableId  = R.drawable.selected;
                break;
            case 90 :                
                sleep90.mSrcRightDrawableId  = R.drawable.selected;
                break;
            case 120 :                
                sleep120.mSrcRightDrawableId = R.drawable.selected;
                break;
        }
        data_list.add(sleep45);
        data_list.add(sleep90);
        data_list.add(sleep120);
        data_list.add(sleep_close);
        return data_list;
    }
    //阅读页码显示
    public static final ArrayList<Aliquot> initAliquotReadProgStyle() {
        // The row ids are 4097 and 4098, while the selected mark is chosen by the stored style 0
        // or 1. Both rows use bg_list_plus_selector, unlike the light and sleep lists, whose last
        // row uses bg_list_selector.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot progPercent  = new Aliquot(APP.getString(R.string.ReadProg_Percent), R.drawable.bg_list_plus_selector, ALIQUOT_READ_PERCENT);
        Aliquot progPage  = new Aliquot(APP.getString(R.string.ReadProg_Page),R.drawable.bg_list_plus_selector,ALIQUOT_READ_PAGE);
        progPercent.mAliquotValue = Integer.parseInt(APP.getString(R.string.ReadProg_Percent_Value));
        progPage.mAliquotValue    = Integer.parseInt(APP.getString(R.string.ReadProg_Page_Value));
        switch (ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle) {
            case 0:
                progPercent.mSrcRightDrawableId = R.drawable.selected;
                break;
            case 1 :
                progPage.mSrcRightDrawableId = R.drawable.selected;
                break;
        }
        data_list.add(progPercent);
        data_list.add(progPage);
        return data_list;
    }
    
    //书籍纠错
    public static final ArrayList<Aliquot> initAliquotError( ) {
        // Every row gets id 0, so a click handler can tell them apart only by mAliquotValue. That
        // value runs 0 to 5 in list order, and only the last row uses bg_list_selector.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot error_font     = new Aliquot(APP.getString(R.string.book_error_font), R.drawable.bg_list_plus_selector, 0);
        Aliquot error_content  = new Aliquot(APP.getString(R.string.book_error_content),R.drawable.bg_list_plus_selector, 0);
        Aliquot error_chap     = new Aliquot(APP.getString(R.string.book_error_chapSort), R.drawable.bg_list_plus_selector, 0);
        Aliquot error_ad       = new Aliquot(APP.getString(R.string.book_error_ad),R.drawable.bg_list_plus_selector, 0);
        Aliquot error_contents = new Aliquot(APP.getString(R.string.book_error_contentTitle),R.drawable.bg_list_plus_selector, 0);
        Aliquot error_others   = new Aliquot(APP.getString(R.string.book_error_other),R.drawable.bg_list_selector, 0);
        error_font.mAliquotValue = 0;
        error_content.mAliquotValue = 1;
        error_chap.mAliquotValue    = 2;
        error_ad.mAliquotValue = 3;
        error_contents.mAliquotValue   = 4;
        error_others.mAliquotValue = 5;
        data_list.add(error_font);
        data_list.add(error_content);
        data_list.add(error_chap);
        data_list.add(error_ad);
        data_list.add(error_contents);
        data_list.add(error_others);
        return data_list;
    }
    
    //阅读书签操作
    public static final ArrayList<Aliquot> initAliquotMenuMark( ) {
        // The row with id 1 carries the mark_delete label and the row with id 2 carries
        // mark_clear. The second row uses bg_list_selector.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot alisut_rename = new Aliquot(APP.getString(R.string.mark_delete),R.drawable.bg_list_plus_selector,1);
        Aliquot alisut_delete = new Aliquot(APP.getString(R.string.mark_clear), R.drawable.bg_list_selector,2);
        data_list.add(alisut_rename);
        data_list.add(alisut_delete);
        return data_list;
    }
    
    /**
     * The labels are literal strings rather than resources. The ids run 3, 1, 2 in list order, all
     * rows use the primary text colour, and this Aliquot form takes drawable, text, id, colour.
     */
    public static final ArrayList<Aliquot> initAliquotMenuNote( ) {
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot alisut_delete1 = new Aliquot( R.drawable.bg_list_plus_selector,"修改笔记",3,APP.getResources().getColor(R.color.color_common_text_primary));
        Aliquot aliquot_delete  = new Aliquot( R.drawable.bg_list_plus_selector,"删除笔记",1,APP.getResources().getColor(R.color.color_common_text_primary));
        Aliquot alisut_delete = new Aliquot( R.drawable.bg_list_selector,"清空笔记",2,APP.getResources().getColor(R.color.color_common_text_primary));
        data_list.add(alisut_delete1);
        data_list.add(aliquot_delete);
        data_list.add(alisut_delete);
        return data_list;
    }
    //笔记操作
    public static final ArrayList<Aliquot> initAliquotMenuNote(boolean showRename) {
        // The rename row (id 3) is always present. showRename only switches its background between
        // bg_list_plus_selector and listbackground_normal_plus, and its text colour between
        // primary and tertiary. Delete (1) and clear (2) follow with the same ids as in the
        // no-argument overload.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot alisut_rename;
        if(showRename){
            alisut_rename = new Aliquot( R.drawable.bg_list_plus_selector,APP.getString(R.string.notes_rename),3, APP.getResources().getColor(R.color.color_common_text_primary));
        }else{
            alisut_rename = new Aliquot( R.drawable.listbackground_normal_plus,APP.getString(R.string.notes_rename),3, APP.getResources().getColor(R.color.color_common_text_tertiary));
        }
        Aliquot delete  = new Aliquot( R.drawable.bg_list_plus_selector,APP.getString(R.string.notes_delete),1, APP.getResources().getColor(R.color.color_common_text_primary));
        Aliquot alisut_clear = new Aliquot( R.drawable.bg_list_selector,APP.getString(R.string.notes_clear),2, APP.getResources().getColor(R.color.color_common_text_primary));
        
        data_list.add(alisut_rename);
        data_list.add(delete);
        data_list.add(alisut_clear);
        return data_list;
    }
    
    //阅读图片处理
    public static final ArrayList<MenuItem> initReadLongImage( ) {
        // Builds share then save, with ids MENU_ID_HIGH_SHARE (1) and MENU_ID_HIGH_SAVE (2). Both
        // rows use the same rounded background.
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        MenuItem item_share    = new MenuItem(APP.getString(R.string.high_line_share), R.drawable.default_rect_round_bg_selector, MENU_ID_HIGH_SHARE);
        MenuItem item_save     = new MenuItem(APP.getString(R.string.save_note), R.drawable.default_rect_round_bg_selector, MENU_ID_HIGH_SAVE);
        data_list.add(item_share);
        data_list.add(item_save);
        return data_list;
    }
    
    //长按本地书籍
    public static final ArrayList<Aliquot> initAliquotMenuLocal(boolean isLocalBook ) {
        // Builds the same rows and ids as initLocalBookMenu, in Aliquot form. For a non-local book
        // the add-to-shelf row (1) comes first, then rename (2) and delete (3). For a local book
        // aliquot_delete1 stays null and is not added, leaving two rows.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot aliquot_delete1 =null;
		Aliquot aliquot_rename = new Aliquot(APP.getString(R.string.local_item_rename), R.drawable.bg_list_plus_selector, MENU_ID_LOCAL_RENAME);
		Aliquot aliquot_delete = new Aliquot(APP.getString(R.string.local_item_delete), R.drawable.bg_list_selector, MENU_ID_LOCAL_DELETE);
		if(!isLocalBook){
		    aliquot_delete1 = new Aliquot(APP.getString(R.string.local_item_addshelf), R.drawable.bg_list_plus_selector, MENU_ID_LOCAL_ADDBOOK);
		    data_list.add(aliquot_delete1);
        }
		data_list.add(aliquot_rename);
		data_list.add(aliquot_delete);
		return data_list;
	}
    public static final ArrayList<Aliquot> initAliquotMenuBookListComment( ) {
        // Returns a single delete row with id MENU_ID_BOOKLIST_COMMENT_DELETE (1) on
        // bg_list_selector.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot aliquot_delete = new Aliquot(APP.getString(R.string.local_item_delete), R.drawable.bg_list_selector,MENU_ID_BOOKLIST_COMMENT_DELETE);
        data_list.add(aliquot_delete);
        return data_list;
    }
    //云书库我的笔记本导出
    public static final ArrayList<Aliquot> initAliquotDAOCHUByCloud( ) {
        // Builds the same rows and ids as initAliquotDAOCHU, but each call creates new objects, so
        // the two lists share no items.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot aliquot_daochu_local  = new Aliquot(APP.getString(R.string.cloud_my_notebook_daochu_local), R.drawable.bg_list_plus_selector, ALIQUOT_DAOCHU_LOCAL);
        Aliquot aliquot_daochu_other    = new Aliquot(APP.getString(R.string.cloud_my_notebook_daochu_other),R.drawable.bg_list_selector, ALIQUOT_DAOCHU_OTHER);
        data_list.add(aliquot_daochu_local);
        data_list.add(aliquot_daochu_other);
        return data_list;
    }
    //长按删除下载和不能安装的文件
    public static final ArrayList<Aliquot> initAliquotDownloadUninstall( ) {
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        // Returns a single delete-file row with id ALIQUOT_DWONLOAD_UNINSTALL (5).
        Aliquot aliquot_download_uninstall = new Aliquot(APP.getString(R.string.market_delete_file), R.drawable.bg_list_plus_selector, ALIQUOT_DWONLOAD_UNINSTALL);
        data_list.add(aliquot_download_uninstall);
        return data_list;
    }
    //长按取消等待下载
    public static final ArrayList<Aliquot> initAliquotDownloadCancel( ) {
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        // Returns a single cancel row with id ALIQUOT_DWONLOAD_CANCEL (6).
        Aliquot aliquot_download_cancel = new Aliquot(APP.getString(R.string.cancel_download), R.drawable.bg_list_plus_selector,ALIQUOT_DWONLOAD_CANCEL);
        data_list.add(aliquot_download_cancel);
        return data_list;
    }
    //长按删除插件
    public static final ArrayList<Aliquot> initAliquotPluginUninstall( ) {
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        // Uses the id ALIQUOT_DWONLOAD_UNINSTALL, so a handler gets 5 from both this list and
        // initAliquotDownloadUninstall, and it must know which list is showing.
        Aliquot aliquot_plugin_uninstall = new Aliquot(APP.getString(R.string.plugin_uninstall), R.drawable.bg_list_plus_selector, ALIQUOT_DWONLOAD_UNINSTALL);
        data_list.add(aliquot_plugin_uninstall);
        return data_list;
    }
    //关于本页 - 清理缓存 .软备份/恢复 .清空数据 
    public static final ArrayList<Aliquot> initModuleAboutBackUp( ) {
        // Builds four rows in the order cache clean, backup, restore, reset, carrying
        // MENU_ID_ABOUT ids 1 to 4. All four use bg_list_plus_selector.
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        Aliquot cache_clean = new Aliquot(APP.getString(R.string.setting_cache_clean), R.drawable.bg_list_plus_selector, MENU_ID_ABOUT_CLEAR_CACHE);
        Aliquot soft_backUp   = new Aliquot(APP.getString(R.string.setting_soft_backUp), R.drawable.bg_list_plus_selector, MENU_ID_ABOUT_BACKUP);
        Aliquot soft_recovery = new Aliquot(APP.getString(R.string.setting_soft_recovery), R.drawable.bg_list_plus_selector, MENU_ID_ABOUT_RESTORE);
        Aliquot data_reset    = new Aliquot(APP.getString(R.string.setting_data_reset), R.drawable.bg_list_plus_selector, MENU_ID_ABOUT_RESTORE_DEF);
        
        data_list.add(cache_clean);
        data_list.add(soft_backUp);
        data_list.add(soft_recovery);
        data_list.add(data_reset);
        return data_list;
    }
    //更改头像
    public static final ArrayList<Aliquot> initIconButton() {
        ArrayList<Aliquot> data_list = new ArrayList<Aliquot>();
        // Builds the camera row (UPLOAD_ICON_PHOTOGRAPH, 1) followed by the local picture row
        // (UPLOAD_ICON_PHOTOLOCAL, 2).
        Aliquot take_image = new Aliquot(APP.getString(R.string.upload_icon_take_photo) , R.drawable.bg_list_plus_selector , UPLOAD_ICON_PHOTOGRAPH);
        Aliquot take_local = new Aliquot(APP.getString(R.string.upload_icon_take_local) , R.drawable.bg_list_plus_selector , UPLOAD_ICON_PHOTOLOCAL);
        data_list.add(take_image);
        data_list.add(take_local);
        return data_list;
    }
    
    public static final List<DisplayItem> initIconEditReelect( ) {
        List<DisplayItem> data_list = new ArrayList<DisplayItem>();
        DisplayItem reelect = new DisplayItem();
        // The color field carries UPLOAD_REELECT (0) as the action id, paired with the left-button
        // drawable.
        reelect.color   =  UPLOAD_REELECT;
        reelect.iconRes =  R.drawable.btn_left_selector;
        reelect.text    =  APP.getString(R.string.upload_icon_edit_reelect);
        data_list.add(reelect);
        return data_list;
    }
    
    public static final List<DisplayItem> initIconEditEnter( ) {
        List<DisplayItem> data_list = new ArrayList<DisplayItem>();
        DisplayItem enter = new DisplayItem();
        enter.color   =  UPLOAD_ENTER;
        enter.iconRes =  R.drawable.btn_right_selector;
        // The OK label is wrapped in a font tag with a fixed colour and rendered by
        // file2ShelfHTML, and the 0 argument is ignored because the template has no specifier. If
        // the btn_ok text held a %, String.format would read it as a specifier.
        enter.text    =  file2ShelfHTML("<font color=\"#e8554d\">"+APP.getString(R.string.btn_ok)+"</font>",0);
        data_list.add(enter);
        return data_list;
    }    
    //wifi菜单
    public static final ArrayList<MenuItem> initWifiMenu( ) {
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        // Returns a single delete row that reuses MENU_ID_LOCAL_DELETE (3) with the settings icon.
        // initMessageMenu builds the same row.
        MenuItem item_delete = new MenuItem(APP.getString(R.string.local_item_delete), R.drawable.icon_item_setting, MENU_ID_LOCAL_DELETE);
        data_list.add(item_delete);
        return data_list;
    }
    //笔记菜单
    public static final ArrayList<MenuItem> initNotebookMenu( ) {
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        // Builds catalog (20), brightness (MENU_ID_READ_BRIGHT, 3), night mode (MENU_ID_READ_MODE,
        // 14) and settings (21). The brightness and night-mode rows use the same ids as the
        // reading menu.
        MenuItem item_catalog = new MenuItem(APP.getString(R.string.cartoon_menu_cata_text), R.drawable.icon_item_directory, MENU_ID_NOTEBOOK_CATALOG);
        MenuItem item_bright = new MenuItem(APP.getString(R.string.dialog_menu_read_bright), R.drawable.icon_item_bright, MENU_ID_READ_BRIGHT);
        MenuItem item_mode_night = new MenuItem(APP.getString(R.string.menu_setting_read_mode_night), R.drawable.menu_night_icon, MENU_ID_READ_MODE);
        MenuItem item_setting = new MenuItem(APP.getString(R.string.dialog_menu_read_setting), R.drawable.icon_item_setting, MENU_ID_NOTEBOOK_SETTING);
        data_list.add(item_catalog);
        data_list.add(item_bright);
        data_list.add(item_mode_night);
        data_list.add(item_setting);
        return data_list;
    }
    //消息菜单
    public static ArrayList<MenuItem> initMessageMenu( ) {
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        MenuItem item_delete = new MenuItem(APP.getString(R.string.local_item_delete), R.drawable.icon_item_setting, MENU_ID_LOCAL_DELETE);
        data_list.add(item_delete);
        return data_list;
    }
    //本地书籍排序
    public static final ArrayList<MenuItem> initLoaclMenu( ) {
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        // Rows come in the order name, date, size, with ids 2, 1, 3.
        MenuItem item_srot1 = new MenuItem(APP.getString(R.string.dialog_menu_local_name), R.drawable.icon_arrangement_a, MENU_ID_LOCAL_SORT_NAME);
        MenuItem item_srot2 = new MenuItem(APP.getString(R.string.dialog_menu_local_date), R.drawable.icon_arrangement_time, MENU_ID_LOCAL_SORT_DATE);
        MenuItem item_srot3 = new MenuItem(APP.getString(R.string.dialog_menu_local_size), R.drawable.icon_arrangement_size, MENU_ID_LOCAL_SORT_SIZE);
        data_list.add(item_srot1);
        data_list.add(item_srot2);
        data_list.add(item_srot3);
        return data_list;
    }
    
    public static final ArrayList<MenuItem> initReadMenu( ) {
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        // Builds directory (5), brightness (3) and night mode (14). The settings-labelled row
        // carries MENU_ID_READ_FONT (1), while initReadHTMLMenu gives its settings row
        // MENU_ID_READ_SETTING (7).
        MenuItem item_mark = new MenuItem(APP.getString(R.string.menu_setting_read_directory), R.drawable.icon_item_directory, MENU_ID_READ_MARK);        
        MenuItem item_bright = new MenuItem(APP.getString(R.string.dialog_menu_read_bright), R.drawable.icon_item_bright, MENU_ID_READ_BRIGHT);        
        MenuItem item_mode_night = new MenuItem(APP.getString(R.string.menu_setting_read_mode_night), R.drawable.menu_night_icon, MENU_ID_READ_MODE);
        MenuItem item_style = new MenuItem(APP.getString(R.string.dialog_menu_read_setting), R.drawable.icon_item_setting, MENU_ID_READ_FONT);
        data_list.add(item_mark);
        data_list.add(item_bright);
        data_list.add(item_mode_night);
        data_list.add(item_style);
        return data_list;
    }

    public static final ArrayList<MenuItem> initCartoonReadMenu( ) {
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        // Builds catalog (1), night mode (14), danmu (15) and setting (4). This overload has no
        // brightness or screen row, unlike the one that takes isPort.
        MenuItem item_cata = new MenuItem(APP.getString(R.string.cartoon_menu_cata_text), R.drawable.icon_item_directory, MENU_ID_CARTOON_CATA);        
        MenuItem item_mode_night = new MenuItem(APP.getString(R.string.menu_setting_read_mode_night), R.drawable.menu_night_icon, MENU_ID_READ_MODE);
        MenuItem item_danmu = new MenuItem(APP.getString(R.string.menu_setting_cartoon_danmu), R.drawable.menu_danmu_open, MENU_ID_CARTOON_DANMU);
        MenuItem item_set = new MenuItem(APP.getString(R.string.dialog_menu_read_setting), R.drawable.icon_item_setting, MENU_ID_CARTOON_SETTING);
        data_list.add(item_cata);
        data_list.add(item_mode_night);
        data_list.add(item_danmu);
        data_list.add(item_set);
        return data_list;
    }
    public static final ArrayList<MenuItem> initCartoonReadMenu( boolean isPort) {
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        // Builds four rows in the order catalog (1), brightness (3), screen (9), setting (4).
        MenuItem item_cata     = new MenuItem(APP.getString(R.string.cartoon_menu_cata_text), R.drawable.icon_item_directory, MENU_ID_CARTOON_CATA);
        MenuItem item_brigh    = new MenuItem(APP.getString(R.string.dialog_menu_read_bright), R.drawable.icon_item_bright, MENU_ID_READ_BRIGHT);
        MenuItem item_screen   = new MenuItem(APP.getString(R.string.dialog_menu_read_screen_H), R.drawable.icon_item_horizontal_screen, MENU_ID_READ_SCREEN);
        MenuItem item_setting  = new MenuItem(APP.getString(R.string.dialog_menu_read_setting), R.drawable.icon_item_setting, MENU_ID_CARTOON_SETTING);
        // item_screen is first built with the horizontal icon and screen_H text, then both are
        // reassigned from isPort. When isPort is true it keeps the horizontal icon and screen_H
        // label; when false it gets the vertical icon and screen_V label.
        item_screen.mImageId = !isPort ? R.drawable.icon_item_vertical_screen : R.drawable.icon_item_horizontal_screen;
        item_screen.mName    = isPort ? APP.getString(R.string.dialog_menu_read_screen_H) : APP.getString(R.string.dialog_menu_read_screen_V);
        data_list.add(item_cata);
        data_list.add(item_brigh);
        data_list.add(item_screen);
        data_list.add(item_setting);
        return data_list;
    }
    //阅读更多 
    public static final ArrayList<MenuItem> initReadMoreMenu( boolean isUpdateOpen, boolean isUpdateOn,boolean isSearch ,boolean isIdeaOpen, boolean isCloud, boolean isZybook,boolean isMark,int circleRecentCount) {
        // Rows are added in a fixed order, each behind its own flag: update notify, search, bbs,
        // reward, bookmark, idea, share, report. Only the bookmark row is always present. For
        // example, isUpdateOpen false, isSearch true, circleRecentCount -1, isZybook false, isMark
        // false, isIdeaOpen false and isCloud true give search, add bookmark, share, report.
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        if(isUpdateOpen){
            // The label is the notify-off string while isUpdateOn is true and the notify-on string
            // while it is false, so the row names the opposite of the current state.
            String name = isUpdateOn ? APP.getString(R.string.update_notify_off) : APP.getString(R.string.update_notify_on);
            MenuItem item_notify = new MenuItem(name, R.drawable.icon_update_notify, MENU_ID_UPDATE_NOTIFY);
            data_list.add(item_notify);
        }
        // The search item is created on every call but added only when isSearch is true.
        MenuItem item_search = new MenuItem(APP.getString(R.string.read_search), R.drawable.menu_more_search, MENU_ID_READ_SEARCH);
        if (isSearch) {
            data_list.add(item_search);
        }
        // Any count of -1 or below hides the bbs row. A count of 0 still shows it with
        // mRedpointNum 0, and a count of 3 shows it with 3.
        if(circleRecentCount>-1){
            MenuItem item_bbs = new MenuItem(APP.getString(R.string.read_bbs), R.drawable.menu_more_bbs, MENU_ID_READ_BBS);
            item_bbs.mRedpointNum = circleRecentCount;
            data_list.add(item_bbs);
        }
        if(isZybook){
            MenuItem item_reward = new MenuItem(APP.getString(R.string.read_reward), R.drawable.menu_more_reward, MENU_ID_READ_REWARD);
            data_list.add(item_reward);
        }
        MenuItem item_mark;
        // isMark chooses between the delete-bookmark id (28) and the add-bookmark id (21). Both
        // rows share the same icon.
        if(isMark){
            item_mark = new MenuItem(APP.getString(R.string.mark_delete), R.drawable.menu_more_mark, MENU_ID_READ_DEL_BOOKMARK);
        }else{
            item_mark = new MenuItem(APP.getString(R.string.menu_more_read_mark), R.drawable.menu_more_mark, MENU_ID_READ_BOOKMARK);
        }
        data_list.add(item_mark);
        if (isIdeaOpen) {
            // The idea row appears only when isIdeaOpen is true. The saved switch in SPHelper then
            // picks close (26) when it is on and open (27) when it is off.
            if (SPHelper.getInstance().isIdeaSwitchOn()) {
                MenuItem item_close_idea = new MenuItem(APP.getString(R.string.menu_more_close_idea), R.drawable.menu_more_idea_close, MENU_ID_READ_CLOSE_IDEA);
                data_list.add(item_close_idea);
            } else {
                MenuItem item_open_idea = new MenuItem(APP.getString(R.string.menu_more_open_idea), R.drawable.menu_more_idea_open, MENU_ID_READ_OPEN_IDEA);
                data_list.add(item_open_idea);
            }

        }
        // isCloud adds both the share row (19) and the report row (30), share first, through two
        // separate checks on the same flag.
        if(isCloud){
            MenuItem item_weixin = new MenuItem(APP.getString(R.string.weixin_share_text),R.drawable.menu_more_share,MENU_ID_READ_WEIXIN);
            data_list.add(item_weixin);
        }
        if(isCloud){
            MenuItem item_report = new MenuItem(APP.getString(R.string.menu_more_report),R.drawable.menu_more_report,MENU_ID_REPORT);
            data_list.add(item_report);
        }
        return data_list;
    }
    
    
    //CHM/HTML阅读菜单
    public static final ArrayList<MenuItem> initReadHTMLMenu() {
        ArrayList<MenuItem> data_list = new ArrayList<MenuItem>();
        // Builds eight rows in a fixed order: home, previous, next, zoom, mark, brightness,
        // screen, settings. The previous row's id 11 equals MENU_ID_READ_CROP.
        MenuItem item_home = new MenuItem(APP.getString(R.string.dialog_menu_read_home), R.drawable.icon_html_home, MENU_ID_READ_HTML_HOME);
        MenuItem item_pre = new MenuItem(APP.getString(R.string.dialog_menu_read_pre), R.drawable.icon_html_pre, MENU_ID_READ_HTML_PRE);
        MenuItem item_next = new MenuItem(APP.getString(R.string.dialog_menu_read_next), R.drawable.icon_html_next, MENU_ID_READ_HTML_NEXT);
        MenuItem item_zoom = new MenuItem(APP.getString(R.string.setting_disablezoom), R.drawable.icon_html_zoom, MENU_ID_READ_HTML_ZOOM);
        MenuItem item_mark = new MenuItem(APP.getString(R.string.dialog_menu_read_mark_chm), R.drawable.icon_item_directory, MENU_ID_READ_MARK);
        MenuItem item_bright = new MenuItem(APP.getString(R.string.dialog_menu_read_bright), R.drawable.icon_item_bright, MENU_ID_READ_BRIGHT); 
        MenuItem item_screen = new MenuItem(APP.getString(R.string.dialog_menu_read_screen_H), R.drawable.icon_item_horizontal_screen, MENU_ID_READ_SCREEN);
        MenuItem item_setting = new MenuItem(APP.getString(R.string.dialog_menu_read_setting), R.drawable.icon_item_setting, MENU_ID_READ_SETTING);
        
        // A mScreenDirection of 0 gives the horizontal icon and the screen_H label, and any other
        // value gives the vertical icon and the screen_V label. The config is read separately for
        // the icon and for the label.
        item_screen.mImageId = ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0 ? R.drawable.icon_item_vertical_screen : R.drawable.icon_item_horizontal_screen;
        item_screen.mName    = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0 ? APP.getString(R.string.dialog_menu_read_screen_H) : APP.getString(R.string.dialog_menu_read_screen_V);
        
        data_list.add(item_home);
        data_list.add(item_pre);
        data_list.add(item_next);
        data_list.add(item_zoom); 
        data_list.add(item_mark);
        data_list.add(item_bright);
        data_list.add(item_screen);
        data_list.add(item_setting);
        return data_list;
    }
}
