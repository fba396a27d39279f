/*
 * Holds string constants, one non-final topic string and two enums, all static, so that other code
 * can share one exact spelling for each key and value instead of repeating literals. Nothing here
 * reads or combines them; callers pick a field and pass or compare its string. Many values are
 * short codes made by appending two-digit groups to a shorter code, so one value is often a prefix
 * of others. Several fields share one value, so a value alone does not always show which field
 * produced it.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * Declared final, so no subclass can add or shadow constants under this type. Each static final
 * String set from a literal is a constant variable: Java copies its value into every class that
 * reads it when that class is built, so editing a value here reaches callers only after they are
 * rebuilt too.
 */
public final class BID
{
    /**
     * TAG holds "tg" and is unrelated by value to the TAG_ fields further down, whose values are
     * whole words such as "type" or "bookid".
     */
    public static final String PK = "pk";

    public static final String TAG = "tg";

    /**
     * These values are matched exactly, including case: TAG_OPENTING is "openTing" with a capital
     * T, so equals and equalsIgnoreCase give different results for input such as "openting".
     */
    public static final String TAG_ZTYS = "ztys";

    public static final String TAG_BIYS = "biys";

    public static final String TAG_OPENTING = "openTing";

    /**
     * ID_TTS_TIMEOUT_APPLY is ID_TTS_TIMEOUT_CLICK's value plus "_select", so a
     * startsWith("TTS_timing") test matches both values, while equals separates them.
     */
    public static final String ID_TTS_TIMEOUT_CLICK = "TTS_timing";

    public static final String ID_TTS_TIMEOUT_APPLY = "TTS_timing_select";

    public static final String ID_TTS_HAND_QIUT = "TTS_manual_stop";


    public static final String ID_SYSTEM_STATE = "systemState";

    /**
     * Both mode values extend ID_TTS_MENU_SHOW's "bkmu1302": "bkmu130202" adds one two-digit group
     * and "bkmu13020101" adds two, so either value passes startsWith on the menu value.
     */
    public static final String ID_TTS_MENU_ONLINE_MODE = "bkmu130202";
    public static final String ID_TTS_MENU_LOCAL_MODE = "bkmu13020101";

    public static final String ID_TTS_MENU_SHOW = "bkmu1302";
    public static final String ID_WIFI_DOWNLOAD_FONT = "TFaudo_wifi";

    /**
     * ID_STATIC_FONT_IN_USE contains dots and an upper-case I. ID_INSTAL_DICT has the same value
     * as ID_INSTALL_DICT further down, so a switch on String cannot list both as case labels.
     */
    public static final String ID_STATIC_FONT_IN_USE = "static.word.Inuse";
    public static final String ID_INSTAL_DICT = "instal_dict";

    public static final String ID_DICT = "dict";
    /**
     * ID_TTS_BACKGROUND_CONTROL extends ID_TTS_BACKGROUND by "01", following the same two-digit
     * nesting as the TTS menu codes.
     */
    public static final String ID_TTS_BACKGROUND = "bkmu1304";
    public static final String ID_TTS_BACKGROUND_CONTROL = "bkmu130401";
    public static final String ID_TTS_INSTALLED = "ttsInstalled";
    /**
     * The three cover values extend "ps01", the value of ID_SHELF_LONG_BOOKCOVER and
     * ID_BOOK_DETAIL_COVER; for example "ps010201" is "ps01" + "02" + "01", so it is a child of
     * ID_BOOK_COVER_LOCAL_MY ("ps0102").
     */
    public static final String ID_BOOK_COVER_LOCAL = "ps0101";

    /**
     * The plugin download values differ in word order. startsWith("down_plugin") matches the plain
     * download value and the cancel and complete values ("down_plugin_undo", "down_plugin_done"),
     * but not pause or continue, which put a word before "down_plugin".
     */
    public static final String ID_PLUGIN_DOWNLOAD = "down_plugin";


    public static final String ID_PLUGIN_LONG_PRESS = "press_plugin";

    public static final String ID_PLUGIN_DOWNLOAD_PAUSE = "suspend_down_plugin";

    public static final String ID_PLUGIN_DOWNLOAD_CONTINUE = "continue_down_plugin";

    public static final String ID_PLUGIN_DOWNLOAD_CANCEL = "down_plugin_undo";
    public static final String ID_BOOK_COVER_LOCAL_MY = "ps0102";

    public static final String ID_BOOK_COVER_LOCAL_BACK = "ps010201";

    public static final String ID_PLUGIN_UNINSTALL = "unload_plugin";

    public static final String ID_PLUGIN_DOWNLOAD_COMPLETE = "down_plugin_done";

    public static final String ID_BULK_DOWNLOAD = "bulk_download";

    /**
     * Shelf codes nest by two-digit groups under "sd". For example ID_SHELF_DOWNLOADMANAGER_TAB
     * "sd020201" sits under ID_SHELF_DOWNLOADMANAGER "sd0202", which sits under ID_SHELF_PLUGIN
     * "sd02".
     */
    public static final String ID_SHELF_PLUS = "plus";
    public static final String ID_SHELF_LBS = "sd03";
    public static final String ID_SHELF_EYES = "ep";
    public static final String ID_SHELF_SILDELEFT = "sd";
    public static final String ID_SHELF_READACCOUNT = "sd01";
    public static final String ID_SHELF_READACCOUNT_SHARE = "sd0101";
    public static final String ID_SHELF_SKIN_FONT = "sd0201";
    public static final String ID_SHELF_PLUGIN = "sd02";
    public static final String ID_SHELF_DOWNLOADMANAGER = "sd0202";
    public static final String ID_SHELF_DOWNLOADMANAGER_TAB = "sd020201";
    public static final String ID_SHELF_DOWNLOADPDF = "sd0203";
    public static final String ID_SHELF_MSG = "horn";
    public static final String ID_SHELF_SEARCH = "search";
    /**
     * ID_SHELF_SEARCH2 and ID_SHELF_BARCODE are both "search02", and ID_SHELF_HEAD2 and
     * ID_SHELF_CLASS_NEW are both "head02". equals treats each pair as one value, and a switch on
     * String can hold only one of each pair as a case label.
     */
    public static final String ID_SHELF_SEARCH1 = "search01";
    public static final String ID_SHELF_SEARCH2 = "search02";
    public static final String ID_SHELF_BARCODE = "search02";
    public static final String ID_SHELF_HEAD1 = "head01";
    public static final String ID_SHELF_HEAD2 = "head02";
    public static final String ID_SHELF_CLASS_NEW = "head02";
    public static final String ID_SWI_ACCOUNT = "swiAccount";
    public static final String ID_SHELF_POP = "pop01";
    public static final String ID_SHELF_POP_GOTO = "pop02";
    public static final String ID_ALREBEX_SEARCH = "cldshelf_search";
    public static final String ID_ALREBEX_LONGCLICK = "cldshel_bkDel";
    public static final String CLOUD_WINDOW_BUTTON = "cldButton";
    public static final String TAB_BOOK_TYPE = "book_type";

    public static final String ID_EXIT_LOGIN = "exit_login";
    public static final String ID_ONLINE_TO_BOOKSHELF = "backToMain";
    public static final String ID_ONLINE_VISITPAGE = "visitPage";
    public static final String ID_ONLINE_SHOP_CAR = "shopping_cart";
    public static final String ID_ADD_ATTENTION = "center_add_focus";
    public static final String ID_AUTO_FLIP = "auto_flip";
    public static final String ID_AUTO_FLIP_MODE = "autoflipMode";
    /**
     * All five values start with "news", but only the refresh, pulldown and neDel values start
     * with "news_"; "newsTab" and "newsEmpty" have no underscore.
     */
    public static final String ID_MESSAGE_NEWS_REFRESH = "news_refresh";
    public static final String ID_MESSAGE_NEWS_PULLDOWN = "news_pulldown";
    public static final String ID_MESSAGE_NEWS_NEDEL = "news_neDel";
    public static final String ID_MESSAGE_NEWSTAB = "newsTab";
    public static final String ID_MESSAGE_NEWSEMPTY = "newsEmpty";
    /**
     * Each of the four loading fields starts with "loading_" and both guide fields with
     * "newguide_", so one prefix test selects each group.
     */
    public static final String ID_LOADING_SEXUALITY = "loading_sexuality";
    public static final String ID_LOADING_CATEGORY = "loading_category";
    public static final String ID_LOADING_LOGIN = "loading_login";
    public static final String ID_LOADING_NEW = "loading_new";
    public static final String ID_NEW_GUIDE_SEX = "newguide_sex";
    public static final String ID_NEW_GUIDE_LIKE = "newguide_like";

