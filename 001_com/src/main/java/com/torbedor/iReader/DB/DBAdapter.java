package com.torbedor.iReader.DB;

import java.util.ArrayList;

public class DBAdapter extends BaseDBAdapter {
    public static class ColumnDef {
        public String columnName;

        public String columnType;

        public ColumnDef(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
        }
    }

    public static final String DATABASE_NAME_OLD = "iReader";

    public static final String DATABASE_NAME = "iReader.db";

    public static final String DATABASE_MARKET_NAME = "market.db";

    private static DBAdapter instance;

    public static final String KEY_TXT_USERNAME = "username"; // 用户名

    public static final String KEY_TXT_BOOKNAME = "bookname"; // 书名

    // 签到
    public static final String KEY_SIGN_USERID = "userid";

    public static final String KEY_SIGN_DATE = "signdate";

    public static final String KEY_SIGN_TEXT = "text";

    public static final String KEY_SIGN_URL = "signurl";

    public static final String TABLENAME_TXTUPLOAD = "txtupload";

    public static final String TABLENAME_BATCHDOWNLOAD = "batchdownload";

    public static final String TABLENAME_SIGN = "sign";

    public static final String KEY_OLD_DL_URL = "downLoadUrl";

    public static final String KEY_OLD_DL_BOOKID = "downLoadBookId";

    public static final String KEY_OLD_DL_FILENAME = "downLoadFileName";

    public static final String KEY_OLD_DL_FILELENGTH = "downLoadFileLength";

    public static final String KEY_OLD_DL_SHOWNAME = "downLoadShowName";

    // 书籍信息
    public static final String KEY_BOOK_ID = "bookid";

    public static final String KEY_BOOK_PATH = "path";

    public static final String KEY_BOOK_NAME = "name";

    public static final String KEY_BOOK_TYPE = "type";

    public static final String KEY_BOOK_COVER_PATH = "coverpath";

    public static final String KEY_BOOK_COVER_USE_DEF = "coverusedef";

    public static final String KEY_BOOK_CHARSET = "charset";

    public static final String KEY_BOOK_PINYIN = "pinyin";

    public static final String KEY_BOOK_READ_POSITION = "readposition";

    public static final String KEY_BOOK_READ_PERCENT = "readpercent";

    public static final String KEY_BOOK_READ_LAST_TIME = "readlasttime";

    public static final String KEY_BOOK_READ_TOTAL_TIME = "readtotaltime";

    public static final String KEY_BOOK_CLASS = "class";

    public static final String KEY_BOOK_AUTHOR = "author";

    public static final String KEY_BOOK_READ_SUMMARY = "readsummary";

    public static final String KEY_BOOK_READ_ZOOM = "readzoom";

    public static final String KEY_BOOK_READ_OFFSET_X = "readoffsetx";

    public static final String KEY_BOOK_READ_OFFSET_Y = "readoffsety";

    public static final String KEY_BOOK_ISBN = "isbn";

    public static final String KEY_BOOK_CATEGORYID = "categoryId";

    public static final String KEY_BOOK_CATEGORYNAME = "categoryName";

    public static final String KEY_BOOK_PUBLISHERID = "publisherId";

    public static final String KEY_BOOK_PUBLISH_Date = "publishdate";

    public static final String KEY_BOOK_PUBLISHER = "pubisher";

    public static final String KEY_BOOK_TAGS = "tags";

    public static final String KEY_BOOK_DOWN_URL = "downurl";

    public static final String KEY_BOOK_SHELF_CAN_DEL = "shelfcandel";

    public static final String KEY_BOOK_SHELF_WEIGHT = "shelfweight";

    public static final String KEY_BOOK_SHELF_HIDE = "shelfhide";

    public static final String KEY_BOOK_STATUS = "bookstatus";

    public static final String KEY_BOOK_DOWN_TOTAL_SIZE = "downtotalsize";

    public static final String KEY_BOOK_DOWN_STATUS = "downstatus";

    public static final String KEY_BOOK_NEW_CHAP_COUNT = "newchapcount";

    public static final String KEY_BOOK_AUTO_ORDER = "autoorder";

    public static final String KEY_BOOK_EXT_ID = "resource_id";

    public static final String KEY_BOOK_EXT_TYPE = "resource_type";

    public static final String KEY_BOOK_EXT_NAME = "resource_name";