    /**
     * ID_CLOUD_CLD01 is "sd04". ID_CLOUD_SD0401 and ID_CLOUD_DOWNLOAD are both its child "sd0401",
     * and ID_CLOUD_NOTE "sd0402" is a sibling of that child, continuing the numbering of the shelf
     * codes above.
     */
    public static final String ID_CLOUD_CLD01 = "sd04";

    public static final String ID_CLOUD_DELETE = "ps_clouds_bk_select";
    public static final String ID_CLOUD_LONG_PRESS = "ps_clouds_bk";
    public static final String ID_CLOUD_SD0401 = "sd0401";
    public static final String ID_CLOUD_DOWNLOAD = "sd0401";
    public static final String ID_CLOUD_NOTE = "sd0402";
    /**
     * ID_CLOUD_UC01 and ID_CLOUD_BOOK_NOTE share "uc01", and ID_CLOUD_UC0101 and
     * ID_CLOUD_BOOK_NOTE_ITME share "uc0101". ID_CLOUD_BOOK_EDIT ("uc0102") is the only "uc01"
     * child held by a single field.
     */
    public static final String ID_CLOUD_UC01 = "uc01";
    public static final String ID_CLOUD_UC0101 = "uc0101";
    public static final String ID_CLOUD_BOOK_NOTE = "uc01";
    public static final String ID_CLOUD_BOOK_NOTE_ITME = "uc0101";

    public static final String ID_CLOUD_BOOK_EDIT = "uc0102";
    public static final String ID_BAIKE_INQUIRY = "baike_inquiry";
    public static final String ID_YOUDAO_INQUIRY = "youdao_inquiry";
    public static final String ID_CHECK_UPDATE = "check_update";
    public static final String ID_MORE_SETUP = "moreSetup";
    public static final String ID_HELPCENTER = "helpCen";
    public static final String ID_SEC_CENTER = "secCenter";
    /**
     * The three values share the stem "bookRec" and differ in suffix. "bookRecAU_popup" mixes
     * upper-case letters and an underscore, so comparisons must use the exact case shown.
     */
    public static final String ID_SIGN_BOOKREC_POPUP = "bookRecAU_popup";
    public static final String ID_SIGN_BOOKREC_DE = "bookRecDe";
    public static final String ID_SIGN_BOOKREC_EN = "bookRecEn";
    public static final String ID_BK_REC = "bkRec";
    public static final String ID_BK_ORDER = "bkOrder";
    public static final String ID_CHAP_VOTE = "chaLike";
    public static final String ID_BOOK_IMAGE_DOWN = "imageDwn";
    /**
     * The channel values join words with hyphens, not underscores, so code that splits keys on "_"
     * leaves them whole.
     */
    public static final String ID_CHANNEL_EDIT = "channel-edit";
    public static final String ID_CHANNEL_DONE = "channel-done";
    public static final String ID_CHANNEL_ALL = "channel-all";
    /**
     * ID_FONT_SIZE is "bkmu0501". The four spacing fields are "bkmu0605" followed by "01" to "04";
     * ID_OPEN_BOOK_PAIBAN_CUSTOM further down holds "bkmu0605" itself, the common prefix of those
     * four.
     */
    public static final String ID_FONT_SIZE = "bkmu0501";
    public static final String ID_LINE_SPACE = "bkmu060501";
    public static final String ID_PARAGRAPH_SPACE = "bkmu060502";
    public static final String ID_UP_DOWN_SPACE = "bkmu060503";
    public static final String ID_LEFT_RIGHT_SPACE = "bkmu060504";
    /**
     * The slider field names repeat their values. "sd0501" and "sd0502" share the prefix "sd05",
     * and "sd06" follows the same two-digit shelf numbering.
     */
    public static final String ID_SLIDER_SD0502 = "sd0502";
    public static final String ID_SLIDER_SD06 = "sd06";
    public static final String ID_SLIDER_SD0501 = "sd0501";
    public static final String ID_PS_NEW_FILE = "ps_newfile";

    public static final String ID_LOOK_BOOK_DETAIL = "bookView";

    public static final String ID_SHARE_02 = "share02";
    public static final String ID_SYN_PROGRESS = "synProgress";
    /**
     * ID_BOOKSHELF_CHECKALL ("mu0201") is the prefix of ID_BOOK_SHELF_ITEM_SELECT ("mu020101") and
     * extends "mu02", which ID_MENU_SHELF_MANAGER and ID_BOOK_SHELF_EDIT both hold.
     */
    public static final String ID_BOOKSHELF_CHECKALL = "mu0201";
    public static final String ID_ADD_BKSHELF = "addBkshelf";
    /**
     * "bk" is the start of many values here, such as "bk01", "bkmu", "bkov01" and "bkReward", so a
     * startsWith test on it matches far more than this one field.
     */
    public static final String ID_OPEN_BOOK = "bk";
    public static final String ID_SHARE_STORE = "storeShare";
    /**
     * ID_OFFICE_INSTALLED, ID_PDF_INSTALLED and ID_TTS_INSTALLED all end in "Installed", so
     * endsWith("Installed") picks out exactly these three values.
     */
    public static final String ID_OFFICE_PLUGIN_POPIN = "officePlugin.popin";
    public static final String ID_OFFICE_INSTALLED = "OffInstalled";
    public static final String ID_PDF_INSTALLED = "pdfInstalled";
    /**
     * ID_usPe_popup_click is ID_usPe_popup plus "_click". The USPE_POPUP_POSITION_ values that
     * follow are digit strings, not numbers, so compare them with equals. The set holds "1" to "9"
     * without "4".
     */
    public static final String ID_usPe_popup = "usPe_popup";
    public static final String ID_usPe_popup_click = "usPe_popup_click";
    /**
     * ID_GUI_03_01 extends ID_GUI_03 by "01", and all four values start with "gui".
     */
    public static final String ID_GUI = "gui";
    public static final String ID_GUI_01 = "gui01";
    public static final String ID_GUI_03 = "gui03";
    public static final String ID_GUI_03_01 = "gui0301";
    public static final String USPE_POPUP_POSITION_SRART = "1";
    public static final String USPE_POPUP_POSITION_SMS_FEE = "2";
    public static final String USPE_POPUP_POSITION_LOGIN = "3";
    public static final String USPE_POPUP_POSITION_SACN = "5";
    public static final String USPE_POPUP_POSITION_PHOTO = "6";
    public static final String USPE_POPUP_POSITION_PICTURE = "7";
    public static final String USPE_POPUP_POSITION_OPENBOOK = "8";
    public static final String USPE_POPUP_POSITION_EYE = "9";
    public static final String ID_WIFI_SEND_BOOK = "wifi_send";
    public static final String ID_WIFI_SEND_BOOK_OK = "wifi_send01";
    public static final String ID_FUNC_MORE = "func_more";
    /**
     * ID_SHOW_OLD_WINDOW ("pop04") and ID_SHOW_DAILY_WINDOW ("pop05") each have a close value one
     * two-digit group longer, "pop0401" and "pop0501". The shelf values "pop01" and "pop02" above
     * share the same prefix.
     */
    public static final String ID_CLOSE_OLD_WINDOW = "pop0401";
    public static final String ID_SHOW_OLD_WINDOW = "pop04";
    public static final String ID_CLOSE_DAILY_WINDOW = "pop0501";
    public static final String ID_SHOW_DAILY_WINDOW = "pop05";
    /**
     * "popID" has mixed case, so any lookup by this key must match the capitals exactly; "network"
     * is a plain lower-case word.
     */
    public static final String ID_DAILY_WINDOW_ARG_POPID = "popID";
    public static final String ID_DAILY_WINDOW_ARG_NETWORK = "network";
    public static final String ID_SPLASH_CLICK_SKIP = "splash_click_skip";
    /**
     * Shelf menu values nest under "mu": "mu07" has child "mu0701", "mu08" has "mu0801", and
     * ID_MENU_SHELF_SORT_CLICK "mu04" has children "mu0401" and "mu0402".
     */
    public static final String ID_MENU_SHELF_SHARE = "mu07";
    public static final String ID_MENU_SHELF_SHARE_TYPE = "mu0701";
    public static final String ID_MENU_SHELF_ABOUT = "mu08";
    public static final String ID_MENU_SHELF_ABOUT_TYPE = "mu0801";
    public static final String ID_MENU_SHELF_SORT = "mu0401";
    public static final String ID_MENU_SHELF_SORT_CLICK = "mu04";
    public static final String ID_MENU_SHELF_SORT_TIME = "mu0402";


    /**
     * Both values extend "mu01", held by ID_MENU_SHELF_LOCAL further down; the declaration order
     * here does not follow the code nesting. ID_OPEN_BOOK_WX_SEND_BOOK is a "bkmu" code,
     * "bkmu0403".
     */
    public static final String ID_MENU_LOCAL_ADDSHELF = "mu0104";
    public static final String ID_MENU_LOCAL_SELECTED = "mu0103";
    public static final String ID_OPEN_BOOK_WX_SEND_BOOK = "bkmu0403";
    /**
     * The PDF fields further down add "_p" and "_pc" to these same stems, giving "bkmarkList_p",
     * "bkmarkList_pc", "notesList_p" and "notesList_pc".
     */
    public static final String ID_READ_CHAPTER01 = "bkmarkList";
    public static final String ID_READ_CHAPTER02 = "notesList";
    /**
     * All six highlight values start with "ps_". ID_HIGHLIGHT_NOTE_MARK is ID_HIGHLIGHT_NOTE plus
     * "01", and ID_HIGHLIGHT_NOTE equals ID_PS_NOTE further down. The PDF group adds "_p" or "_pc"
     * to several of them, so "ps_copy" becomes "ps_copy_p" and "ps_copy_pc".
     */
    public static final String ID_HIGHLIGHT_LINE_SCROLL = "ps_slide";
    public static final String ID_HIGHLIGHT_NOTE = "ps_note";
    public static final String ID_HIGHLIGHT_MENU_SHOW = "ps_menu";
    public static final String ID_HIGHLIGHT_DELETE = "ps_delete";
    public static final String ID_HIGHLIGHT_COPY = "ps_copy";
    public static final String ID_HIGHLIGHT_NOTE_MARK = "ps_note01";

    public static final String ID_READ_DURATION = "reading_time";

    public static final String ID_PROFORM = "proForm";
    /**
     * Both values start with "FeatureCode." and use a dot, not an underscore, before a capitalized
     * word.
     */
    public static final String ID_LOGIN_PCODE_UNREACH = "FeatureCode.Unreach";
    public static final String ID_LOGIN_PHONE_SUBMIT = "FeatureCode.login";
    public static final String ID_OPEN_ERROR = "open_error";
    public static final String ID_HOME_PAGE = "homepage";

    public static final String ID_PRIVSTATE = "privState";

    /**
     * ID_MU05 and ID_MENU_SHELF_SET both hold "mu05", the prefix of the ID_SET_ codes such as
     * "mu050101" and "mu0508".
     */
    public static final String ID_MU05 = "mu05";

    /**
     * Open-book values nest under "bkmu", the value of ID_OPEN_BOOK_MENU. Read progress "bkmu1001"
     * and jump progress "bkmu1002" share "bkmu10", and the style code "bkmu060301" shares
     * "bkmu0603" with "bkmu060302".
     */
    public static final String ID_OPEN_BOOK_BACK = "bkmu01";
    public static final String ID_OPEN_BOOK_READPROGRESS = "bkmu1001";
    public static final String ID_OPEN_BOOK_ADDMARK = "bkmu03";
    public static final String ID_OPEN_BOOK_CATALOG = "bkmu_catalog";
    public static final String ID_OPEN_BOOK_JUMPROGRESS = "bkmu1002";
    public static final String ID_OPEN_BOOK_SEARCH = "bkmu02";
    public static final String ID_OPEN_BOOK_SYTLE = "bkmu0601";
    public static final String ID_OPEN_BOOK_SYTLE_ZTYS = "bkmu060301";
    public static final String ID_OPEN_BOOK_FONT = "bkmu0502";
    public static final String ID_OPEN_BOOK_FONT_SYTLE = "bkmu060302";
    public static final String ID_OPEN_BOOK_SYTLE_BJYS = "bkmu0602";

    public static final String ID_OPEN_BOOK_PAIBAN_SYTLE = "bkmu0604";
    public static final String ID_OPEN_BOOK_PAIBAN_CUSTOM = "bkmu0605";

    /**
     * The three brightness values share "bkmu07" as "bkmu0701" to "bkmu0703", but they are
     * declared in the order 03, 01, 02.
     */
    public static final String ID_OPEN_BOOK_SYSBRIGHT = "bkmu0703";
    public static final String ID_OPEN_BOOK_CHANGENIGHT = "bkmu0701";
    public static final String ID_OPEN_BOOK_CHANGEBRIGHT = "bkmu0702";
    public static final String ID_OPEN_BOOK_SET = "bkmu12";
    /**
     * Both fields hold "verTyp", so the value alone does not show which of them a caller used.
     */
    public static final String ID_OPEN_BOOK_HV_LAYOUT = "verTyp";
    public static final String ID_SETTING_READ_HV_LAYOUT = "verTyp";
    public static final String ID_PHONE_BIND = "phoBind";

    /**
     * ID_OPEN_BOOK_CLOSE ("bk01") and ID_OPEN_BOOK_OVER ("bkov01") do not start with "bkmu", so
     * startsWith("bkmu") separates them from the menu codes. ID_OPEN_BOOK_AUTOREAD_STOP "bkmu0802"
     * extends ID_OPEN_BOOK_AUTOREAD "bkmu08".
     */
    public static final String ID_OPEN_BOOK_READCHAP = "bkmu0901";
    public static final String ID_OPEN_BOOK_CLOSE = "bk01";
    public static final String ID_OPEN_BOOK_OVER = "bkov01";
    public static final String ID_OPEN_BOOK_MENU = "bkmu";
    public static final String ID_OPEN_BOOK_SCREEN = "bkmu11";
    public static final String ID_OPEN_BOOK_AUTOREAD = "bkmu08";
    public static final String ID_OPEN_BOOK_AUTOREAD_STOP = "bkmu0802";

    public static final String ID_BKOV0301 = "bkov0301";


    /**
     * Each tab value starts with "cl_", and so does ID_BK_DIGEST ("cl_digest") further down, so
     * startsWith("cl_") matches five fields, not four. TAG_CL ("cl") and the "cli_" values do not
     * match it.
     */
    public static final String ID_TAB_BOOKSHELF = "cl_read";
    public static final String ID_TAB_BOOKSTORE = "cl_selection";
    public static final String ID_TAB_DISCOVER = "cl_discovery";
    public static final String ID_TAB_MINE = "cl_mine";

    /**
     * ID_LOGIN_LAUNCH_RESULT is ID_LOGIN_LAUNCH followed by ".Result", joined with a dot rather
     * than an underscore.
     */
    public static final String ID_LOGIN_LAUNCH = "launchLogin";
    public static final String ID_LOGIN_LAUNCH_RESULT = "launchLogin.Result";


    public static final String ID_IMPORT_FILE = "import_file";

    /**
     * "down" is also the start of "down_plugin" and "down_font", so a prefix match on this value
     * alone is broad.
     */
    public static final String ID_DOWN_URL = "down";