    public static final String KEY_BOOK_EXT_VERSION = "resource_version";

    public static final String KEY_BOOK_EXT_EXT1 = "item_ext_txt1";

    public static final String KEY_BOOK_EXT_EXT2 = "item_ext_txt2";

    public static final String KEY_BOOK_EXT_EXT3 = "item_ext_txt3";

    public static final String KEY_BOOK_EXT_EXT4 = "item_ext_txt4";

    public static final String KEY_BOOK_EXT_EXT5 = "item_ext_txt5";

    public static final String KEY_BOOK_EXT_EXT6 = "item_ext_txt6";

    public static final String KEY_BOOK_EXT_EXT7 = "item_ext_txt7";

    public static final String KEY_BOOK_EXT_EXT8 = "item_ext_txt8";

    public static final String KEY_BOOK_EXT_EXT9 = "item_ext_txt9";

    public static final String KEY_BOOK_EXT_EXT10 = "item_ext_txt10";

    public static final String KEY_BOOK_EXT_ITEM_ID = "book_list_id";

    // 扩展信息
    public static final String KEY_EXT_TXT1 = "ext_txt1";

    public static final String KEY_EXT_TXT2 = "ext_txt2";

    public static final String KEY_EXT_TXT3 = "ext_txt3";

    /**
     * These keys use the same column names as the KEY_BOOK_EXT_EXT and KEY_SHELF_ITEM_EXT
     * families, so a rename in one family does not carry over to the others.
     */
    public static final String KEY_EXTRA_EXT_EXT1 = "item_ext_txt1";

    public static final String KEY_EXTRA_EXT_EXT2 = "item_ext_txt2";

    public static final String KEY_EXTRA_EXT_EXT3 = "item_ext_txt3";

    public static final String KEY_EXTRA_EXT_EXT4 = "item_ext_txt4";

    public static final String KEY_EXT_INT1 = "ext_int1";

    public static final String KEY_EXT_INT2 = "ext_int2";

    public static final String KEY_EXT_INT3 = "ext_int3";

    public static final String KEY_EXT_UNIQUECHECK = "uniquecheck";

    public static final String KEY_EXT_DATE = "time";

    public static final String KEY_EXT_PARAMS1 = "params1";

    public static final String KEY_EXT_PARAMS2 = "params2";

    public static final String KEY_EXT_PARAMS3 = "params3";

    public static final String KEY_EXT_PARAMS4 = "params4";

    public static final String KEY_EXT_PARAMS5 = "params5";

    public static final String KEY_EXT_PARAMS6 = "params6";

    public static final String KEY_EXT_PARAMS7 = "params7";

    public static final String KEY_EXT_PARAMS8 = "params8";

    public static final String KEY_EXT_PARAMS9 = "params9";

    public static final String KEY_EXT_PARAMS10 = "params10";

    public static final int WEIGHT_BOOK_NET = -1000;

    // 书签信息
    public static final String KEY_MARK_UNIQUECHECK = "uniquecheck";

    public static final String KEY_MARK_BOOK_ID = "markbookid";

    public static final String KEY_MARK_SUMMARY = "marksummary";

    public static final String KEY_MARK_READ_POSITION = "markposition";

    public static final String KEY_MARK_READ_PERCENT = "markpercent";

    public static final String KEY_MARK_STYLE = "markstyle";

    public static final String KEY_MARK_TIME = "marktime";

    // 高光标签
    public static final String KEY_HIGHLIGHT_SUMMARY = "summary";

    public static final String KEY_HIGHLIGHT_REMARK = "remark";

    public static final String KEY_HIGHLIGHT_STYLE = "style";

    public static final String KEY_HIGHLIGHT_COLOR = "color";

    public static final String KEY_HIGHLIGHT_POSITION_S = "positionstart";

    public static final String KEY_HIGHLIGHT_POSITION_E = "positionend";

    public static final String KEY_HIGHLIGHT_POSITION_S_LONG = "positionstartL";

    public static final String KEY_HIGHLIGHT_POSITION_E_LONG = "positionendL";

    public static final String TABLENAME_HISTORY = "history";

    /**
     * Shares the name "_id" with KEY_DOWNLOAD_ID and KEY_ID_AS, which is what Android cursor
     * adapters expect.
     */
    public static final String KEY_HISTORY_ID = "_id";