    /**
     * ID_MENU_SKIN ("skin") and ID_SKIN ("Skin") differ only in the case of the first letter:
     * equals tells them apart, equalsIgnoreCase does not.
     */
    public static final String ID_MENU = "menu";
    public static final String ID_MENU_SKIN = "skin";
    public static final String ID_MENU_SKIN_SEKECT = "skin_select";
    /**
     * ID_MENU_SHELF_FEADBACK ("mu06") is the prefix of ID_MENU_SHELF_MYFEADBACK ("mu0601"), which
     * also equals ID_BOOK_SHELF_ITEM_MOVE. The manager values "mu02", "mu0202" and "mu0203" are
     * repeated by ID_BOOK_SHELF_ fields further down.
     */
    public static final String ID_MENU_SHELF_LOCAL = "mu01";
    public static final String ID_MENU_SHELF_MANAGER = "mu02";
    public static final String ID_MENU_SHELF_MANAGER_CAG = "mu0202";
    public static final String ID_MENU_SHELF_MANAGER_DELETE = "mu0203";
    public static final String ID_MENU_SHELF_SET = "mu05";
    public static final String ID_MENU_SHELF_FEADBACK = "mu06";
    public static final String ID_MENU_SHELF_MYFEADBACK = "mu0601";
    /**
     * ID_SET_ codes nest under "mu05". Skin and font are "mu0501" plus "01" and "02", backup and
     * restore sit under "mu0504" and "mu0505", and the read settings under "mu0508" follow.
     */
    public static final String ID_SET_SKIN = "mu050101";
    public static final String ID_SET_FONT = "mu050102";
    public static final String ID_SET_RESTORE = "mu050501";
    public static final String ID_SET_BACKUP = "mu050401";
    public static final String ID_SET_BOOKANIM = "mu0502";
    public static final String ID_SET_NIGHT = "mu0503";
    public static final String ID_SET_CLEARCACHE = "mu0506";
    public static final String ID_SET_DEFAULT = "mu0507";
    public static final String ID_SET_READ = "mu0508";

    /**
     * Read settings extend ID_SET_READ ("mu0508") by two digits from "01" to "13", and
     * ID_PUSH_CHECK takes "14". ID_SET_READ_EYES_SWITCH goes one level deeper, "mu050801" + "01".
     */
    public static final String ID_SET_READ_EYES = "mu050801";
    public static final String ID_SET_READ_EYES_SWITCH = "mu05080101";
    public static final String ID_SET_READ_SLEEP = "mu050802";
    public static final String ID_SET_READ_AUTOSCREEN = "mu050803";
    public static final String ID_SET_READ_PAGETURN = "mu050804";
    public static final String ID_SET_READ_FRIST = "mu050805";
    public static final String ID_SET_READ_BOOKSLIDE = "mu050806";
    public static final String ID_SET_READ_SYSTESTATUS = "mu050807";
    public static final String ID_SET_READ_TOPSTATUS = "mu050808";
    public static final String ID_SET_READ_BUTTOMSTATUS = "mu050809";
    public static final String ID_SET_READ_BATTERY = "mu050810";
    public static final String ID_SET_READ_SCREENCLOSE = "mu050811";
    public static final String ID_SET_READ_VOPAGETURN = "mu050812";
    public static final String ID_SET_READ_CLICKSCREEN = "mu050813";
    public static final String ID_PUSH_CHECK = "mu050814";
    public static final String ID_SET_UP = "setUp";
    public static final String ID_SOFT_OPEN = "open";
    public static final String ID_SOFT_CLOSE = "close";
    public static final String ID_SOFT_UPDATE = "upgrade";

    /**
     * "bkshelf_orderBy", "bkshelfOrdering" and "bkshelfAdding" all start with "bkshelf", so
     * startsWith("bkshelf") matches these three fields.
     */
    public static final String ID_BOOK_SHELF_SORT_BY = "bkshelf_orderBy";
    public static final String ID_BLIST_BOOKUP = "bookUP";
    public static final String ID_MENU_SHELF_HEAD = "head";
    public static final String ID_jzFont = "jzFont";

    /**
     * Long-press values nest under ID_SHELF_LONG_BOOK ("ps"): cover "ps01", category "ps03",
     * remove "ps05", and the share values "ps0201" to "ps0203". Because "ps" is so short,
     * startsWith("ps") also matches "ps_note", "ps_copy" and the other highlight values.
     */
    public static final String ID_SHELF_LONG_BOOK = "ps";

    public static final String ID_SHELF_LONG_BOOK_SHARE_P = "ps0201";

    public static final String ID_SHELF_LONG_BOOK_SHARE_L = "ps0202";

    public static final String ID_SHELF_LONG_BOOK_SHARE_WB = "ps0203";

    public static final String ID_SHELF_LONG_BOOKCOVER = "ps01";

    public static final String ID_SHELF_LONG_BOOK_REMOVE = "ps05";

    /**
     * ID_SHELF_LONG_MORE_BOOK_DETAIL ("mu0204") equals ID_BOOK_SHELF_BOTTOM_MENU_DETAIL, and
     * ID_BOOK_DETAIL_WEB ("mu020401") extends it. The scroll value beside it is a word key, not a
     * code.
     */
    public static final String ID_SHELF_LONG_MORE_BOOK_DETAIL_SCROLL = "check_more_detail";

    public static final String ID_SHELF_LONG_MORE_BOOK_DETAIL = "mu0204";

    public static final String ID_SHELF_LONG_BOOK_CAG = "ps03";

    /**
     * ID_BOOK_DETAIL_COVER repeats "ps01", the value of ID_SHELF_LONG_BOOKCOVER, so the two fields
     * compare equal.
     */
    public static final String ID_BOOK_DETAIL_COVER = "ps01";


    public static final String ID_EDIT_FINISH = "edit_finish";
    public static final String ID_ACCOUNT_LOGIN = "login";
    public static final String ID_ACCOUNT_AUTH_TING = "go_listening";
    /**
     * ID_BOOKLIST_CREATE0 is ID_BOOKLIST_CREATE with a trailing "0", so startsWith("bklistCreate")
     * matches both. ID_BOOKLIST_ENTRY equals ID_BOOKLIST_Entry further down, a name that differs
     * only in case.
     */
    public static final String ID_BOOKLIST_ENTRY = "bklistEntry";
    public static final String ID_BOOKLIST_CREATE = "bklistCreate";
    public static final String ID_BOOKLIST_CREATE0 = "bklistCreate0";
    public static final String ID_BOOKLIST_BOOK_SEARCH_ADD = "bookPlus_search";
    /**
     * The add-submit and replenish-submit values end in "_submit", as do ID_BOOKLIST_SUBMIT
     * ("hBklist_submit") and ID_BLIST_CMT_SUBMIT ("cmt_submit"), so endsWith("_submit") spans
     * several groups.
     */
    public static final String ID_BOOKLIST_BOOK_ADD_SUBMIT = "bookPlus_submit";
    public static final String ID_BOOKLIST_DETAIL_ADD_SHELF = "bkshelfAdding";
    public static final String ID_BOOKLIST_DETAIL_REPLENISH_SUMBIT = "bookAdd_submit";
    public static final String ID_BOOKLIST_MY = "enterMybklist";
    public static final String ID_BOOKLIST_TO_SEARCH = "bklistSearch";
    public static final String ID_BOOKLIST_CHANNEL_TO_DETAIL = "bkChannel_view";
    public static final String ID_BOOKLIST_TAG_CLICK = "tagClick";
    public static final String ID_BOOKLIST_SEARCH_TO_DETAIL = "searchresult_view";
    public static final String ID_BOOKLIST_SEARCH_CLICK = "searchBar_click";
    public static final String ID_BOOKLIST_SEARCH_CLEAR_HISTORY = "bklist_historyClear";
    public static final String ID_BOOKLIST_DELETE_COLLECT = "bklist_bkDel";

    public static final String ID_BKSH_HEAD_RECOMMEND_SHOW = "bookbrief_refresh";

    public static final String ID_BLIST_DETAIL_CLICK = "bklistDetail_click";
    public static final String ID_BLIST_RECOM_CLICK = "bklistRecom_click";
    public static final String ID_BOOKLIST_PLUS_CLICK = "bklistPlus_click";
    public static final String ID_BOOKLIST_SUBMIT = "hBklist_submit";
    public static final String ID_BLIST_CMT_WRITE = "cmt_write";
    public static final String ID_BLIST_CMT_SUBMIT = "cmt_submit";
    /**
     * These values put an underscore right after "bkmu", so they start with "bkmu" like the
     * numeric menu codes but never with "bkmu0" or "bkmu1".
     */
    public static final String ID_BKMU_HIDE = "bkmu_hide";
    public static final String ID_BKMU_BKG = "bkmu_bkg";
    public static final String ID_BKMU_IDEA = "bkmu_idea";
    public static final String ID_BOOKLIST_MORE = "bklist_more";
    public static final String ID_BOOKLIST_SEARCH_SRC = "bklist_searchSrc";
    public static final String ID_BOOKLIST_Entry = "bklistEntry";
    public static final String ID_CONTENTRA_USER = "contEntra_user";
    public static final String ID_BOOKLIST_INFO = "center_bklist_info";

    public static final String ID_AUTO_BUY = "autBuy";
    public static final String ID_BK_DIGEST = "cl_digest";
    public static final String ID_CHAPAS = "chaPas";
    /**
     * The error, line-create, rect-adjust and color values start with "ps_" like the highlight
     * values above. The share and idea values start with "cpl_", and the rubber and line values
     * start with "read_".
     */
    public static final String ID_HIGHLIGHT_CPL_SHARE = "cpl_share";
    public static final String ID_HIGHLIGHT_CPL_IDEA = "cpl_xiangfa";
    public static final String ID_HIGHLIGHT_ERROR = "ps_error_correct";
    public static final String ID_HIGHLIGHT_LINE_CREATE = "ps_highlight_line";

    public static final String ID_HIGHLIGHT_RUBBER = "read_cachuhuaxian";
    public static final String ID_HIGHLIGHT_READ_HUAXIAN = "read_huaxian";
    public static final String ID_HIGHLIGHT_SHARE_FLOATWIN = "cli_share_floatwin";

    public static final String ID_HIGHLIGHT_RECT_ADJUST = "ps_adjust_line";

    public static final String ID_HIGHLIGHT_COLOR = "ps_color";
    /**
     * The cartoon values mix camel case ("bkCartoon") and snake case ("dwnBar_click").
     * ID_CARTOON_DIRC_MODE and ID_CARTOON_TURN_MODE end in "0", which keeps the turn mode apart
     * from "pageTurn_mode" held by ID_CARTOON_READ_MODE_SWITCH.
     */
    public static final String ID_CARTOON_BOOKSHELF_OPEN = "bkCartoon";
    public static final String ID_CARTOON_COMMENT = "coment_view";
    public static final String ID_CARTOON_MENU_CATALOG = "catalog";
    public static final String ID_CARTOON_MENU_DOWN = "dwnBar_click";
    public static final String ID_CARTOON_CHAP_BOOKMARK = "bookmark_view";
    public static final String ID_CARTOON_VOLPAGETURN = "volPageTurn";
    public static final String ID_CARTOON_SCREENDIRC_MODE = "ScreenOffTime";
    public static final String ID_CARTOON_SWITCH_NIGHT_DAY = "nightMode_open";
    public static final String ID_CARTOON_MENU_CHAP = "catalog_view";
    public static final String ID_CARTOON_PICSCALING_DCLICK = "picScaling_dClick";
    public static final String ID_CARTOON_FULLSCREEN_MODE = "fullScreen_mode";
    public static final String ID_CARTOON_DIRC_MODE = "screenDirc_mode0";
    public static final String ID_CARTOON_TURN_MODE = "pageTurn_mode0";
    public static final String ID_CARTOON_LUMI_SETTING = "lumi_setting";
    public static final String ID_CARTOON_HSCREENTURNING = "hScreenTurning";
    public static final String ID_CARTOON_PROT_EYE = "lumi_click";
    public static final String ID_CARTOON_NET_ALERT = "readTip_click";
    public static final String ID_CARTOON_BREAKTIPS_MODE = "breakTips_mode";
    public static final String ID_CARTOON_EYEPROTEC_OPEN = "eyeProtec_open";

    /**
     * ID_SHARE ("share") has the same value as ID_PDF_SHARE, and ID_SHARE0101 extends it by
     * "0101"; ID_SHARE_01 and ID_SHARE_02 elsewhere are "share01" and "share02".
     */
    public static final String ID_SHARE = "share";
    public static final String ID_SHARE0101 = "share0101";

    public static final String ID_CHOICE_SKIN = "choiSkin";
    public static final String ID_BOOK_SHELF_ITEM_MOVE = "mu0601";
    public static final String ID_BOOK_SHELF_ITEM_SELECT = "mu020101";

    public static final String ID_SLIDE_FINISH = "tmp_slide";
    public static final String ID_BOOK_DETAIL_WEB = "mu020401";
    public static final String ID_READ_TO_TING = "read_to_ting";


    /**
     * These three fields repeat "mu02", "mu0202" and "mu0203" from the ID_MENU_SHELF_MANAGER
     * group, and the detail field repeats "mu0204". Changing one copy without the other makes the
     * two names stop comparing equal.
     */
    public static final String ID_BOOK_SHELF_EDIT = "mu02";

    public static final String ID_BOOK_SHELF_BOTTOM_MENU_MOVE = "mu0202";

    public static final String ID_BOOK_SHELF_BOTTOM_MENU_DETAIL = "mu0204";

    public static final String ID_BOOK_SHELF_BOTTOM_MENU_DELETE = "mu0203";

    public static final String ID_READ_SET_0 = "readSet_0";
    public static final String ID_BOOK_DETAIL_LOCAL = "book_pos";
    /**
     * ID_TTS_READ ("bkmu13") is the prefix of the TTS menu values "bkmu1301", "bkmu1302",
     * "bkmu1304" and "bkmu1306", and of the longer mode codes under "bkmu1302".
     */
    public static final String ID_TTS_READ = "bkmu13";
    public static final String ID_TTS_GOTO_PLUGIN_CENTER = "bkmu1301";
    public static final String ID_TTS_EXIT = "bkmu1306";

    /**
     * ID_FONT_IN_USE is snake case ("font_in_use") and ID_SKIN_IN_USE is camel case ("skinInUse");
     * neither matches the dotted ID_STATIC_FONT_IN_USE.
     */
    public static final String ID_FONT_IN_USE = "font_in_use";
    public static final String ID_SKIN_IN_USE = "skinInUse";
    public static final String ID_MAGAZINE_HISTORY = "check_issues";

    /**
     * The two typeface values differ only in their last character, "0" or "1".
     */
    public static final String ID_TYPE_FACE_0 = "Typeface0";
    public static final String ID_TYPE_FACE_1 = "Typeface1";


    /**
     * TOPIC_REALTIME is the only field here without final, so code can assign it a new string at
     * run time and later reads see that string. Other classes read it each time rather than
     * getting a copy when built.
     */
    public static String TOPIC_REALTIME = "android.ireader.user.readtime";

    public static final String ID_BACK_UP = "backup";

    public static final String ID_MY_FEEDBACK = "myFeedback";

    public static final String ID_sysPriv = "sysPriv";