    public static final String KEY_HISTORY_INFO = "info";

    // 提醒设置
    public static final String KEY_IDEASWITCH_BOOKID = "bookId";

    public static final String KEY_IDEASWITCH_SWITCH = "switch";

    public static final String KEY_IDEASWITCH_EXT1 = "ext1";

    public static final String KEY_IDEASWITCH_EXT2 = "ext2";

    // 下载记录
    public static final String KEY_DOWNLOAD_ID = "_id";

    public static final String KEY_DOWNLOAD_PATH_NAME = "path";

    public static final String KEY_DOWNLOAD_SHOW_NAME = "name";

    public static final String KEY_DOWNLOAD_IMAGE_URL = "image_url";

    public static final String KEY_DOWNLOAD_URL = "url";

    public static final String KEY_DOWNLOAD_FILE_SIZE = "file_size";

    public static final String KEY_DOWNLOAD_SIZE_STR = "size_str";

    public static final String KEY_DOWNLOAD_TYPE = "type";

    public static final String KEY_DOWNLOAD_STATUS = "status";

    // 开启方式数据库

    public static final String TABLENAME_OPEN_MODE_AC = "openmode";

    public static final String KEY_AC_BOOKID = "bookId";

    public static final String KEY_AC_READ_TYPE = "readType";

    public static final String KEY_AC_SCREEN_MODE = "screenMode";

    public static final String KEY_AC_OPEN_TYPE_INIT = "initialOpenType";

    public static final String KEY_AC_OPEN_TYPE_CUSTOM = "customOpenType";

    public static final String TABLENAME_DOWNLOAD = "download";

    //签到数据库
    public static final String KEY_SIGN_TODAY_GIFT = "today_gift";

    public static final String KEY_SIGN_ISSIGNED = "is_signed";

    public static final String KEY_SIGN_CONSEC_TIMES = "consec_times";

    public static final String KEY_SIGN_ACCUMULATE_TIMES = "accumulate_times";

    public static final String KEY_SIGN_EXT1 = "ext1";

    public static final String KEY_SIGN_EXT2 = "ext2";

    public static final String KEY_SIGN_CURRENT_TS = "current_ts";

    public static final String KEY_SIGN_RESIGNABLE_TIMES = "resignable_times";

    public static final String KEY_SIGN_EXPIRED = "expired";

    /**
     * Raising this number changes the version passed to the open helper, which then runs its
     * upgrade path on existing installs.
     */
    public static final int DATABASE_VER = 10;

    public static final int DATABASE_MARKET_VER = 10;

    public static final String TABLENAME_DRM = "drm";

    public static final String KEY_OLD_ID = "id";

    public static final String KEY_OLD_TYPE = "type";

    public static final String KEY_OLD_PATH = "path";

    public static final String KEY_OLD_NAME = "name";

    public static final String KEY_OLD_AUTHOR = "author";

    public static final String KEY_OLD_CHARSET = "charset";

    public static final String KEY_OLD_CLASS = "class";

    public static final String KEY_OLD_ENABLE_SETTING = "enable_setting";

    public static final String KEY_OLD_COVER = "cover";

    public static final String KEY_OLD_EXTRA_STRING_DATA = "extra_string_data";

    public static final String KEY_OLD_FLOAT_DATA = "float_data";

    public static final String KEY_OLD_FLOAT_DATA1 = "float_data1";

    public static final String KEY_OLD_FLOAT_DATA2 = "float_data2";

    public static final String KEY_OLD_FLOAT_DATA3 = "float_data3";

    public static final String KEY_OLD_LAST_DATE = "last_date";

    public static final String KEY_OLD_LAST_PAGE = "last_page";

    public static final String KEY_OLD_LAST_PAGE_TITLE = "last_page_title";

    public static final String KEY_OLD_LAST_STR_DATA = "last_str_data";

    public static final String KEY_OLD_LONG_DATA = "long_data";

    public static final String KEY_OLD_LONG_DATA1 = "long_data1";

    public static final String KEY_OLD_LONG_DATA2 = "long_data2";

    public static final String KEY_OLD_LONG_DATA4 = "long_data4";

    public static final String KEY_OLD_LONG_DATA5 = "long_data5";

    public static final String KEY_OLD_LONG_DATA6 = "long_data6";

    /**
     * The column for this key is "long_data3", even though the constant name does not say so.
     */
    public static final String KEY_OLD_IS_DOWNLOAD = "long_data3";

    public static final String TABLENAME_SHELFITEM = "shelfitem";

    public static final String TABLENAME_EXTRA = "extra";

    public static final String TABLENAME_BOOK_EXT = "book_ext";

    public static final String TABLENAME_EDITOR_PACK = "zyeditorpack";

    public static final String TABLENAME_EDITOR_EMOT = "zyeditoremot";

    public static final String TABLENAME_BOOKLIST = "booklist";

    public static final String TABLENAME_MARKLIST = "marklist";

    public static final String TABLENAME_HIGHLIGHT = "highlight";

    public static final String KEY_SHELF_ITEM_ID = "shelfItemId";

    public static final String KEY_SHELF_ITEM_TYPE = "shelfItemType";

    public static final String KEY_SHELF_ITEM_ORDER = "shelfItemOrder";

    public static final String KEY_SHELF_ITEM_ORDER_IN_FOLDER = "shelfItemOrderInFolder";

    public static final String KEY_SHELF_ITEM_CLASS = "shelfItemClass";

    public static final String KEY_SHELF_ITEM_EXT1 = "item_ext_txt1";

    public static final String KEY_SHELF_ITEM_EXT2 = "item_ext_txt2";

    public static final String KEY_SHELF_ITEM_EXT3 = "item_ext_txt3";

    public static final String KEY_SHELF_ITEM_EXT4 = "item_ext_txt4";

    public static final String KEY_SHELF_ITEM_EXT5 = "item_ext_txt5";

    public static final String KEY_SHELF_ITEM_EXT6 = "item_ext_txt6";

    public static final String KEY_SHELF_ITEM_EXT7 = "item_ext_txt7";

    /**
     * Joins booklist (x) to shelfitem (y) and keeps only shelf rows of type 3 whose class matches
     * the bound argument, so the caller must bind exactly one parameter.
     */
    public static String QUERY_SHELFITEM_BOOKS = "select "
            + "id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,"
            + "ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from " + TABLENAME_BOOKLIST + " x,"
            + TABLENAME_SHELFITEM
            + " y where class == ? and shelfItemType == 3 and x.id = y.shelfItemId group by id order by shelfItemOrderInFolder";

    /**
     * The class filter needs exactly six bound arguments, one for each '?' in the in-list.
     */
    public static String QUERY_ALL_BOOK_WITHOUT_CATEGORY = "select "
            + "id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,"
            + "ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from " + TABLENAME_BOOKLIST + " x,"
            + TABLENAME_SHELFITEM
            + " y where type <> 13 and  ( class in (?,?,?,?,?,?) or class is null ) and x.id == y.shelfItemId order by shelfItemOrder";

    /**
     * -1 means the column index has not been looked up yet.
     */
    public static int STATIC_KEY_SHELF_ITEM_ID = -1;

    public static int STATIC_KEY_SHELF_ITEM_TYPE = -1;

    public static int STATIC_KEY_SHELF_ITEM_ORDER = -1;

    public static int STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = -1;

    public static int STATIC_KEY_SHELF_ITEM_CLASS = -1;

    /**
     * This string ends in "x.id == ", so the caller appends the book id directly, with no bound
     * argument.
     */
    public static String QUERY_BOOK_WITH_HOLDER = "select "
            + "id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,"
            + "ext_txt3,ext_int1, y.shelfItemOrder, y.shelfItemOrderInFolder from " + TABLENAME_BOOKLIST + " x,"
            + TABLENAME_SHELFITEM + " y where  x.id == y.shelfItemId and x.id == ";

    public static final String KEY_ID = "id";

    public static final String KEY_ID_AS = "_id";

    private IReaderDbHelper dbHelper;

    /**
     * These cached indexes start at -1, meaning not yet looked up; they are static, so every
     * cursor is assumed to have the same column layout.
     */
    private static int cachedIndexC = -1;

    private static int cachedIndexD = -1;

    private static int cachedIndexE = -1;

    private static int cachedIndexF = -1;

    private static int cachedIndexG = -1;

    private static int cachedIndexH = -1;

    private static int bookIdColumnIndex = -1;

    private static int cachedIndexJ = -1;

    private static int authorColumnIndex = -1;

    private static int cachedIndexL = -1;

    private static int cachedIndexM = -1;