    /**
     * The two skin choices are the digit strings "0" and "1", so compare them with equals; an int
     * 0 or 1 never matches a String.
     */
    public static final String CHOICE_SKIN_DEFAULT = "0";
    public static final String CHOICE_SKIN_WHITE = "1";
    /**
     * The two CLIENT_PUSH_ values share the stem "client_push_" and differ only in the final word.
     */
    public static final String CLIENT_PUSH_UMENG = "client_push_umeng";
    public static final String CLIENT_PUSH_YUNBA = "client_push_yunba";
    /**
     * Each EXPERIENCE_ value is "exp" followed by a capitalized word, such as "expAuthor" or
     * "expTag"; ID_AUTO_EXP ("auto_exp") below does not share that prefix.
     */
    public static final String EXPERIENCE_AUTHOR = "expAuthor";
    public static final String EXPERIENCE_CLASS = "expClass";
    public static final String EXPERIENCE_COMMENT = "expComment";
    public static final String EXPERIENCE_NOTES = "expNotes";
    public static final String EXPERIENCE_SLIDE = "expSlide";
    public static final String EXPERIENCE_TAG = "expTag";
    public static final String ID_ACC_SAFE = "accSafe";
    public static final String ID_APPLOCK_AFFIRM_PASSWORD = "affirm_password";
    public static final String ID_APPLOCK_CHANGE_PASSWORD = "change_password";
    public static final String ID_APPLOCK_ENCRYPT = "encrypt";
    public static final String ID_APPLOCK_FORGET_CODE = "forget_code";
    public static final String ID_AUTO_EXP = "auto_exp";
    public static final String ID_BLIST_EDIT = "bklist_edit";
    public static final String ID_BLIST_EDIT_SUBMIT = "bklist_editSubmit";
    public static final String ID_BOOKLIST_MY_ENTRY = "myBklist_entry";
    public static final String ID_BOOKSHELF_BOOKS = "shelf_book";
    /**
     * ID_BOOK_BBS ("bkmu14") and ID_BOOK_EXPORT ("bkmu090101") continue the "bkmu" numbering; the
     * export value extends ID_OPEN_BOOK_READCHAP ("bkmu0901") by "01".
     */
    public static final String ID_BOOK_BBS = "bkmu14";
    public static final String ID_BOOK_EXPORT = "bkmu090101";
    public static final String ID_BOOK_REWARD = "bkReward";
    /**
     * ID_BOOK_SHELF_CREAT_FOLDER is "newfile", while ID_PS_NEW_FILE above is "ps_newfile". The
     * folder values "ps0602" and "ps0603" share "ps06" with ID_PS0601.
     */
    public static final String ID_BOOK_SHELF_CREAT_FOLDER = "newfile";
    public static final String ID_BOOK_SHELF_ITEM_POPUP_FOLDER = "ps0602";
    public static final String ID_BOOK_SHELF_ITEM_PUSHIN_FOLDER = "ps0603";
    public static final String ID_BOOK_SHELF_SORT = "bkshelfOrdering";
    /**
     * ID_CARTOON_CHAP_DOWN ("dwnMenu_click") and ID_CARTOON_MENU_DOWN ("dwnBar_click") share the
     * "dwn" stem and the "_click" ending.
     */
    public static final String ID_CARTOON_CHAP_DOWN = "dwnMenu_click";
    public static final String ID_CARTOON_READ_MODE = "pageTurn_click";
    public static final String ID_CARTOON_READ_MODE_SWITCH = "pageTurn_mode";
    public static final String ID_CARTOON_SYSTEMSTATUS = "systemStatus";
    public static final String ID_CENTER_IDEA = "center_idea";
    public static final String ID_CLICK_LOGIN = "click_login";
    /**
     * App downloads follow the plugin pattern with "_app" in place of "_plugin", so
     * "suspend_down_app" pairs with "suspend_down_plugin". Font downloads do the same with
     * "_font".
     */
    public static final String ID_DOWNLOAD_CANCEL = "cancel_down";
    public static final String ID_DOWNLOAD_CONTINUE = "continue_down_app";
    public static final String ID_DOWNLOAD_DELETE = "delete_file";
    public static final String ID_DOWNLOAD_INSTALL = "install_app";
    public static final String ID_DOWNLOAD_MANAGER = "manage_games";
    public static final String ID_DOWNLOAD_OPEN = "open_app";
    public static final String ID_DOWNLOAD_PAUSE = "suspend_down_app";
    public static final String ID_DOWNLOAD_PRESS = "press_app";
    public static final String ID_DROP_DOWN_REFRESH = "pulldown_refresh";
    public static final String ID_EP_CARTOON = "ep_cartoon";
    /**
     * Both font list values use the dotted prefix "font." followed by a capitalized word.
     */
    public static final String ID_FONT_CHINESE_LIST = "font.Chinese";
    public static final String ID_FONT_DOWNLOAD = "down_font";
    public static final String ID_FONT_DOWNLOAD_CONTINUE = "continue_down_font";
    public static final String ID_FONT_DOWNLOAD_PAUSE = "suspend_down_font";
    public static final String ID_FONT_ENGLISH_LIST = "font.English";
    public static final String ID_FONT_USE = "use_font";
    public static final String ID_GALLERY_READING_SLIDE = "readingSlide";
    public static final String ID_GIFT_AUTO_POP = "auto_pop_gift";
    public static final String ID_GIFT_CLOSE_POP = "close_pop_gift";
    public static final String ID_GIFT_GET = "get_gift";
    public static final String ID_IDEAR_CLOSE = "idear_close";
    public static final String ID_IDEAR_COMPLETE = "idear_complete";
    public static final String ID_IMMERSIVE_OPEN = "full_screen";
    public static final String ID_INSTALL_DICT = "instal_dict";
    public static final String ID_MAGAZINE_OPEN = "bk_magazine";
    public static final String ID_MAGAZINE_SELECT = "press_issue_select";
    public static final String ID_MORE_FONTS = "more_fonts";
    public static final String ID_MSG_CENTER = "msg_center";
    public static final String ID_MSG_NIGHT = "msg_night";
    public static final String ID_NEW_USER_LOAD_BOOKSHELF = "newuser_bkshelf";
    public static final String ID_NOTICE = "notice";
    /**
     * Most PDF values put "_p" or "_pc" (sometimes a bare "c") on a shared stem, such as
     * "bkmu02_p" and "bkmu02_pc", or "ep_pdf" and "ep_pdfc". Several stems repeat codes used
     * elsewhere, such as "bkmu0901" and "catalog", so the suffix keeps each PDF value distinct
     * from the plain one.
     */
    public static final String ID_PDF_AG_COMP = "agComp";
    public static final String ID_PDF_AG_COM_PC = "agCompc";
    public static final String ID_PDF_BAIDU = "ps_baidu_p";
    public static final String ID_PDF_BKMU = "bkmu_p";
    public static final String ID_PDF_BKMU_02 = "bkmu02_p";
    public static final String ID_PDF_BKMU_02_PC = "bkmu02_pc";
    public static final String ID_PDF_BKMU_0604_PC = "bkmu0604_pc";
    public static final String ID_PDF_BKMU_0901 = "bkmu0901_p";
    public static final String ID_PDF_BKMU_0901_PC = "bkmu0901_pc";
    public static final String ID_PDF_BKMU_OP51_PC = "bkmu0501_pc";
    public static final String ID_PDF_BKMU_PC = "bkmu_pc";
    public static final String ID_PDF_BK_MARKLIST = "bkmarkList_p";
    public static final String ID_PDF_BK_MARK_LIST_PC = "bkmarkList_pc";
    public static final String ID_PDF_BOOK_MARK_ADD = "bookmark_add_p";
    public static final String ID_PDF_BOOK_MARK_ADD_PC = "bookmark_add_pc";
    public static final String ID_PDF_CATALOG = "catalog_p";
    public static final String ID_PDF_CATALOG_MODE = "catalogMode_p";
    public static final String ID_PDF_CATALOG_PC = "catalog_pc";
    public static final String ID_PDF_CUTE_PAGER_01 = "cutPaper01";
    public static final String ID_PDF_CUTE_PAPER = "cutPaper";
    public static final String ID_PDF_DICT = "dict_p";
    public static final String ID_PDF_DICT_PC = "dict_pc";
    public static final String ID_PDF_EP_PDF_PC = "ep_pdfc";
    public static final String ID_PDF_EYE_PROTECT = "ep_pdf";
    public static final String ID_PDF_FUNC_MORE = "func_more_p";
    public static final String ID_PDF_FUNC_MORE_PC = "func_more_pc";
    public static final String ID_PDF_LUMI_SETTING = "lumi_setting_p";
    public static final String ID_PDF_LUMI_SETTING_PC = "lumi_setting_pc";
    public static final String ID_PDF_MORE_SETUP = "moreSetup_p";
    public static final String ID_PDF_NOTE_LIST = "notesList_p";
    public static final String ID_PDF_NOTE_LIST_PC = "notesList_pc";
    public static final String ID_PDF_PAGE_ADJUST = "page_adjust_p";
    public static final String ID_PDF_PAGE_ADJUST_PC = "page_adjust_pc";
    public static final String ID_PDF_PICTURE_PC = "picture_pc";
    public static final String ID_PDF_PS_BAIDU_PC = "ps_baidu_pc";
    public static final String ID_PDF_PS_COLOR = "ps_color_p";
    public static final String ID_PDF_PS_COLOR_PC = "ps_color_pc";
    public static final String ID_PDF_PS_COPY = "ps_copy_p";
    public static final String ID_PDF_PS_COPY_PC = "ps_copy_pc";
    public static final String ID_PDF_PS_DELETE = "ps_delete_p";
    public static final String ID_PDF_PS_DELETE_PC = "ps_delete_pc";
    public static final String ID_PDF_PS_NOTE = "ps_note_p";
    public static final String ID_PDF_PS_NOTE_PC = "ps_note_pc";
    public static final String ID_PDF_PS_SLIDE = "ps_slide_p";
    public static final String ID_PDF_PS_SLIDE_PC = "ps_slide_pc";
    /**
     * These two end in "_P" and "_Pc" with a capital P, not the lower-case "_p" of most PDF
     * values. Comparison is case-sensitive, so "readSet_p" matches neither.
     */
    public static final String ID_PDF_READ_SET = "readSet_P";
    public static final String ID_PDF_READ_SET_PC = "readSet_Pc";
    public static final String ID_PDF_RET_PROGRESS = "retProgress_p";
    public static final String ID_PDF_RET_PROGRESS_PC = "retProgress_pc";
    public static final String ID_PDF_SCALING = "pdfScaling";
    public static final String ID_PDF_SCALING_PC = "pdfScaling_pc";
    public static final String ID_PDF_SCREEN_DICT_MODE = "screenDirc_mode_p";
    public static final String ID_PDF_SCREEN_DICT_MODE_PC = "screenDirc_mode_pc";
    /**
     * ID_PDF_SHARE holds plain "share", the same as ID_SHARE, with no "_p" suffix, so this value
     * alone does not mark a PDF share.
     */
    public static final String ID_PDF_SHARE = "share";
    public static final String ID_PDF_SYM_MODE = "symMode";
    public static final String ID_PDF_SYSTEM_LUMI = "systemLumi_p";
    public static final String ID_PDF_SYSTEM_LUMI_PC = "systemLumi_pc";
    public static final String ID_PDF_TURN_MODE = "pageTurn_mode_p";
    public static final String ID_PREFER = "prefer";
    public static final String ID_PS0601 = "ps0601";
    public static final String ID_PS_NOTE = "ps_note";
    public static final String ID_PUSH = "push";
    public static final String ID_PUSH_01 = "push01";
    /**
     * The push button values differ by a numeric suffix: ID_PUSH_SMALLPIC_BTN ends in "_01", the
     * left big-picture field in "_02" and the right one in "_03".
     */
    public static final String ID_PUSH_BIGPIC_LEFTBTN = "push_button_02";
    public static final String ID_PUSH_BIGPIC_RIGHTBTN = "push_button_03";
    public static final String ID_PUSH_SET_ALIAS_FAIL = "yunba_alias_fail";
    public static final String ID_PUSH_SMALLPIC_BTN = "push_button_01";
    /**
     * ID_SCHEME_BOOKID holds "bookid", the same as TAG_BOOK_ID below. "traceId" and
     * "schemeVersion" are camel case, so lookups must match their capitals.
     */
    public static final String ID_SCHEME_BOOKID = "bookid";
    public static final String ID_SCHEME_FROM = "from";
    public static final String ID_SCHEME_PAGEID = "pageid";
    public static final String ID_SCHEME_TRACEID = "traceId";
    public static final String ID_SCHEME_VERSION = "schemeVersion";
    public static final String ID_SEARCH_CONTENT = "content_search";
    /**
     * Both values start with the upper-case "SR_" and end in "_slide".
     */
    public static final String ID_SEARCH_MORE_BACK = "SR_up_slide";
    public static final String ID_SEARCH_MORE_FORWARD = "SR_down_slide";
    public static final String ID_SELECT_ALL = "selectAll";
    /**
     * Each ID_SETTING_ value starts with either "bkmu_" or "mu_", except ID_SETTING_BEGIN
     * ("setting_begin") and ID_SETTING_SKIN ("shelf_skin"). The case after the prefix varies, as
     * in "mu_edgeEffect" and "mu_ShowBattery".
     */
    public static final String ID_SETTING_AUTO_SCROLL_MODE = "bkmu_Paging_Form";
    public static final String ID_SETTING_AUTO_SCROLL_SPEED = "bkmu_Auto_PagingRate";
    public static final String ID_SETTING_BEGIN = "setting_begin";
    public static final String ID_SETTING_BRIGHTNESS = "bkmu_Brightness_Bar";
    public static final String ID_SETTING_CLOUD_BOOK_SYNC = "mu_ReadNote_Sync";
    public static final String ID_SETTING_ENABLE_NIGHT_MODE = "bkmu_Brightness_Night";
    public static final String ID_SETTING_ENABLE_SYS_BRIGHTNESS = "bkmu_Brightness_System";
    public static final String ID_SETTING_EYEPRO_BLUE_FILTER = "mu_EyePro_BlueFilter";
    public static final String ID_SETTING_EYEPRO_FILTER_COLOR = "mu_EyePro_FilterColor";
    public static final String ID_SETTING_EYEPRO_LIGHT_PERCENT = "mu_EyePro_BackLightWeaken";
    public static final String ID_SETTING_EYEPRO_POPUP = "mu_EyePro_Popup";
    public static final String ID_SETTING_EYEPRO_STATUS = "mu_EyePro_Status";
    public static final String ID_SETTING_OPEN_BOOK_ANIM = "mu_animationEffect";
    public static final String ID_SETTING_PUSH_REMIND = "mu_Mes_Remind";
    public static final String ID_SETTING_READ_BATTERY_TYPE = "mu_ShowBattery";
    public static final String ID_SETTING_READ_BOOK_EDGE_EFFECT = "mu_edgeEffect";
    public static final String ID_SETTING_READ_FANJIAN_MODE = "bkmu_Word_TC";
    public static final String ID_SETTING_READ_FONT_FAMLIY = "bkmu_Word_Type";
    public static final String ID_SETTING_READ_FONT_SIZE = "bkmu_Word_Size";
    public static final String ID_SETTING_READ_FULLSCREEN_NEXT = "mu_FullScreen_Paging";
    public static final String ID_SETTING_READ_LAYOUT = "bkmu_TypeSetting";
    /**
     * ID_SETTING_READ_LAYOUT_VALUE puts "user_" inside ID_SETTING_READ_LAYOUT's value
     * ("bkmu_user_TypeSetting" against "bkmu_TypeSetting"), so the two share no prefix past
     * "bkmu_".
     */
    public static final String ID_SETTING_READ_LAYOUT_VALUE = "bkmu_user_TypeSetting";
    public static final String ID_SETTING_READ_PERCENT_TYPE = "mu_ProgressBar";
    public static final String ID_SETTING_READ_SCREEN_LOCK_TIME = "mu_ScreenLockTime";
    public static final String ID_SETTING_READ_SHOW_BOMINFO_BAR = "mu_ShowBottomInfo";
    public static final String ID_SETTING_READ_SHOW_SYS_BAR = "mu_ShowSystemCon";
    public static final String ID_SETTING_READ_SHOW_TOPINFO_BAR = "mu_ShowTopInfo";
    public static final String ID_SETTING_READ_STYLE = "bkmu_Style";
    public static final String ID_SETTING_READ_TWO_PAGE_EFFECT = "mu_TwoPageEffect";
    public static final String ID_SETTING_READ_VOLUME_TURN_PAGE = "mu_Volumekey_Paging";
    public static final String ID_SETTING_REMIND_TIME = "mu_BreakInternal";
    public static final String ID_SETTING_SCREEN_DIRCATION = "bkmu_Screen_Rotation";
    public static final String ID_SETTING_SKIN = "shelf_skin";
    /**
     * ID_SETTING_TTS_SPEED is ID_SETTING_TTS plus "_Speed", so startsWith("bkmu_TTS") matches
     * both.
     */
    public static final String ID_SETTING_TTS = "bkmu_TTS";
    public static final String ID_SETTING_TTS_SPEED = "bkmu_TTS_Speed";
    public static final String ID_SETTING_TURN_PAGE_MODE = "bkmu_Paging_Mode";
    public static final String ID_SEX = "sex";
    public static final String ID_SHARE_01 = "share01";
    public static final String ID_SKIN = "Skin";
    public static final String ID_SLID_RECHARGE = "rechargeEntry";
    /**
     * ID_TING_TO_READ holds the same words as ID_READ_TO_TING in reverse order: "ting_to_read"
     * against "read_to_ting".
     */
    public static final String ID_TING_CHAPTER_DELETE = "ting_delete";
    public static final String ID_TING_TO_READ = "ting_to_read";
    /**
     * The two values differ only in their last letter, "b" or "d".
     */
    public static final String ID_VISITCTT_B = "visitCtt_b";
    public static final String ID_VISITCTT_D = "visitCtt_d";
    /**
     * Each NO_AD_ value starts with a number from 1 to 6 and a hyphen, with escaped Unicode text
     * after it. The fields are declared in name order, so their leading numbers run 6, 4, 5, 1, 2,
     * 3. Each number is one digit, so sorting the values as strings puts them in order 1 to 6.
     */
    public static final String NO_AD_ACCOUNT_NOT_ALLOW = "6-\u5f00\u5c4f\u5e7f\u544a\u7528\u6237\u96c6\u4e0d\u6ee1\u8db3\u5c55\u793a\u6761\u4ef6";
    public static final String NO_AD_COLD_LAUNCH_NOT_ALLOW = "4-\u5f00\u5c4f\u5e7f\u544a\u51b7\u542f\u52a8\u65f6\u95f4\u95f4\u9694\u4e0d\u6ee1\u8db3";
    public static final String NO_AD_REQUEST_AD_TIMEOUT = "5-\u5f00\u5c4f\u5e7f\u544a\u8d44\u6e90\u83b7\u53d6\u8d85\u65f6";
    public static final String NO_AD_SWITCH_NOT_ALLOW = "1-\u5f00\u5c4f\u5e7f\u544a\u5f00\u5173\u4e0d\u5141\u8bb8";
    public static final String NO_AD_TIME_INVALID = "2-\u5f00\u5c4f\u5e7f\u544a\u5c55\u793a\u65f6\u95f4\u65e0\u6548";
    public static final String NO_AD_WARM_LAUNCH_NOT_ALLOW = "3-\u5f00\u5c4f\u5e7f\u544a\u70ed\u542f\u52a8\u65f6\u95f4\u95f4\u9694\u4e0d\u6ee1\u8db3";
    /**
     * Several TAG_ values are shared: TAG_BCAG and TAG_CAG are both "cag", TAG_BLOCK_EXT_TYPE and
     * TAG_TYPE are both "type", TAG_SEX equals ID_SEX, and TAG_BOOK_ID equals ID_SCHEME_BOOKID.
     */
    public static final String TAG_BAR = "bar";
    public static final String TAG_BCAG = "cag";
    public static final String TAG_BID = "bid";
    public static final String TAG_BIZ_TYPE = "biz_type";
    public static final String TAG_BKLIST = "bklist";
    public static final String TAG_BLOCK_EXT = "ext";
    public static final String TAG_BLOCK_EXT_TYPE = "type";
    public static final String TAG_BLOCK_ID = "block_id";
    public static final String TAG_BLOCK_NAME = "block_name";
    public static final String TAG_BLOCK_POS = "block_pos";
    public static final String TAG_BLOCK_TYPE = "block_type";
    public static final String TAG_BNAME = "bookname";
    public static final String TAG_BOOK_ID = "bookid";
    public static final String TAG_CAG = "cag";
    public static final String TAG_CHANNEL = "channel";
    public static final String TAG_CID = "cid";
    public static final String TAG_CL = "cl";
    public static final String TAG_CLI_RES_ID = "cli_res_id";
    public static final String TAG_CLI_RES_NAME = "cli_res_name";
    public static final String TAG_CLI_RES_POS = "cli_res_pos";
    public static final String TAG_CLI_RES_TYPE = "cli_res_type";
    public static final String TAG_CNAME = "name";
    public static final String TAG_COLOR = "color";
    public static final String TAG_CT = "ct";
    public static final String TAG_DEVICE_ID = "deviceId";
    public static final String TAG_ID = "id";
    /**
     * TAG_IDEAR_ID is the only TAG_ value with a space ("idear id"), so code that splits keys on
     * whitespace would break it in two.
     */
    public static final String TAG_IDEAR_ID = "idear id";
    public static final String TAG_ISOK = "isok";
    public static final String TAG_MODE = "mode";
    public static final String TAG_NUM = "num";
    public static final String TAG_ORIGIN = "origin";
    public static final String TAG_PAGE = "page";
    public static final String TAG_PAGE_KEY = "page_key";
    public static final String TAG_PAGE_NAME = "page_name";
    public static final String TAG_PAGE_TYPE = "page_type";
    public static final String TAG_PLAY_TYPE = "play_type";
    /**
     * TAG_PLUGIN_ID ends in upper-case "ID" ("pluginID"), while TAG_PUSH_ID is all lower case
     * ("pushid").
     */
    public static final String TAG_PLUGIN_ID = "pluginID";
    public static final String TAG_POS = "pos";
    public static final String TAG_PUSH_ID = "pushid";
    /**
     * These three hold "begintime", "category" and "readtime", without the read prefix of their
     * names.
     */
    public static final String TAG_READ_BEGIN_TIME = "begintime";
    public static final String TAG_READ_CATEGORY = "category";
    public static final String TAG_READ_READ_TIME = "readtime";
    public static final String TAG_REASON = "reason";
    /**
     * The four TAG_SCHEME_ values share the prefix "scm_", and no other value here starts with it,
     * so startsWith("scm_") picks out exactly these four.
     */
    public static final String TAG_SCHEME_BOOKSTORE = "scm_bkstore";
    public static final String TAG_SCHEME_DETAIL = "scm_detail";
    public static final String TAG_SCHEME_DOWNLOADBOOK = "scm_dlbook";
    public static final String TAG_SCHEME_READBOOK = "scm_rdbook";
    public static final String TAG_SCOPE = "scope";
    public static final String TAG_SET = "set";
    public static final String TAG_SEX = "sex";
    public static final String TAG_SHARE_TYPEID = "tpl_id";
    public static final String TAG_SHARE_WAY = "share_way";
    public static final String TAG_SRC = "src";
    public static final String TAG_TI = "ti";
    public static final String TAG_TOPIC = "topic";
    public static final String TAG_TYPE = "type";
    public static final String TAG_UID = "uid";
    public static final String TAG_UNAME = "uname";
    /**
     * TAG_VAL1 to TAG_VAL4 add one digit to TAG_VAL's "val", so startsWith("val") matches all
     * five.
     */
    public static final String TAG_VAL = "val";
    public static final String TAG_VAL1 = "val1";
    public static final String TAG_VAL2 = "val2";
    public static final String TAG_VAL3 = "val3";
    public static final String TAG_VAL4 = "val4";
    public static final String TAG_WAY = "way";
    public static final String TAG_ZYADID = "zyadid";

    /**
     * The constants are lower case, so name() and the default toString() return exactly
     * "bookview_menu" and so on. Renaming a constant changes those strings, and reordering changes
     * ordinal(), which runs from 0 to 2 in declaration order.
     */
    public enum MenuPosition
    {
        bookview_menu,
        bookview_top_menu,
        bookview_behind_bottom_menu
    }

    /**
     * ordinal() runs from 0 (menu) to 8 (notRecord) in declaration order. valueOf needs the exact
     * spelling, including the capital F in "audioFoucs"; it throws IllegalArgumentException for
     * any other string and NullPointerException for null.
     */
    public enum TTSStopBy
    {
        menu,
        back,
        statusbar,
        fee,
        dlg,
        audioFoucs,
        reachEnd,
        timeout,
        notRecord
    }

}