    private static int cachedIndexN = -1;

    private static int cachedIndexO = -1;

    private static int cachedIndexP = -1;

    private static int cachedIndexQ = -1;

    private static int cachedIndexR = -1;

    /**
     * Private so that getInstance is the only way to get an adapter; the database is opened here
     * right away.
     */
    private DBAdapter() {
        init();
    }// DBAdapter

    /**
     * Safe to call more than once: the helper and the database are fetched only while they are
     * still null.
     */
    @Override
    public void init() {
        if (dbHelper == null) {
            dbHelper = IReaderDbHelper.getInstance();
        }
        if (this.mDB == null) {
            // If opening fails, the error is printed and mDB stays null; the next call to open or
            // init tries again.
            try {
                this.mDB = dbHelper.getWritableDatabase();
            } catch (Throwable e) {
                if (e != null)
                    e.printStackTrace();
            }
        }
    }

    /**
     * 取得DBAdapter对象
     */
    public static DBAdapter getInstance() {
        if (instance == null) {
            synchronized (DBAdapter.class) {
                if (instance == null) {
                    instance = new DBAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * 获得创建booklist的SQL语句<br>
     * 根据类ColumnDef之定义来创建表
     *
     * @return String SQL语句
     */
    public static String getSQLCreateBookList() {
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
        // The UNIQUE path means a second insert with the same path is rejected, so each file can
        // appear only once.
        fields.add(new ColumnDef(KEY_BOOK_PATH, "text UNIQUE"));
        fields.add(new ColumnDef(KEY_BOOK_NAME, "text"));
        fields.add(new ColumnDef(KEY_BOOK_TYPE, "text"));
        fields.add(new ColumnDef(KEY_BOOK_COVER_PATH, "text"));
        fields.add(new ColumnDef(KEY_BOOK_COVER_USE_DEF, "integer")); // 封面是否使用默认图片
        fields.add(new ColumnDef(KEY_BOOK_CHARSET, "text"));
        fields.add(new ColumnDef(KEY_BOOK_PINYIN, "text"));

        fields.add(new ColumnDef(KEY_BOOK_READ_POSITION, "text"));
        fields.add(new ColumnDef(KEY_BOOK_READ_PERCENT, "real"));
        fields.add(new ColumnDef(KEY_BOOK_READ_LAST_TIME, "text"));
        fields.add(new ColumnDef(KEY_BOOK_READ_TOTAL_TIME, "integer"));
        fields.add(new ColumnDef(KEY_BOOK_READ_SUMMARY, "text"));
        fields.add(new ColumnDef(KEY_BOOK_READ_ZOOM, "integer"));
        fields.add(new ColumnDef(KEY_BOOK_READ_OFFSET_X, "text"));
        fields.add(new ColumnDef(KEY_BOOK_READ_OFFSET_Y, "text"));

        fields.add(new ColumnDef(KEY_BOOK_AUTHOR, "text"));// 作者
        // This is the store's numeric book id, separate from the row key "id".
        fields.add(new ColumnDef(KEY_BOOK_ID, "integer"));
        fields.add(new ColumnDef(KEY_BOOK_ISBN, "text"));// isbn
        fields.add(new ColumnDef(KEY_BOOK_PUBLISHER, "text"));// 出版社
        fields.add(new ColumnDef(KEY_BOOK_PUBLISH_Date, "text"));// 发布日期
        fields.add(new ColumnDef(KEY_BOOK_CLASS, "text"));// 分类
        fields.add(new ColumnDef(KEY_BOOK_TAGS, "text"));// 标签
        fields.add(new ColumnDef(KEY_BOOK_DOWN_URL, "text")); // 下载的URL
        fields.add(new ColumnDef(KEY_BOOK_DOWN_TOTAL_SIZE, "integer")); // 下载的总大小
        fields.add(new ColumnDef(KEY_BOOK_SHELF_WEIGHT, "integer")); // 上架的权重
        fields.add(new ColumnDef(KEY_BOOK_SHELF_CAN_DEL, "integer")); // 能否删除
        fields.add(new ColumnDef(KEY_BOOK_SHELF_HIDE, "integer")); // 是否隐藏
        fields.add(new ColumnDef(KEY_BOOK_DOWN_STATUS, "integer")); // 下载状态
        fields.add(new ColumnDef(KEY_BOOK_NEW_CHAP_COUNT, "integer")); // 增加新章节数目
        fields.add(new ColumnDef(KEY_BOOK_AUTO_ORDER, "integer")); // 自动订购
        fields.add(new ColumnDef(KEY_BOOK_STATUS, "integer")); // 书的状态
        fields.add(new ColumnDef(KEY_EXT_TXT1, "text"));
        fields.add(new ColumnDef(KEY_EXT_TXT2, "text"));
        fields.add(new ColumnDef(KEY_EXT_TXT3, "text"));
        fields.add(new ColumnDef(KEY_EXT_INT1, "integer"));
        fields.add(new ColumnDef(KEY_EXT_INT2, "integer"));
        fields.add(new ColumnDef(KEY_EXT_INT3, "integer"));
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append(TABLENAME_BOOKLIST).append(" (");
        int j = fields.size();
        // The loop puts a comma after every entry except the last index.
        for (int i = 0; i < j; i++) {
            ColumnDef curField = fields.get(i);
            // A null entry is skipped, but if the last entry were null the output would end in a
            // stray comma; every entry here is non-null.
            if (curField == null) {
                continue;
            }
            sb.append(curField.columnName);
            sb.append(" ").append(curField.columnType);
            if (i != j - 1) {
                sb.append(",");
            }// if
        }// for
        // The result has the form "create table if not exists booklist (id integer primary key
        // autoincrement,path text UNIQUE,...);".
        sb.append(");");
        return sb.toString();
    }// getSQLCreateBookList

    /**
     * 获得创建marklist的SQL语句<br>
     * 根据类ColumnDef之定义来创建表
     *
     * @return String SQL语句
     */
    public static String getSQLCreateMarkList() {

        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
        // The uniquecheck column is UNIQUE, so a bookmark with a repeated uniquecheck value is
        // rejected on insert.
        fields.add(new ColumnDef(KEY_MARK_UNIQUECHECK, "text UNIQUE"));
        fields.add(new ColumnDef(KEY_MARK_BOOK_ID, "integer"));
        fields.add(new ColumnDef(KEY_MARK_SUMMARY, "text"));

        fields.add(new ColumnDef(KEY_MARK_READ_POSITION, "text"));
        fields.add(new ColumnDef(KEY_MARK_READ_PERCENT, "text"));
        fields.add(new ColumnDef(KEY_MARK_STYLE, "integer"));
        fields.add(new ColumnDef(KEY_MARK_TIME, "text"));
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append(TABLENAME_MARKLIST).append(" (");
        int j = fields.size();
        for (int i = 0; i < j; i++) {
            ColumnDef curField = fields.get(i);
            if (curField == null) {
                continue;
            }
            sb.append(curField.columnName);
            sb.append(" ").append(curField.columnType);
            if (i != j - 1) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * 获得创建highlight的SQL语句<br>
     * 根据类ColumnDef之定义来创建表
     *
     * @return String SQL语句
     */
    public static String getSQLCreateHighLightList() {

        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
        fields.add(new ColumnDef(KEY_BOOK_ID, "integer"));
        // The uniquecheck column is UNIQUE here too, so each highlight needs its own distinct
        // value.
        fields.add(new ColumnDef(KEY_MARK_UNIQUECHECK, "text UNIQUE"));
        fields.add(new ColumnDef(KEY_HIGHLIGHT_SUMMARY, "text"));
        fields.add(new ColumnDef(KEY_HIGHLIGHT_REMARK, "text"));
        fields.add(new ColumnDef(KEY_HIGHLIGHT_STYLE, "integer"));
        fields.add(new ColumnDef(KEY_HIGHLIGHT_COLOR, "integer"));
        fields.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_S, "text"));
        fields.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_E, "text"));
        fields.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_S_LONG, "integer"));
        fields.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_E_LONG, "integer"));
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append(TABLENAME_HIGHLIGHT).append(" (");
        int j = fields.size();
        for (int i = 0; i < j; i++) {
            ColumnDef curField = fields.get(i);
            if (curField == null) {
                continue;
            }
            sb.append(curField.columnName);
            sb.append(" ").append(curField.columnType);
            if (i != j - 1) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }


    /**
     * Synchronized so that two threads cannot both run init while the database is closed.
     */
    @Override
    public synchronized void open() {
        if (!isOpen()) {
            init();
        }
    }

}
