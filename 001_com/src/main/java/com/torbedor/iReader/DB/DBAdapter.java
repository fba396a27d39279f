/*
 * Provides the single read-write SQLite access point behind the bookshelf. It covers book rows in
 * booklist, their placement on the shelf in shelfitem, magazine grouping in book_ext, bookmarks,
 * highlights joined to paragrahIdea notes, and the download, history, sign, open-mode, upload and
 * book-detail tables. getInstance builds one adapter whose init takes the writable database from
 * IReaderDbHelper; close releases it and clears the singleton, so the next getInstance opens the
 * database again. The insert, update and delete overrides wrap table writes: they mark shelf data
 * stale in BookshelfSyncManager and register online book ids with PriceRemindManager, while raw
 * execSQL calls skip that bookkeeping. Shelf positions are integers where a smaller value sorts
 * first; new items take the current smallest order minus one, and checkBookShelfTable renumbers
 * and prunes the table.
 */
package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import app.download3.BookDownloadManager;
import app.idea.ParagraphIdeaDao;
import com.torbedor.iReader.Entrance.UrlSchemeHandler;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.PDF.ui.BookmarkDatabase;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.bookshelf.ui.LocalBookInfo;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.OpenModeInfo;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.idea.bean.ChapterHighLightHolder;
import com.torbedor.iReader.online.OnlineHistoryItem;
import com.torbedor.iReader.Plug.Search.vo.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * All methods share the one mDB handle set up by init. Some writers are synchronized on the
 * adapter while most readers and many writers are not, so callers that need ordering across
 * threads must arrange it themselves.
 */
public class DBAdapter extends BaseDBAdapter {
    /**
     * One column of a CREATE TABLE statement: the column name and the SQL type text, which may
     * carry constraints such as primary key or UNIQUE. The getSQLCreate methods join these pairs
     * in list order into one statement.
     */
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

    /**
     * Lazily created by getInstance and set back to null by close, so that a later getInstance
     * builds a new adapter that opens the database again.
     */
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

    /**
     * The stored column really is spelled pubisher; the create statement, the writers,
     * fillBookItem and the extra-table queries all use that spelling.
     */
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

    /**
     * Columns of book_ext, where book_list_id holds a booklist id and resource_id groups the rows
     * that belong to one magazine.
     */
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
     * Same strings as the book_ext and shelfitem spare columns; the extra table created by
     * getSQLCreateExtraTable uses the first four of them.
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

    public static final String KEY_OLD_IS_DOWNLOAD = "long_data3";

    /**
     * Table names. Most methods below use the literal strings instead of these constants, so both
     * must change together.
     */
    public static final String TABLENAME_SHELFITEM = "shelfitem";

    public static final String TABLENAME_EXTRA = "extra";

    public static final String TABLENAME_BOOK_EXT = "book_ext";

    public static final String TABLENAME_EDITOR_PACK = "zyeditorpack";

    public static final String TABLENAME_EDITOR_EMOT = "zyeditoremot";

    public static final String TABLENAME_BOOKLIST = "booklist";

    public static final String TABLENAME_MARKLIST = "marklist";

    public static final String TABLENAME_HIGHLIGHT = "highlight";

    /**
     * shelfitem columns. shelfItemId holds a booklist id for a book and -1 for a folder made by
     * insertShelfItemFolder. shelfItemType 1 marks a book on the top-level shelf, 2 a folder, 3 a
     * book inside a folder, and checkBookShelfTable uses 5 for the pinned type-13 book.
     * shelfItemClass names the folder.
     */
    public static final String KEY_SHELF_ITEM_ID = "shelfItemId";

    public static final String KEY_SHELF_ITEM_TYPE = "shelfItemType";

    /**
     * shelfItemOrder ranks top-level books and folders in ascending order; shelfItemOrderInFolder
     * ranks the books inside one folder. Insert paths here fill one of the two and store -1 in the
     * other.
     */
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
     * Lists the books of one folder: the single bound parameter is the class, only type-3 shelf
     * rows count, group by id collapses a book that has more than one shelf row, and rows come
     * back in folder order. Its column list matches the positions creatHolder caches.
     */
    public static String QUERY_SHELFITEM_BOOKS = "select "
            + "id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,"
            + "ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from " + TABLENAME_BOOKLIST + " x,"
            + TABLENAME_SHELFITEM
            + " y where class == ? and shelfItemType == 3 and x.id = y.shelfItemId group by id order by shelfItemOrderInFolder";

    /**
     * Lists every book except type 13 whose class is one of six bound values or null, ordered by
     * shelf order; queryAllBookWithoutCategory supplies the six values.
     */
    public static String QUERY_ALL_BOOK_WITHOUT_CATEGORY = "select "
            + "id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,"
            + "ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from " + TABLENAME_BOOKLIST + " x,"
            + TABLENAME_SHELFITEM
            + " y where type <> 13 and  ( class in (?,?,?,?,?,?) or class is null ) and x.id == y.shelfItemId order by shelfItemOrder";

    /**
     * Column indexes cached by queryShelfItemById on its first hit; they stay valid because that
     * method always runs select * on shelfitem. -1 means not looked up yet.
     */
    public static int STATIC_KEY_SHELF_ITEM_ID = -1;

    public static int STATIC_KEY_SHELF_ITEM_TYPE = -1;

    public static int STATIC_KEY_SHELF_ITEM_ORDER = -1;

    public static int STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = -1;

    public static int STATIC_KEY_SHELF_ITEM_CLASS = -1;

    /**
     * Ends in "x.id == " so queryBookWithHolder appends a numeric booklist id. The selected
     * columns sit in the same positions as in the two shelf queries above, which creatHolder
     * relies on.
     */
    public static String QUERY_BOOK_WITH_HOLDER = "select "
            + "id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,"
            + "ext_txt3,ext_int1, y.shelfItemOrder, y.shelfItemOrderInFolder from " + TABLENAME_BOOKLIST + " x,"
            + TABLENAME_SHELFITEM + " y where  x.id == y.shelfItemId and x.id == ";

    public static final String KEY_ID = "id";

    public static final String KEY_ID_AS = "_id";

    /**
     * Supplies mDB; fetched once by init and kept for the adapter's life.
     */
    private IReaderDbHelper dbHelper;

    private static int cachedIndexC = -1;

    private static int cachedIndexD = -1;

    private static int cachedIndexE = -1;

    private static int cachedIndexF = -1;

    private static int cachedIndexG = -1;

    private static int cachedIndexH = -1;

    /**
     * Cached by creatHolder together with the index fields declared beside it; -1 means the index
     * has not been looked up yet.
     */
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
     * Private so that getInstance is the only way to build the adapter, and each new adapter opens
     * the database once through init.
     */
    private DBAdapter() {
        init();
    }// DBAdapter

    /**
     * Safe to call again: each step runs only while its field is still null. A failure to open is
     * printed and leaves mDB null, so a later init or open can retry.
     */
    @Override
    public void init() {
        if (dbHelper == null) {
            dbHelper = IReaderDbHelper.getInstance();
        }
        if (this.mDB == null) {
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
        // Double-checked locking on the class. After close resets instance, the next call builds a
        // fresh adapter whose init fetches a new writable database.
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
        // Joins the pairs into "create table if not exists booklist (id integer primary key
        // autoincrement,path text UNIQUE,...);". Because path is UNIQUE, a second row for the same
        // file path is refused by the database.
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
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
        // A comma follows each entry except the one at the last index; null entries are skipped.
        // The same loop shape repeats in the other getSQLCreate methods.
        for (int i = 0; i < j; i++) {
            ColumnDef curField = fields.get(i);
            if (curField == null) {
                continue;
            }
            sb.append(curField.columnName);
            sb.append(" ").append(curField.columnType);
            if (i != j - 1) {
                sb.append(",");
            }// if
        }// for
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

        // uniquecheck is UNIQUE, so insertBookMark cannot add a second mark for the same book and
        // position. markpercent is declared text, while queryBookMarksA reads it back with
        // getFloat.
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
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

        // bookid here is matched against booklist.id in queryHighLightByUnique. uniquecheck is
        // UNIQUE over the book id plus both position strings, as built by toContentValues for
        // highlights.
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
        fields.add(new ColumnDef(KEY_BOOK_ID, "integer"));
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


    @Override
    public synchronized void open() {
        if (!isOpen()) {
            init();
        }
    }

	@Override
	public synchronized void close()
	{
		if (mDB != null)
		{
			mDB.close();
			instance = null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// MARK
	// ////////////////////////////////////////////////////////////////////////////

	public synchronized long insertBookMark(BookMark mark)
	{
		// The unique key is mBookID followed by mPositon as text: book 7 at position "p" gives
		// "7p". queryByUniQuecheckBookMarkExsit rebuilds the same key, so both must keep this
		// format.
		ContentValues initialValues = new ContentValues();
		initialValues.put("markbookid", mark.mBookID);
		initialValues.put("marksummary", mark.mSummary);
		initialValues.put("markposition", mark.mPositon);
		initialValues.put("markpercent", mark.mPercent);
		initialValues.put("markstyle", mark.mStyle);
		initialValues.put("marktime", mark.mDate);
		initialValues.put("uniquecheck", mark.mBookID+mark.mPositon);

		return insert("marklist", null, initialValues);
	}
	
	public boolean queryByUniQuecheckBookMarkExsit(long bookId,String postion) {
		// Binds the same concatenated key insertBookMark stores; true when any row already has it.
		Cursor c = query("marklist", null, "uniquecheck =?", new String[] { bookId+postion }, null, null,null);
		// The cursor is closed before returning.
		try {
			return c.getCount()>0 ? true : false;
		} finally {
			Util.close(c);
		}
	}

	public int updateBookMark(BookMark mark)
	{
		// Rewrites every column except uniquecheck, so a mark whose position changes keeps its old
		// key.
		ContentValues values = new ContentValues();

		values.put("markbookid", mark.mBookID);
		values.put("marksummary", mark.mSummary);
		values.put("markposition", mark.mPositon);
		values.put("markpercent", mark.mPercent);
		values.put("markstyle", mark.mStyle);
		values.put("marktime", mark.mDate);

		return update("marklist", values, "id=" + mark.mID, null);
	}

	public boolean deleteBookMark(long markId)
	{
		// Returns true only when at least one row was removed.
		return delete("marklist", "id=" + markId, null) > 0;
	}
	
	public boolean deleteBookMarks(ArrayList<BookMark>  marks)
	{
		// Builds the list for "id in (1,2,3)" from the mark ids; the trailing comma is removed
		// before the list is closed.
		StringBuilder builder = new StringBuilder();
		for (BookMark mark : marks) {
			builder.append(mark.mID).append(",");
		}
		if (builder.length()>0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return delete("marklist", "id in (" + builder.toString()+ ")", null) > 0;
	}

	public boolean deleteBookMarkByBookId(long bookId)
	{
		// Removes every mark of one book in a single statement.
		return delete("marklist", "markbookid=" + bookId, null) > 0;
	}

	public boolean deleteBookMarkAll()
	{
		return delete("marklist", null, null) > 0;
	}

	public boolean deleteBookMark(long bookId, String pos)
	{
		// The book id is concatenated into the SQL while the position is bound, since positions
		// are free text.
		return delete("marklist", "markbookid=" + bookId + " and markposition = ?", new String[] { pos }) > 0;
	}

	public Cursor queryBookMarks(long bookId)
	{
		// Returns the open cursor with all columns; the caller must close it.
		return query("marklist", null, "markbookid=" + bookId, null, null, null, null);
	}

	public ArrayList<BookMark> queryBookMarksA(long bookId)
	{
		Cursor cursor = null;

		ArrayList<BookMark> co = new ArrayList<>();
		// Newest marks first by marktime. Each row becomes a BookMark; an empty list comes back
		// when the book has no marks.
		cursor = query("marklist", null, "markbookid=" + bookId, null, null, null, "marktime DESC");
		try {
			while (cursor.moveToNext()) {
				BookMark bookMark = new BookMark();
				bookMark.mID = cursor.getLong(cursor.getColumnIndex("id"));
				bookMark.mBookID = cursor.getLong(cursor.getColumnIndex("markbookid"));
				bookMark.mPositon = cursor.getString(cursor.getColumnIndex("markposition"));
				bookMark.mPercent = cursor.getFloat(cursor.getColumnIndex("markpercent"));
				bookMark.mSummary = cursor.getString(cursor.getColumnIndex("marksummary"));
				bookMark.mStyle = cursor.getInt(cursor.getColumnIndex("markstyle"));
				bookMark.mDate = cursor.getLong(cursor.getColumnIndex("marktime"));
				co.add(bookMark);
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return co;
	}

	public BookMark queryBookMarksByKeyId(long id)
	{
		// Returns null when no mark has this id; the cursor is closed either way.
		Cursor cursor = query("marklist", null, "id=" + id, null, null, null, null);
		BookMark bookMark = null;
		if ( cursor.moveToFirst())
		{
			bookMark = new BookMark();
			bookMark.mID = cursor.getInt(cursor.getColumnIndex("id"));
			bookMark.mBookID = cursor.getLong(cursor.getColumnIndex("markbookid"));
			bookMark.mPositon = cursor.getString(cursor.getColumnIndex("markposition"));
			bookMark.mPercent = cursor.getFloat(cursor.getColumnIndex("markpercent"));
			bookMark.mSummary = cursor.getString(cursor.getColumnIndex("marksummary"));
			bookMark.mStyle = cursor.getInt(cursor.getColumnIndex("markstyle"));
			bookMark.mDate = cursor.getLong(cursor.getColumnIndex("marktime"));
		}		
		if(cursor!=null)
		{
			cursor.close();
		}
		return bookMark;
	}

	public synchronized long insertBook(BookItem book)
	{
	
		// Returns -1 when the book or its file path is missing; otherwise it returns what insert
		// gives back for booklist. On success the book is also filed at the front of the top-level
		// shelf, and a resource type 1 book gets its book_ext row.
		if (null == book || TextUtils.isEmpty(book.mFile))
		{
			return -1L;
		}
		if (book.mName != null)
		{
			// Strips the 《 and 》 marks from the name; the other insert paths and updateBook do the
			// same before writing.
			book.mName = book.mName.replace("《", "").replace("》", "");
		}
		
		// One-shot flag keyed by the online book id: when set, the book source becomes 5 and the
		// flag is removed, so later inserts of the same id keep their own source.
		if (TmpBookPrefs.getInstance().getBoolean("sp_key_bk_wd_origin_" + book.mBookID, false))
		{
			book.mBookSrc = 5;
			TmpBookPrefs.getInstance().remove("sp_key_bk_wd_origin_" + book.mBookID);
		}

		long result = insert("booklist", null, toContentValues(book));
		if (result != -1)
		{
		
			if (book.mResourceType == 1)
			{
				insertMagazine(result, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);

				// Records the online book id under the resource id in SPHelper, next to the
				// book_ext row just inserted.
				SPHelper.getInstance().setInt(String.valueOf(book.mResourceId), book.mBookID);
			}

			// New books go one before the current first order so they show first. Only when
			// 100000000 is the smallest top-level or folder order is it replaced by 1000000, so
			// the book gets 999999 rather than 99999999.
			int order = queryFirstOrder();
			if (order == 100000000)
				order = 1000000;
			// Type 1 with a shelf order and -1 in the folder column, classed under the top-level
			// shelf name "书架".
			insertShelfItem(result, 1, order - 1, -1, "书架");
			// Office documents are reported as an import event labelled by their format; a type
			// outside 14 to 22 keeps the label "doc".
			if (FileItem.isOffice(book.mType)) {
				String type = "doc";
				switch (book.mType){
				case 14:
					type = "DOC";
					break;
				case 15:
					type = "DOCX";
					break;
				case 16:
					type = "WPS";
					break;
				case 17:
					type = "XLS";
					break;
				case 18:
					type = "XLSX";
					break;
				case 19:
					type = "ET";
					break;
				case 20:
					type = "PPT";
					break;
				case 21:
					type = "PPTX";
					break;
				case 22:
					type = "DPS";
					break;
				default:
					break;
				}
				BEvent.event("import_file", type);	
			}
		}
		// 书籍尚无扩展信息时，登录状态下主动请求
		if (book.mBookID>0&&!hasBookIdExist(book.mBookID)&& Account.getInstance().isLogin() ){
			APP.getBooksExtraInfo(book.mBookID+"");
		}
		// Runs even when the insert did not succeed; deleteDuplicatePaths ignores a non-positive
		// new id.
		deleteDuplicatePaths(result, book.mBookID); 
		// Reported after the row and its shelf placement are written, with the cleaned name.
		UrlSchemeHandler.reportShareJoin(book.mBookID, book.mName);
		return result;
	}
	
	// 删除同一bookid下其他不在存储目录中的重复书籍
	private void deleteDuplicatePaths(long newId, int bookId)
	{
	
		// Both ids must be positive. Every row sharing the online id is collected, the new row is
		// taken out of the map, and each remaining copy whose path does not start with
		// StorageUtil.getStorageDir() is deleted; copies inside that directory stay.
		if (newId > 0 && bookId > 0)
		{
			HashMap<Long, String> dumplicatPath = new HashMap<Long, String>();
			Cursor cur = query("booklist", new String[] { "id", "bookid", "class", "path"}, "bookid= " + bookId, null, null, null, null);

			while (cur.moveToNext())
			{
				long tmpId = cur.getInt(cur.getColumnIndex("id"));
				String  tmpFile = cur.getString(cur.getColumnIndex("path"));
				
				dumplicatPath.put(tmpId, tmpFile);
			}

			if (cur != null)
			{
				cur.close();
			}
			// Removing the new id keeps the row just inserted from deleting itself.
			dumplicatPath.remove(newId);
			for (String tepPath:dumplicatPath.values()){
				if(!tepPath.startsWith(StorageUtil.getStorageDir())){
					deleteBook(tepPath);
				} 
			}
		}
	}

	
	public synchronized long insertUpdateBook(BookItem book, int ebk3BookId)
	{
		// Merges a book that may already exist under its own online id, under the second id
		// ebk3BookId, or at the same path, into one row. Returns the id of the row kept or
		// inserted, or -1 when the book or its path is missing.
		if (null == book || TextUtils.isEmpty(book.mFile))
		{
			return -1L;
		}
		
		// 0 becomes -1 so the "bookid = ebk3BookId" test does not pick up rows whose bookid is 0.
		if (ebk3BookId == 0) 
		{
			ebk3BookId = -1;
		} 
		long dbBookId =-1L;
		long ebk3DbId = -1L;
		String dbBookClass = "";
		String ebk3BookClasss = "";

		HashMap<Long, String> dumplicatPath = new HashMap<Long, String>(); 
		
		// One query gathers rows with either id and any row at the same path. Each is recorded in
		// dumplicatPath; rows matching an id are also sorted into dbBookId or ebk3DbId together
		// with their class.
		Cursor cur = query("booklist", new String[] { "id", "bookid", "class", "path"},
				"bookid= " + book.mBookID + " or bookid =" + ebk3BookId + " or path=?", new String[] { book.mFile }, null, null, null);

		while (cur.moveToNext())
		{
			long tmpId = cur.getInt(cur.getColumnIndex("id"));
			long tmpbookId = cur.getInt(cur.getColumnIndex("bookid"));
			String bookClazz = cur.getString(cur.getColumnIndex("class"));
			String  filePath = cur.getString(cur.getColumnIndex("path"));
			
			if (tmpbookId == book.mBookID)
			{
				dbBookId = tmpId;
				dbBookClass= bookClazz;
			} else if (tmpbookId == ebk3BookId)
			{
				ebk3DbId = tmpId;
				ebk3BookClasss = bookClazz;
			}

			dumplicatPath.put(tmpId, filePath);
		}
		
		if (cur != null)
		{
			cur.close();
		} 
		// Both found and distinct: the ebk3 row is deleted and the book keeps its own row's class.
		// Only the ebk3 row: it becomes the target and lends its class. Only the own row: its
		// class is kept. Example: own row 10, ebk3 row 12 and a path match 15 leave row 10 updated
		// while 12 and 15 go.
		if (ebk3DbId != -1 && dbBookId !=-1L && ebk3DbId != dbBookId)
		{
			deleteBook(ebk3DbId);
			book.mClass = dbBookClass;// old

		}else if (ebk3DbId != -1 && dbBookId ==-1L){ 
			dbBookId = ebk3DbId;
			book.mClass = ebk3BookClasss;// old
		} else if (ebk3DbId == -1 && dbBookId !=-1L){ 
			book.mClass = dbBookClass;//old
		}
			
		// Every recorded row other than the target is deleted by path, including same-path rows
		// with unrelated ids. With no target, dbBookId is -1, nothing is spared, and the book is
		// inserted fresh below.
		dumplicatPath.remove(dbBookId);
		for (String tepPath:dumplicatPath.values()){
			
			deleteBook(tepPath);
		}
		
		long result = -1L;
		if (dbBookId <= 0)
		{
			result = insertBook(book);
		} else
		{
			// The stored cover path replaces the incoming one before the full rewrite by
			// updateBook.
			BookItem tempBook = queryBook(dbBookId);
			book.mID = dbBookId;
			if (tempBook != null)
			{
				book.mCoverPath = tempBook.mCoverPath;
			}
			updateBook(book);
			result = dbBookId;
		}

		return result;
	}

	private ContentValues toContentValues(BookItem book)
	{
		// Maps the columns insertBook writes. mDRMToken goes into the publishdate column and
		// mPicUrl into ext_txt2; fillBookItem reads both back from the same places.
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", book.mName);
		initialValues.put("path", book.mFile);
		initialValues.put("type", book.mType);

		initialValues.put("coverpath", book.mCoverPath);
		initialValues.put("coverusedef", book.mIsUserDefCover);

		initialValues.put("charset", book.mCharset);
		initialValues.put("pinyin", book.getPinYin());

		initialValues.put("readposition", book.mReadPosition);
		initialValues.put("readpercent", book.mReadPercent);
		initialValues.put("readlasttime", book.mReadTime);
		initialValues.put("readtotaltime", book.mReadTotalTime);
		initialValues.put("readsummary", book.mReadSumary);
		initialValues.put("readzoom", book.mReadZoom);
		initialValues.put("readoffsetx", book.mReadOffsetX);
		initialValues.put("readoffsety", book.mReadOffsetY);

		initialValues.put("author", book.mAuthor);
		initialValues.put("bookid", book.mBookID);
		initialValues.put("isbn", book.mISBN);
		initialValues.put("pubisher", book.mPublisher);
		initialValues.put("publishdate", book.mDRMToken);
		initialValues.put("class", book.mClass);
		initialValues.put("tags", book.mTags);

		initialValues.put("downstatus", book.mDownStatus);
		initialValues.put("downtotalsize", book.mDownTotalSize);
		initialValues.put("downurl", book.mDownUrl);

		initialValues.put("shelfcandel", book.mIsDeleteable);
		initialValues.put("shelfweight", book.mShelfOrderWeight);
		initialValues.put("shelfhide", book.mShelfHide);
		initialValues.put("newchapcount", book.mNewChapCount);
		initialValues.put("autoorder", book.mAutoOrder);
		initialValues.put("bookstatus", book.mBookOverStatus);

		initialValues.put("ext_txt3", book.getPinYinALL());
		initialValues.put("ext_txt2", book.mPicUrl);
		initialValues.put("ext_int1", book.mBookSrc);//书籍来源
		return initialValues;
	}

	public long localInsertBook(BookItem book, int type)
	{
		// Files a book straight into the folder named by its class, creating that folder at the
		// front of the shelf when missing. Requires a non-null mClass, which is cut to its first
		// 10 characters. Unlike insertBook, it writes no ext_txt2 and runs no duplicate cleanup.
		if (null == book || TextUtils.isEmpty(book.mFile))
		{
			return -1L;
		}

		// 截断超长字符串
		if(book.mClass.length()>10){
			book.mClass = book.mClass.substring(0, 10);
		}
		
		if (book.mName != null)
		{
			book.mName = book.mName.replace("《", "").replace("》", "");
		}

		ContentValues initialValues = new ContentValues();

		initialValues.put("name", book.mName);
		initialValues.put("path", book.mFile);
		initialValues.put("type", book.mType);

		initialValues.put("coverpath", book.mCoverPath);
		initialValues.put("coverusedef", book.mIsUserDefCover);

		initialValues.put("charset", book.mCharset);
		initialValues.put("pinyin", book.getPinYin());

		initialValues.put("readposition", book.mReadPosition);
		initialValues.put("readpercent", book.mReadPercent);
		initialValues.put("readlasttime", book.mReadTime);
		initialValues.put("readtotaltime", book.mReadTotalTime);
		initialValues.put("readsummary", book.mReadSumary);
		initialValues.put("readzoom", book.mReadZoom);
		initialValues.put("readoffsetx", book.mReadOffsetX);
		initialValues.put("readoffsety", book.mReadOffsetY);

		initialValues.put("author", book.mAuthor);
		initialValues.put("bookid", book.mBookID);
		initialValues.put("isbn", book.mISBN);
		initialValues.put("pubisher", book.mPublisher);
		initialValues.put("publishdate", book.mDRMToken);
		initialValues.put("class", book.mClass);
		initialValues.put("tags", book.mTags);

		initialValues.put("downstatus", book.mDownStatus);
		initialValues.put("downtotalsize", book.mDownTotalSize);
		initialValues.put("downurl", book.mDownUrl);

		initialValues.put("shelfcandel", book.mIsDeleteable);
		initialValues.put("shelfweight", book.mShelfOrderWeight);
		initialValues.put("shelfhide", book.mShelfHide);
		initialValues.put("newchapcount", book.mNewChapCount);
		initialValues.put("autoorder", book.mAutoOrder);
		initialValues.put("bookstatus", book.mBookOverStatus);

		initialValues.put("ext_txt3", book.getPinYinALL());
		// 记录书籍来源
		initialValues.put("ext_int1", book.mBookSrc);
		
		long result = insert("booklist", null, initialValues);
		if (result != -1)
		{
			if (book.mResourceType == 1)
			{
				insertMagazine(result, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
			}
			// An existing folder gets the book one before the folder's first in-folder order; the
			// shelf order stays -1 because the book lives inside the folder.
			if (queryIfExisClassNameFolder(book.mClass))// class folder is exited
			{
				int orderInFolder = queryFirstInFolderOrder(book.mClass);

				insertShelfItem(result, type, -1, orderInFolder - 1, book.mClass);// folder原来就在bookshelf表中，则直接插入即可
			} else// insertShelfItem
			{
				// Without a folder row, one is created one before the current first shelf order,
				// and the book takes in-folder order 1000000, the same base checkBookShelfTable
				// renumbers from.
				int folderOrder = queryFirstOrder();
				int order = folderOrder - 1;

				// 如果不存在此文件夹，则新建一个，并往里面插入此本书
				insertShelfItemFolder(book.mClass, order);// 先往书架插入文件夹
				insertShelfItem(result, type, -1, 1000000, book.mClass);// 再往folder中插入书籍
			}

		}
		return result;
	}

	public long insertBookFirst(BookItem book, int order, int type)
	{
		// Like insertBook but with a shelf order and item type chosen by the caller. It skips the
		// source flag, the SPHelper mapping, the import event and the detail-info request; the
		// duplicate cleanup still runs.
		if (null == book || TextUtils.isEmpty(book.mFile))
		{
			return -1L;
		}

		if (book.mName != null)
		{
			book.mName = book.mName.replace("《", "").replace("》", "");
		}

		ContentValues initialValues = new ContentValues();
		initialValues.put("name", book.mName);
		initialValues.put("path", book.mFile);
		initialValues.put("type", book.mType);
		initialValues.put("coverpath", book.mCoverPath);
		initialValues.put("coverusedef", book.mIsUserDefCover);
		initialValues.put("charset", book.mCharset);
		initialValues.put("pinyin", book.getPinYin());
		initialValues.put("readposition", book.mReadPosition);
		initialValues.put("readpercent", book.mReadPercent);
		initialValues.put("readlasttime", book.mReadTime);
		initialValues.put("readtotaltime", book.mReadTotalTime);
		initialValues.put("readsummary", book.mReadSumary);
		initialValues.put("readzoom", book.mReadZoom);
		initialValues.put("readoffsetx", book.mReadOffsetX);
		initialValues.put("readoffsety", book.mReadOffsetY);
		initialValues.put("author", book.mAuthor);
		initialValues.put("bookid", book.mBookID);
		initialValues.put("isbn", book.mISBN);
		initialValues.put("pubisher", book.mPublisher);
		initialValues.put("publishdate", book.mDRMToken);
		initialValues.put("class", book.mClass);
		initialValues.put("tags", book.mTags);
		initialValues.put("downstatus", book.mDownStatus);
		initialValues.put("downtotalsize", book.mDownTotalSize);
		initialValues.put("downurl", book.mDownUrl);
		initialValues.put("shelfcandel", book.mIsDeleteable);
		initialValues.put("shelfweight", book.mShelfOrderWeight);
		initialValues.put("shelfhide", book.mShelfHide);
		initialValues.put("newchapcount", book.mNewChapCount);
		initialValues.put("autoorder", book.mAutoOrder);
		initialValues.put("bookstatus", book.mBookOverStatus);
		initialValues.put("ext_txt3", book.getPinYinALL());
		initialValues.put("ext_int1", book.mBookSrc);

		long result = insert("booklist", null, initialValues);
		if (result != -1)
		{
			if (book.mResourceType == 1)
			{
				insertMagazine(result, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
			}
			// Filed under "书架" with the caller's order and -1 as in-folder order.
			insertShelfItem(result, type, order, -1, "书架");
		}
		deleteDuplicatePaths(result, book.mBookID);

		return result;
	}

	public int updateBook(BookItem book)
	{
		// Rewrites every booklist column of the row whose id is book.mID, except ext_txt2, so the
		// stored picture url survives. Returns the count from update, or -1 only if that call
		// throws.
		LOG.I("LOG", "UpdateBook:" + book.mDownStatus + " BookId:" + book.mBookID + " Path:" + book.mFile);
		if (book.mName != null)
		{
			book.mName = book.mName.replace("《", "").replace("》", "");
		}

		ContentValues initialValues = new ContentValues();

		initialValues.put("name", book.mName);
		initialValues.put("path", book.mFile);
		initialValues.put("type", book.mType);

		initialValues.put("coverpath", book.mCoverPath);
		initialValues.put("coverusedef", book.mIsUserDefCover);

		initialValues.put("charset", book.mCharset);
		initialValues.put("pinyin", book.getPinYin());

		initialValues.put("readposition", book.mReadPosition);
		initialValues.put("readpercent", book.mReadPercent);
		initialValues.put("readlasttime", book.mReadTime);
		initialValues.put("readtotaltime", book.mReadTotalTime);
		initialValues.put("readsummary", book.mReadSumary);
		initialValues.put("readzoom", book.mReadZoom);
		initialValues.put("readoffsetx", book.mReadOffsetX);
		initialValues.put("readoffsety", book.mReadOffsetY);

		initialValues.put("author", book.mAuthor);
		initialValues.put("bookid", book.mBookID);
		initialValues.put("isbn", book.mISBN);
		initialValues.put("pubisher", book.mPublisher);
		initialValues.put("publishdate", book.mDRMToken);
		initialValues.put("class", book.mClass);
		initialValues.put("tags", book.mTags);

		initialValues.put("downstatus", book.mDownStatus);
		initialValues.put("downtotalsize", book.mDownTotalSize);
		initialValues.put("downurl", book.mDownUrl);

		initialValues.put("shelfcandel", book.mIsDeleteable);
		initialValues.put("shelfweight", book.mShelfOrderWeight);
		initialValues.put("shelfhide", book.mShelfHide);
		initialValues.put("newchapcount", book.mNewChapCount);
		initialValues.put("autoorder", book.mAutoOrder);
		initialValues.put("bookstatus", book.mBookOverStatus);

		initialValues.put("ext_txt3", book.getPinYinALL());
		// 记录书籍来源
		initialValues.put("ext_int1", book.mBookSrc);
		int result = -1;
		try
		{
			result = update("booklist", initialValues, "id=" + book.mID, null);
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
		// Asks APP for detail info when the book has an online id, the extra table has no row for
		// it, the user is logged in, and the type is neither 26 nor 27.
		if (book.mBookID>0&&!hasBookIdExist(book.mBookID)&& Account.getInstance().isLogin()&&book.mType!=26&&book.mType!=27 ){
			APP.getBooksExtraInfo(book.mBookID+"");		
		}

		return result;
	}


	public void pushFolderToFirstOrder(String className)
	{
		// Moves a folder to the front by giving it the current first order minus one; nothing
		// changes when it already holds the first order.
		int folderOrderInBookShelf = queryShelfOrderByClass(className);
		int beforeOrder = queryFirstOrder();
		if (folderOrderInBookShelf != beforeOrder)
		{
			int order = beforeOrder - 1;
			updateShelfOrderByClass(className, order);
		}

	}

    public void pushBookToFirstOrder(long id) {
        // Moves a book to the front. A top-level book (type 1) takes first order minus one. A book
        // in a folder (type 3) goes to the front of its folder, and the folder itself then goes to
        // the front of the shelf. Only the lowest-ordered shelf row for this id is used.
        int firstOrder = queryFirstOrder();
        StringBuilder str = new StringBuilder("select ");
        str.append("* from ");
        str.append("shelfitem");
        str.append(" where ");
        str.append("shelfItemId");
        str.append(" = " + id);
        str.append(" order by ");
        str.append("shelfItemOrder");

        Cursor cursor = null;
        try {
            // Goes through getInstance, which is this same object unless close has reset the
            // singleton meanwhile.
            cursor = getInstance().execRawQuery(str.toString());
            if (cursor != null && cursor.moveToNext()) {
                int shelfItemType = cursor.getInt(cursor.getColumnIndex("shelfItemType"));
                int order = cursor.getInt(cursor.getColumnIndex("shelfItemOrder"));
                int orderInFolder = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
                String className = cursor.getString(cursor.getColumnIndex("shelfItemClass"));

                if (shelfItemType == 1) {
                    if (order != firstOrder) {
                        updateShelfOrderById(id, firstOrder - 1);
                    }
                } else if (shelfItemType == 3) {
                    int firstOrderInFolder = queryFirstInFolderOrder(className);
                    int orderInShelf = queryShelfOrderByClass(className);

                    if (firstOrderInFolder != orderInFolder) {
                        updateShelfOrderInFolder(id, firstOrderInFolder - 1);
                    }

                    if (orderInShelf != firstOrder) {
                        updateShelfOrderByClass(className, firstOrder - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
    }

    public int updateBookQuanPin(BookItem book) {
        // Refreshes only the full-pinyin column of one book.
        ContentValues yValues = new ContentValues();
        yValues.put("ext_txt3", book.getPinYinALL());
        return this.update("booklist", yValues, "id=" + book.mID, null);
    }

	public void updateClass(String oldClassName, String newClassName) {
		// Renames a class on booklist rows only; folder rows change through
		// updateShelfClassByClass. It runs through execSQL, so BookshelfSyncManager is not told.
		Object[] obj = { newClassName, oldClassName };
		String str = "update booklist set class = ? where class = ?";
		execSQL(str, obj);
	}
	
    public boolean deleteBook(long bookId) {
    	// Reads the row first, because its file, class and online id are needed after the row is
    	// gone. After a successful delete it removes the shelf and book_ext rows, drops the folder
    	// if left empty, deletes the extra-table info and tells three managers to forget the
    	// online id.
    	boolean ret = false;
    	BookItem book = queryBook(bookId);
    	
    	if(book != null)
    	{
    		// PDF bookmarks and drawings for the file are cleared before the row delete, whether
    		// or not that delete then succeeds.
    		deletePdfBook(book.mFile);
    	}			
        LinkedList<String> needCheckList = new LinkedList<String>();
    	if ((delete("booklist", "id=" + bookId, null) > 0))
    	{
    		ret = true;
    	}
        if (ret) {
            deleteShelfItemBookById(bookId);
            deleteMagazineByLineId(bookId);
            if (!TextUtils.isEmpty(book.mClass)) {
                needCheckList.add(book.mClass);
                clearInvalidClass(needCheckList);
            }
            deleteBookExtraInfoByBookId(book.mBookID);
            FreeLimitManager.getInstance().removeBook(String.valueOf(book.mBookID));
            PriceRemindManager.getInstance().removeBook("" + book.mBookID);
            TempAssetManager.getInstance().removeBook(String.valueOf(book.mBookID));
        }
    	return ret;
    }
	
    public boolean deleteBookByBookId(int bookId) {
    	boolean ret = false;
    	// Only the first matching row's id and class are read, so the shelf row, book_ext row and
    	// folder check cover that row alone, while the delete below removes every row with this
    	// online id.
    	Cursor cursor = query("booklist", null,
                "bookid=" + bookId, null, null, null, null);
        long id = -1;
        LinkedList<String> needCheckList = new LinkedList<String>();
        if (cursor != null && cursor.moveToNext()) {   
            id = cursor.getInt(cursor.getColumnIndex("id"));
            String className = cursor.getString(cursor.getColumnIndex("class"));
            if (!TextUtils.isEmpty(className)) {
                needCheckList.add(className);
            }
        }
        Util.close(cursor);
    	try 
    	{
    		if ((delete("booklist", "bookid=" + bookId, null) > 0))
        	{
        		ret = true;
        	}
        	else
        	{
        		ret = false;
        	}
		} catch (Exception e) {
		}
        if (ret) {
            deleteShelfItemBookById(id);
            deleteMagazineByLineId(id);
            clearInvalidClass(needCheckList);
            deleteBookExtraInfoByBookId(bookId);
            FreeLimitManager.getInstance().removeBook(String.valueOf(bookId));
            PriceRemindManager.getInstance().removeBook(String.valueOf(bookId));
            TempAssetManager.getInstance().removeBook(String.valueOf(bookId));
        }
    	return ret;
    }
    
    public boolean deleteBook(String path) {      
        boolean ret = false;
        // Reads the id, online id and class before the delete, and removes the book from
        // BookshelfItemManager while the row still exists.
        Cursor cursor = query("booklist", null,
                "path =?", new String[] { path }, null, null, null);
        LinkedList<String> needCheckList = new LinkedList<String>();
        long id = -1;
        int bookId = 0;
        try {
            if (cursor != null && cursor.moveToNext()) {   
                id = cursor.getInt(cursor.getColumnIndex("id"));
                bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                BookshelfItemManager.getInstance().removeBookById(Long.valueOf(id));
                String className = cursor.getString(cursor.getColumnIndex("class"));
                if (!TextUtils.isEmpty(className)) {
                    needCheckList.add(className);
                }
            }
        } catch (Exception e) {
        } finally {
            Util.close(cursor);
        }
                
        if (delete("booklist", "path =?", new String[] { path }) > 0)
        {
        	ret = true;
        }        
	    // PDF data is cleared even when no row matched the path.
	    deletePdfBook(path);
	       
        if (ret) {
            deleteShelfItemBookById(id);
            deleteMagazineByLineId(id);
            clearInvalidClass(needCheckList);
            deleteBookExtraInfoByBookId(bookId);
            FreeLimitManager.getInstance().removeBook(String.valueOf(bookId));
            TempAssetManager.getInstance().removeBook(String.valueOf(bookId));
        }
                
        return ret;
    }
    
    public static void deletePdfBook(String path)
    {
    	// Only paths ending in .pdf, compared without regard to case, touch BookmarkDatabase.
    	if (!TextUtils.isEmpty(path) && path.toLowerCase().endsWith(".pdf"))
	    {
			BookmarkDatabase.getInstance().deleteBookmarksByFile(path);
			BookmarkDatabase.getInstance().deleteAnnotationDrawings(path);
	    }	
    }
    
    private void reorderShelfItem(int type, long id, String className, int startOrder) {
        // Folder rows are addressed by class because insertShelfItemFolder gives them all id -1;
        // every other row is addressed by its id.
        if (type == 2) {
            updateShelfOrderByClass(className, startOrder);
        } else {
            updateShelfOrderById(id, startOrder);
        }
    }

    public boolean checkBookShelfTable() {
        // Repairs shelfitem in place and returns true when it completes. It drops shelf rows whose
        // book is gone, makes top-level orders strictly increasing, renumbers each folder, deletes
        // folders without books, and makes sure the highest row is the type-13 book pinned at
        // 100000000 with type 5. False when either table is empty, the pin cannot be placed, or
        // anything throws.
        try {
            StringBuilder sql0 = new StringBuilder("select * from ");
            sql0.append("shelfitem");
            sql0.append(" order by ");
            sql0.append("shelfItemOrder");

            Cursor cursor = null;
            long[] idArr = null;
            int[] orderArr = null;
            int[] orderInFolderArr = null;
            String[] classNameArr = null;
            int[] typeArr = null;

            try {
                // The whole table is copied into parallel arrays in shelf order, so the cursor is
                // closed before any row is rewritten.
                cursor = rawQuery(sql0.toString(), null);

                if (cursor == null || cursor.getCount() <= 0) {
                    return false;
                }

                int count = cursor.getCount();
                idArr = new long[count];
                orderArr = new int[count];
                orderInFolderArr = new int[count];
                classNameArr = new String[count];
                typeArr = new int[count];
                int i = 0;
                while (cursor.moveToNext()) {
                    idArr[i] = cursor.getLong(cursor.getColumnIndex("shelfItemId"));
                    orderArr[i] = cursor.getInt(cursor.getColumnIndex("shelfItemOrder"));
                    orderInFolderArr[i] = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
                    classNameArr[i] = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
                    typeArr[i] = cursor.getInt(cursor.getColumnIndex("shelfItemType"));
                    i++;
                }

            } catch (Exception e) {
                return false;
            } finally {
                Util.close(cursor);
            }

            // Ids of the books that still exist; shelf rows pointing anywhere else are collected
            // for deletion below.
            String sql1 = "select id from booklist";
            LinkedList<Long> bookIDList = new LinkedList<Long>();

            try {
                cursor = rawQuery(sql1, null);

                if (cursor == null || cursor.getCount() <= 0) {
                    return false;
                }

                while (cursor.moveToNext()) {
                    long bookId = cursor.getInt(0);
                    bookIDList.add(bookId);
                }
            } catch (Exception e) {
                return false;
            } finally {
                Util.close(cursor);
            }

            // restart the numbering when the orders have run down too low
            int startOrder = queryFirstOrder() - 1;
            boolean isReOrderFlag = false;
            // Example: a first order of 9000 gives a start of 8999, at or below 10000, so every
            // ordered row is renumbered 1000000, 1000001 and so on, keeping its current sequence.
            if (startOrder <= 10000) {
                isReOrderFlag = true;
                startOrder = 1000000;
            }
            
            StringBuilder shelfItemShouldDel = new StringBuilder();
            // The last, highest-ordered row is left to the pin check after the loop. Folder rows
            // carry id -1 and are never pruned here; rows with order -1, as in-folder books are
            // stored, are passed over.
            for (int i = 0; i < idArr.length - 1; i++) {
                if (idArr[i] != -1 && !bookIDList.contains(idArr[i])) {
                    shelfItemShouldDel.append(idArr[i]).append(",");
                } else {
                    if (orderArr[i] != -1) {
                        if (isReOrderFlag) {
                            if (orderArr[i] != startOrder) {
                                reorderShelfItem(typeArr[i], idArr[i], classNameArr[i], startOrder);
                            }
                            startOrder++;
                        } else {
                            // Without renumbering, each order must exceed the previous one. With
                            // start 499999 and orders 500000, 500000, 500002: the first is kept,
                            // the second becomes 500001, the third is kept.
                            if (orderArr[i] <= startOrder) {
                                startOrder++;
                                reorderShelfItem(typeArr[i], idArr[i], classNameArr[i], startOrder);
                            } else {
                                startOrder = orderArr[i];
                            }
                        }
                    }
                }
            }

            // The trailing comma is removed and all orphaned rows go in one statement; execSQL
            // raises no stale mark.
            if (shelfItemShouldDel.length() > 0) {
                String str = shelfItemShouldDel.substring(0, shelfItemShouldDel.length() - 1);
                StringBuilder sql6 = new StringBuilder("delete from ");
                sql6.append("shelfitem");
                sql6.append(" where ").append("shelfItemId").append(" in (");
                sql6.append(str).append(")");
                getInstance().execSQL(sql6.toString());
            }

            // Folder contents are repaired after the top-level pass; empty folders are removed
            // there.
            reorderClassItems();

            // The pin is in place only when the highest row is type 5, at order 100000000, classed
            // "书架"; otherwise the type-13 book is moved into that slot.
            if (!(typeArr[typeArr.length - 1] == 5
                    && orderArr[orderArr.length - 1] == 100000000
                    && "书架".equals(classNameArr[classNameArr.length - 1]))) {
                long nativeChapterId = -1;
                String sql12 = "select id from booklist where type == 13";

                try {
                    cursor = rawQuery(sql12, null);

                    // Exactly one type-13 book must exist; none or several ends the repair with
                    // false.
                    if (cursor == null || cursor.getCount() != 1) {
                        return false;
                    }

                    while (cursor.moveToNext()) {
                        nativeChapterId = cursor.getInt(0);
                    }

                } catch (Exception e) {
                    return false;
                } finally {
                    Util.close(cursor);
                }

                if (nativeChapterId > 0) {
                    // Rewrites the pinned book's shelf row: class "书架", in-folder order -1, shelf
                    // order 100000000, type 5.
                    updateShelfItemAll(nativeChapterId, "书架", -1, 100000000, 5);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void reorderFolderShelfItems(Cursor cursor) {
        // Applies the same strictly-increasing rule as checkBookShelfTable to
        // shelfItemOrderInFolder for one folder's books, which the cursor must return in folder
        // order. The cursor needs at least one row, since its first order seeds the start;
        // reorderClassItems passes only non-empty cursors.
        int count = cursor.getCount();
        long[] idArr = new long[count];
        int[] orderInFolderArr = new int[count];
        int i = 0;
        while (cursor.moveToNext()) {
            idArr[i] = cursor.getLong(cursor.getColumnIndex("shelfItemId"));
            orderInFolderArr[i] = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
            i++;
        }

        int startOrder = orderInFolderArr[0] - 1;
        boolean isReOrderFlag = false;
        if (startOrder <= 10000) {
            isReOrderFlag = true;
            startOrder = 1000000;
        }

        for (int i2 = 0; i2 < count; i2++) {
            if (orderInFolderArr[i2] != -1) {
                if (isReOrderFlag) {
                    if (orderInFolderArr[i2] != startOrder) {
                        updateShelfOrderInFolderById(idArr[i2], startOrder);
                    }
                    startOrder++;
                } else {
                    if (orderInFolderArr[i2] <= startOrder) {
                        startOrder++;
                        updateShelfOrderInFolderById(idArr[i2], startOrder);
                    } else {
                        startOrder = orderInFolderArr[i2];
                    }
                }
            }
        }

    }

    private void reorderClassItems() {
        // For each folder name on the shelf, renumbers its books, or, when it holds none, queues
        // the folder for removal; all empty folders go in one delete of type-2 rows.
        LinkedList<String> classList = queryAllClassfy();
        if (classList != null && !classList.isEmpty()) {
            Cursor cursor;
            StringBuilder classShouldDel = new StringBuilder();

            for (String className : classList) {
                cursor = queryItemsByClassOrderByInFolderOrder(className);

                if (cursor == null || cursor.getCount() == 0) {
                    // quotes are doubled so the name stays a single SQL literal
                    classShouldDel.append("'").append(className.replace("'", "''")).append("',");
                } else {
                    reorderFolderShelfItems(cursor);
                }
                Util.close(cursor);
            }

            if (classShouldDel.length() > 0) {
                String str = classShouldDel.substring(0, classShouldDel.length() - 1);
                StringBuilder sql = new StringBuilder("delete from ");
                sql.append("shelfitem");
                sql.append(" where ").append("shelfItemType");
                sql.append(" == ").append(2);
                sql.append(" and ");
                sql.append("shelfItemClass").append(" in (");
                sql.append(str).append(")");
                // execSQL bypasses the delete override, so this removal raises no stale mark.
                getInstance().execSQL(sql.toString());
            }
        }
    }

    private void fillBookItem(BookItem mf, Cursor cursor) {
        // Reverse of the booklist writers: reads each column by name, so the cursor must carry all
        // of them, as select * does. Integer flags become booleans by "> 0", and publishdate goes
        // back into mDRMToken.
        mf.mID = cursor.getInt(cursor.getColumnIndex("id"));
        mf.mName = cursor.getString(cursor.getColumnIndex("name"));
        mf.mFile = cursor.getString(cursor.getColumnIndex("path"));
        mf.mType = cursor.getInt(cursor.getColumnIndex("type"));
        mf.mCoverPath = cursor.getString(cursor.getColumnIndex("coverpath"));
        mf.mIsUserDefCover = cursor.getInt(cursor.getColumnIndex("coverusedef")) > 0;
        mf.mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        mf.mPinYin = cursor.getString(cursor.getColumnIndex("pinyin"));
        mf.mReadPosition = cursor.getString(cursor.getColumnIndex("readposition"));
        mf.mReadPercent = cursor.getFloat(cursor.getColumnIndex("readpercent"));
        mf.mReadSumary = cursor.getString(cursor.getColumnIndex("readsummary"));
        mf.mReadTime = cursor.getLong(cursor.getColumnIndex("readlasttime"));
        mf.mReadTotalTime = cursor.getInt(cursor.getColumnIndex("readtotaltime"));
        mf.mReadZoom = cursor.getInt(cursor.getColumnIndex("readzoom"));
        mf.mReadOffsetX = cursor.getFloat(cursor.getColumnIndex("readoffsetx"));
        mf.mReadOffsetY = cursor.getFloat(cursor.getColumnIndex("readoffsety"));
        mf.mAuthor = cursor.getString(cursor.getColumnIndex("author"));
        mf.mISBN = cursor.getString(cursor.getColumnIndex("isbn"));
        mf.mBookID = cursor.getInt(cursor.getColumnIndex("bookid"));
        mf.mPublisher = cursor.getString(cursor.getColumnIndex("pubisher"));
        mf.mDRMToken = cursor.getString(cursor.getColumnIndex("publishdate"));
        mf.mClass = cursor.getString(cursor.getColumnIndex("class"));
        mf.mTags = cursor.getString(cursor.getColumnIndex("tags"));
        mf.mDownStatus = cursor.getInt(cursor.getColumnIndex("downstatus"));
        mf.mDownTotalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
        mf.mDownUrl = cursor.getString(cursor.getColumnIndex("downurl"));
        mf.mIsDeleteable = cursor.getInt(cursor.getColumnIndex("shelfcandel")) > 0;
        mf.mShelfOrderWeight = cursor.getInt(cursor.getColumnIndex("shelfweight"));
        mf.mShelfHide = cursor.getInt(cursor.getColumnIndex("shelfhide")) > 0;
        mf.mNewChapCount = cursor.getInt(cursor.getColumnIndex("newchapcount"));
        mf.mAutoOrder = cursor.getInt(cursor.getColumnIndex("autoorder"));
        mf.mBookOverStatus = cursor.getInt(cursor.getColumnIndex("bookstatus"));
        mf.mPinYinAll = cursor.getString(cursor.getColumnIndex("ext_txt3"));
        mf.mBookSrc = cursor.getInt(cursor.getColumnIndex("ext_int1"));
        mf.mPicUrl = cursor.getString(cursor.getColumnIndex("ext_txt2"));
    }

    public BookItem queryBook(long bookItemId) {
        // Every queryBook variant first deletes booklist rows whose path is null, through execSQL
        // so no stale mark is raised, then reads the first match. Returns null when nothing
        // matches or the query throws.
        BookItem book = null;
        Cursor cursor = null;

        String sql = "delete from booklist where path is null";
        getInstance().execSQL(sql);

        try {
            cursor = query("booklist", null, "id=" + bookItemId, null, null, null, null);
            if (cursor.moveToFirst()) {
                book = new BookItem("");
                fillBookItem(book, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return book;
    }

    public BookItem queryBook(String fileName) {
        BookItem book = null;
        Cursor cursor = null;

        String sql = "delete from booklist where path is null";
        getInstance().execSQL(sql);

        try {
            cursor = query("booklist", null, "path=?"
                    , new String[] { fileName }, null, null, null);
            if (cursor.moveToFirst()) {
                book = new BookItem("");
                fillBookItem(book, cursor);
            }           
        } catch (Exception e) {            
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }        
        return book;
    }

    public BookItem queryBook(String path, String bookId) {
        BookItem book = null;
        Cursor cursor = null;

        String sql = "delete from booklist where path is null";
        getInstance().execSQL(sql);

        try {
            // Matches either the path or the online id; with no sort order, which of several
            // matches comes first is left to SQLite.
            cursor = query("booklist", null, "path=? or bookid=?", new String[] {
                    path, bookId }, null, null, null);
            if (cursor.moveToFirst()) {
                book = new BookItem("");
                fillBookItem(book, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return book;
    }

    public BookItem queryBookByISBN(String ISBN) {
        BookItem book = null;

        Cursor cursor = null;

        String sql = "delete from booklist where path is null";
        getInstance().execSQL(sql);

        try {
            // First row with this ISBN, or null.
            cursor = query("booklist", null, "isbn=?", new String[] { ISBN },
                    null, null, null);
            if (cursor.moveToFirst()) {
                book = new BookItem("");
                fillBookItem(book, cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return book;
    }

	/**
	 * 根据书籍id查找书籍信息
	 *
	 * @param bookID 书籍id
	 * @return
	 */
	@Deprecated
	public BookItem queryBookID(int bookID) {
		String sql = "delete from booklist where path is null";
		getInstance().execSQL(sql);

		Cursor cursor = null;
		BookItem item = null;
		try {
			// First row with this online id of any type; the two-argument overload also requires
			// the type.
			cursor = query("booklist", null, "bookid=" + bookID, null,
					null, null, null);
			if (cursor.moveToFirst()) {
				item = new BookItem("");
				fillBookItem(item, cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return item;
	}
	
	/**
	 * 根据书籍id和type查找书籍信息
	 *
	 * @param bookID 书籍id
	 * @return
	 */
	public BookItem queryBookID(int bookID,int Type) {
		String sql = "delete from booklist where path is null";
		getInstance().execSQL(sql);
		
		Cursor cursor = null;
		BookItem item = null;
		try {
			cursor = query("booklist", null, "bookid=" + bookID + " and type=" + Type, null,
					null, null, null);
			if (cursor.moveToFirst()) {
				item = new BookItem("");
				fillBookItem(item, cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return item;
	}

	/**
	 * 除指定路径的以外，查询指定书籍id的书
	 *
	 * @param bookID
	 * @param filePath
	 * @return
	 */
	public BookItem queryBookIDWithoutPath(int bookID, String filePath) {
		// Finds another copy of the same online id stored at a different path; null for id 0 or an
		// empty path.
		if (bookID == 0 || TextUtils.isEmpty(filePath)) {
			return null;
		}
		String sql = "delete from booklist where path is null";
		getInstance().execSQL(sql);

		BookItem item = null;
		Cursor cursor = null;
		try {
			cursor = query("booklist", null, "bookid=" + bookID + " and path!=?",
					new String[] { filePath }, null, null, null);
			if (cursor.moveToFirst()) {
				item = new BookItem("");
				fillBookItem(item, cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return item;
	}

	/**
	 * 根据在线id判断书籍是否存在
	 *
	 * @param OnlineBookID 根据在线id判断
	 * @return
	 */
	public boolean queryBookIDIsExist(int OnlineBookID) {
		String sql = "delete from booklist where path is null";
		getInstance().execSQL(sql);

		Cursor cursor = null;
		try {
			// True as soon as one row has this online id; the null-path purge runs first, as in
			// the queryBook methods.
			cursor = query("booklist", null, "bookid=" + OnlineBookID, null,
					null, null, null);
			if (cursor.moveToFirst()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * 根据bookId和type判断书籍是否存在
	 * @param bookId
	 * @param type
	 * @return
	 */
	@VersionCode(780)
	public boolean queryBookIDIsExist(int bookId, int type) {
	    
	    String sql = "delete from booklist where path is null";
        getInstance().execSQL(sql);
        
        Cursor cursor = null;
        try {
            // Same as the one-argument check with the book type added to the match.
            cursor = query("booklist", null, "bookid="
                    + bookId + " and type=" + type, null, null, null, null);
            if (cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
	    
	}

	/**
	 * 查询书架
	 *
	 * @param selections     查询条件
	 * @param selectionArgs  条件参数
	 * @param sortOrder  排序字段
	 * @return 查询结果游标 
	 */
	public Cursor queryBooks(String selections, String sortOrder,
			String[] selectionArgs) {
		// The id is aliased to _id, the column name Android cursor adapters require. Defaults to
		// the most recently read first. Returns null if the query throws; the caller owns the
		// cursor.
		String[] colums = new String[] { "id AS _id", "name", "path",
		"coverpath", "bookid", "coverusedef", "type",
		"downstatus", "downurl", "downtotalsize", "shelfweight",
		"shelfcandel", "shelfhide", "newchapcount", "autoorder",
		"readlasttime", "readpercent", "class", "bookstatus",
		"author", "readsummary", "pinyin","readposition", "ext_txt3", "ext_int1", "isbn"};
		
		if (sortOrder == null) {
			sortOrder = "readlasttime desc";
		}

		Cursor cursor = null;
		try {
			cursor = query("booklist", colums, selections, selectionArgs, null, null,
					sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * 插入标注
	 *
	 * @param highlight 标注
	 */
	public long insertHighLight(BookHighLight highlight) {
		// style holds a timestamp and is set to now only while still 0; a color of 0 becomes the
		// fixed default -36352.
		highlight.style = highlight.style == 0 ? System.currentTimeMillis() : highlight.style;// 自动设置时间
		highlight.color = (highlight.color == 0) ? -36352 : highlight.color;

		long id = -1;

		// Only the insert is synchronized on the adapter; the idea save below runs outside the
		// lock.
		synchronized (this) {
			id = insert("highlight", null, toContentValues(highlight));
		}

		// When an id other than -1 comes back and the highlight carries an idea, the idea's
		// notesId is pointed at the new row before ParagraphIdeaDao stores it, which links the two
		// through noteid.
		if (id != -1) {
			if (highlight != null && highlight.mIdea != null) {
				highlight.mIdea.notesId = id;
				ParagraphIdeaDao.getInstance().insertIfNew(highlight.mIdea);
			}
		}
		return id;
	}

	/**
	 * 按highlight的id更新
	 *
	 * @param highlight 标注
	 * @return
	 */
	public int updateHighLight(BookHighLight highlight) {
		// Always stamps style with the current time, unlike insertHighLight. The row is matched by
		// highlight.id and the idea is linked to that same id.
		highlight.style = System.currentTimeMillis();// 自动设置更新时间
		highlight.color = (highlight.color == 0) ? -36352 : highlight.color;

		int updateCount = 0;
		try {
			synchronized (this) {
				updateCount = update("highlight", toContentValues(highlight),
						"id=" + highlight.id, null);
			}
			if (highlight.mIdea != null) {
				highlight.mIdea.notesId = highlight.id;
				ParagraphIdeaDao.getInstance().insertIfNew(highlight.mIdea);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return updateCount;
	}

	/**
	 * 按照position更新
	 *
	 * @param highlight 标注
	 * @return
	 */
	public int updateHighLightByPostion(BookHighLight highlight) {
		// Delegates with timeUpdate true, so the stored time is refreshed.
		return updateHighLightByPostion(highlight, true);
	}

	public int updateHighLightByPostion(BookHighLight highlight, boolean timeUpdate) {
		// With timeUpdate false, style keeps the value the caller set.
		if (timeUpdate) {
			highlight.style = System.currentTimeMillis();
		}
		highlight.color = (highlight.color == 0) ? -36352 : highlight.color;

		int updateCount = 0;
		try {
			// Matches on the bookid and the position pair. This path is not synchronized, unlike
			// insertHighLight and updateHighLight.
			updateCount = update("highlight", toContentValues(highlight),
					"bookid = ? and positionstart= ? and positionend = ?", new String[] {
							 String.valueOf(highlight.bookId), highlight.positionS, highlight.positionE
					});

			// Here the idea is updated, not inserted, so it must already exist.
			if (highlight.mIdea != null) {
				ParagraphIdeaDao.getInstance().updateIdea(highlight.mIdea);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return updateCount;
	}

	private ContentValues toContentValues(BookHighLight highlight) {
		// uniquecheck concatenates the book id and both positions as text: book 12 with positions
		// "a" and "b" gives "12ab". The UNIQUE column then refuses a second highlight over the
		// same span.
		ContentValues values = new ContentValues();
		values.put("summary", highlight.summary);
		values.put("remark", highlight.remark);
		values.put("style", highlight.style);
		values.put("color", highlight.color);
		values.put("bookid", highlight.bookId);
		values.put("positionstart", highlight.positionS);
		values.put("positionend", highlight.positionE);
		values.put("positionstartL", highlight.positionSL);
		values.put("positionendL", highlight.positionEL);
		values.put("uniquecheck", highlight.bookId + highlight.positionS + highlight.positionE);
		return values;
	}

	/**
	 * 按id删除标注
	 *
	 * @param highlightID
	 * @return
	 */
	public boolean deleteHighLight(long highlightID) {
		// Also removes ideas whose noteid is this highlight; failures there are ignored and do not
		// change the result.
		int delCount = delete("highlight", "id=" + highlightID, null);

		try {
			ParagraphIdeaDao.getInstance().deleteWhere("noteid=?",
					new String[] { String.valueOf(highlightID) });
		}
		catch (Exception e) {
		}

		return delCount > 0;
	}

	/**
	 * 删除某本书所有标注
	 *
	 * @param bookid
	 * @return
	 */
	public boolean deleteHighLightByBookId(long bookid) {
		// The idea delete goes through this class's delete override, which already swallows
		// errors, so the outer catch is a second guard.
		int delCount = delete("highlight", "bookid=" + bookid, null);

		try {
			delete("paragrahIdea", 
					"ideaBookId=" + bookid, null);
		}
		catch (Exception e) {
		}

		return delCount > 0;
	}

	public boolean deleteHighLightAll() {
		// Leaves paragrahIdea rows in place.
		int delCount = delete("highlight", null, null);
		return delCount > 0;
	}

	/**
	 * 查询某本书的的标注
	 *
	 * @param bookid
	 * @return
	 */
	public Cursor queryHighLights(long bookid) {
		Cursor cursor = null;
		try {
			// Null on failure; the caller closes the cursor.
			cursor = query("highlight", null, "bookid=" + bookid, null,
					null, null, null);
		} catch (Exception e) {
		}
		return cursor;
	}

	/**
	 * 根据id查询标注
	 *
	 * @param highlightID
	 * @return
	 */
	public BookHighLight queryHighLightByKeyID(long highlightID) {
		// Delegates with withOther true, so the idea is joined when its table exists.
		return queryHighLightByKeyID(highlightID, true);
	}
	
	/*
	 * 只关联查 noteid
	 */
	public BookHighLight queryHighLightByKeyID(long highlightID, boolean withOther) {
		BookHighLight hl = null;
		Cursor c = null;
		// With withOther and an existing paragrahIdea table, the highlight is left-joined to its
		// idea so queryHighLight can fill mIdea; otherwise only the highlight table is read,
		// newest style first.
		if (isTBExist("paragrahIdea") && withOther) {
			String sql = "select * from (select * from highlight where id="+ highlightID + ") a left join paragrahIdea b on a.id=b.noteid";
			c = rawQuery(sql, null);
		} else {
			c = query("highlight", null, "id=" + highlightID, null, null,
					null, "style DESC");
		}

		if (c.moveToFirst()) {
			hl = new BookHighLight();
			queryHighLight(hl, c);
		}
		if (c != null) {
			c.close();
		}
		return hl;
	}
	
	/**
	 * 根据position查询唯一的noteId
	 */
	public long queryNoteIdByUnique(long bookId, String pStart, String pEnd) {
		BookHighLight hl = null;
		Cursor c = null;
		{
			// Returns the joined idea's notesId, or 0 when no highlight matches or it has no idea.
			// This join assumes paragrahIdea exists, unlike the other joined queries.
			String sql = "select * from (select * from highlight where bookid = ? and positionstart = ?"
					+ " and positionend = ?"
					+ ") a left join paragrahIdea b on a.id=b.noteid";
			c = rawQuery(sql, new String[] { String.valueOf(bookId), pStart, pEnd });
		}

		if (c.moveToFirst()) {
			hl = new BookHighLight();
			queryHighLight(hl, c);
		}
		
		if (c != null) {
			c.close();
		}
		long noteid = 0;
		if (hl != null && hl.mIdea != null) {
			noteid = hl.mIdea.notesId; 
		}
		
		return noteid;
		
	}
	

	/**
	 * 根据unique查询标注
	 *
	 * @param bookid
	 * @param unique
	 * @return
	 */
	public BookHighLight queryHighLightByUnique(int bookid, String unique) {
		BookHighLight hl = null;
		Cursor cs = null;

		// The join shows that highlight.bookid stores a booklist id: the online id picks the
		// booklist row, and that row's id picks the highlights. unique is compared with the online
		// id, an underscore and both positions, so book 123 with positions "s" and "e" needs
		// "123_se".
		String tb1 = "select * from highlight x, booklist y  where y.bookid=" + bookid
				+ " and x.bookid=y.id and \"" + bookid + "_\"||positionstart||positionend=?";

		if (isTBExist("paragrahIdea")) {
			String sql = "select * from (" + tb1 + ")  a left join "
					+ "paragrahIdea" + " b  on a.id=b.noteid";
			cs = rawQuery(sql, new String[] { unique });
		} else {
			cs = rawQuery(tb1, new String[] { unique });
		}

		if (cs.moveToFirst()) {
			hl = new BookHighLight();
			queryHighLight(hl, cs);
		}
		if (cs != null) {
			cs.close();
		}
		return hl;
	}

	/**
	 * 根据ids查询标注
	 *
	 * @return
	 */
	public Cursor queryHighLightByKeyIds(long[] ids) {
		// Builds "id in (4,9)" from the array; the caller closes the cursor.
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		boolean first = true;
		for (int i = 0; i < ids.length; i++) {
			if (first) {
				first = false;
			}
			else {
				sb.append(",");
			}
			sb.append(ids[i]);
		}
		sb.append(")");
		String sql = sb.toString();

		return query("highlight", null, "id in " + sql, null, null,
				null, null);
	}

	/**
	 * 根据bookid和开头结尾,删除标注
	 *
	 * @param bookId
	 * @param start
	 * @param end
	 * @return
	 */
	public boolean deleteHighLight(long bookId, String start, String end) {
		int delCount = delete("highlight", "bookid=" + bookId + " and "
				+ "positionstart = ?" + " and " + "positionend = ?",
				new String[] { start, end });
		return delCount > 0;
	}
	
	public ArrayList<BookHighLight> queryHighLightsList(long bookid) {
		// Every highlight of the book, joined with ideas when that table exists and with no idea
		// filter.
		return queryHighLightsList(" where bookid=" + bookid, null);
	}

	public ArrayList<BookHighLight> queryHighLightsList(long bookid, boolean remarkedOnly, int chapterId,int paragraphId) {
		// When remarkedOnly is true, remark!="" also drops rows whose remark is NULL, since a
		// comparison with NULL is not true in SQL.
		String highlightWhere = " where bookid=" + bookid + (remarkedOnly ? " and remark!=\"\"" : "");
		// ideaWhere filters the joined rows, so when paragrahIdea exists only highlights with an
		// idea in this chapter and paragraph come back.
		String ideaWhere = " where chapterId=" + chapterId + " and paragraphId=" + String.valueOf(paragraphId);

		return queryHighLightsList(highlightWhere, ideaWhere);
	}
	
	/**
	 * highlightWhere and ideaWhere are raw SQL fragments that must start with " where". ideaWhere
	 * filters the joined rows and is ignored when paragrahIdea does not exist. A null or empty
	 * fragment means no filter.
	 */
	public ArrayList<BookHighLight> queryHighLightsList(String highlightWhere, String ideaWhere) {
		// Null fragments become empty strings so the concatenation below adds nothing for them.
		if (TextUtils.isEmpty(highlightWhere)) {
			highlightWhere = "";
		}
		
		if (TextUtils.isEmpty(ideaWhere)) {
			ideaWhere = "";
		}
		
		ArrayList<BookHighLight> lists = new ArrayList<BookHighLight>();
		Cursor cs = null;
		try {
			String sql;

			if (isTBExist("paragrahIdea")) {

				sql =  "select * from (select * from highlight " + highlightWhere
						 + ") a left join paragrahIdea"
						 + " b on a.id=b.noteid" + ideaWhere;
			}
			else {
				sql = "select * from highlight " + highlightWhere;
			}
			cs = rawQuery(sql, null);

			// Rows read before any failure stay in the list; the method never returns null.
			while (cs.moveToNext()) {
				BookHighLight hl = new BookHighLight();
				queryHighLight(hl, cs);

				lists.add(hl);
			}
		} catch (Throwable e2) {
			e2.printStackTrace();
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
		return lists;
	}
	
	public ArrayList<BookHighLight> queryOldHighLightList(long bookid) {
		// Highlights with no idea, or an idea in chapter 0 or null, ordered by chapter and
		// paragraph when ideas exist. Returns null only if the query fails before the list is
		// made.
		String highlightWhere = " where bookid=" + bookid;
		String ideaWhere = " where chapterId is null or chapterId=0";
		ArrayList<BookHighLight> lists = null;
		Cursor cs = null;
		try {
			String sql;

			if (isTBExist("paragrahIdea")) {
				sql = "select * from (select * from highlight " + highlightWhere
						 + ") a left join paragrahIdea"
						 + " b on a.id=b.noteid" + ideaWhere
						 + " order by chapterId,paragraphId";
			}
			else {
				sql = "select * from highlight " + highlightWhere;
			}
			cs = rawQuery(sql, null);
			lists = new ArrayList<BookHighLight>();

			while (cs.moveToNext()) {
				BookHighLight hl = new BookHighLight();
				queryHighLight(hl, cs);

				lists.add(hl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(cs);
		}
		return lists;
	}
	
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, HashMap<Double, ChapterHighLightHolder>> queryHighLightMap(long bookid) {
		String highlightWhere = " where bookid=" + bookid;
		String ideaWhere = " where chapterId !=0 ";
		ArrayList<BookHighLight> lists = null;
		HashMap<Integer, HashMap<Double, ChapterHighLightHolder>> result = null;
		boolean withIdea = false;
		Cursor cs = null;
		
		try {
			String sql;

			if (isTBExist("paragrahIdea")) {
				withIdea = true;
				sql = "select * from (select * from highlight " + highlightWhere
						 + ") a left join paragrahIdea"
						 + " b on a.id=b.noteid" + ideaWhere
						 + " order by chapterId"
						 + ",paragraphId";
			}
			else {
				return null;
			}
			
			cs = rawQuery(sql, null);
			lists = new ArrayList<BookHighLight>();
			result = new HashMap<Integer, HashMap<Double, ChapterHighLightHolder>>();
			int chapterId = -1;
			double paragraphId = 0;
			ChapterHighLightHolder tmp = null;
			HashMap<Double, ChapterHighLightHolder> table = null;

			while (cs.moveToNext()) {
				BookHighLight h = new BookHighLight();
				queryHighLight(h, cs);

				if (withIdea) {
					if (h.mIdea != null && h.mIdea.chapterId != 0) {
						if (chapterId != h.mIdea.chapterId) {
							chapterId = h.mIdea.chapterId;
							table = new HashMap<Double, ChapterHighLightHolder>();
							result.put(chapterId, table);
							tmp = null;
						}
						
						// The paragraph holder is reset when the chapter changes, so a new chapter
						// never adds to the previous chapter's holder.
						if (paragraphId != h.mIdea.paragraphId) {
							paragraphId = h.mIdea.paragraphId;
							tmp = new ChapterHighLightHolder();
							table.put(paragraphId, tmp);
						}
						
						// Reached when the row's paragraphId equals the last one seen, so the
						// comparison above did not create a holder for this chapter.
						if (tmp == null) {
							tmp = new ChapterHighLightHolder();
							table.put(h.mIdea.paragraphId, tmp);
						}
						tmp.addHighLight(h);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (cs != null) {
				cs.close();
			}
		}
		return result;
	}
	private static int cachedColumnIndex = -1;
	
	// 转义 SQL 字符串字面量中的单引号
	private static String escapeSql(String value)
	{
		// Doubles single quotes so a value can sit inside a quoted SQL literal: O'Neil becomes
		// O''Neil. Null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	public void queryHighLight(BookHighLight highLight, Cursor cursor)
	{
		// Fills a highlight from any cursor row that has the highlight columns, whether plain or
		// joined. A stored style or color of 0 is replaced by now or the default color -36352.
		highLight.id = cursor.getLong(cursor.getColumnIndex("id"));
		highLight.bookId = cursor.getLong(cursor.getColumnIndex("bookid"));
		highLight.style = cursor.getLong(cursor.getColumnIndex("style"));
		highLight.color = cursor.getInt(cursor.getColumnIndex("color"));
		highLight.positionSL = cursor.getLong(cursor.getColumnIndex("positionstartL"));
		highLight.positionEL = cursor.getLong(cursor.getColumnIndex("positionendL"));
		highLight.summary = cursor.getString(cursor.getColumnIndex("summary"));
		highLight.remark = cursor.getString(cursor.getColumnIndex("remark"));
		highLight.positionS = cursor.getString(cursor.getColumnIndex("positionstart"));
		highLight.positionE = cursor.getString(cursor.getColumnIndex("positionend"));
		
		// 没有高亮时间style时使用当前时间
		if (highLight.style == 0)
		{
			highLight.style = System.currentTimeMillis();
		}
		
		// 没有颜色类型时，色值设置为默认
		if (highLight.color == 0)
		{
			highLight.color = -36352;
		}
		
		// mIdea is parsed by ParagraphIdeaDao from the same cursor row.
		highLight.mIdea = ParagraphIdeaDao.getInstance().parseCursor(cursor);
	}
	
	public static String getSQLCreateDownloadList()
	{
		// path is UNIQUE, and deleteDownload removes entries by that path.
		ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
		fields.add(new ColumnDef("_id", "integer primary key autoincrement"));
		fields.add(new ColumnDef("type", "integer"));
		fields.add(new ColumnDef("path", "text UNIQUE"));
		fields.add(new ColumnDef("name", "text"));
		fields.add(new ColumnDef("url", "text"));
		fields.add(new ColumnDef("image_url", "text"));
		fields.add(new ColumnDef("file_size", "integer"));
		fields.add(new ColumnDef("status", "integer"));
		fields.add(new ColumnDef("size_str", "text"));
		
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ");
		sb.append("download");
		sb.append(" (");
		int j = fields.size();
		for (int i = 0; i < j; ++i)
		{
			ColumnDef curField = fields.get(i);
			if (curField == null)
			{
				continue;
			}
			sb.append(curField.columnName);
			sb.append(" ");
			sb.append(curField.columnType);
			if (i != j - 1)
			{
				sb.append(",");
			}
		}
		sb.append(");");
		return sb.toString();
	}
	
	public boolean deleteDownload(String filePathName)
	{
		// True only when a row with this path was removed.
		return delete("download", "path =?", new String[] { filePathName }) > 0;
	}
	
	public Cursor queryDownload(String select, String order)
	{
		// select is a raw where clause with no arguments; the default order is by _id.
		String[] columns = new String[] { "_id", "type",
				"path", "name",
				"url", "image_url",
				"file_size", "status",
				"size_str" };
		
		if (order == null)
		{
			order = "_id";
		}
		
		return query("download", columns, select, null, null, null, order);
	}
	
	//批量下载列表

	public static String getSQLCreateBatchDownloadList()
	{
		// One row per downloaded chapter: deleteBatchDownload matches on bookId and chapterId.
		ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
		fields.add(new ColumnDef("id", "integer primary key autoincrement"));
		fields.add(new ColumnDef("type", "integer"));
		fields.add(new ColumnDef("bookId", "integer"));
		fields.add(new ColumnDef("bookName", "text"));
		fields.add(new ColumnDef("chapterId", "integer"));
		fields.add(new ColumnDef("chapterName", "text"));
		fields.add(new ColumnDef("status", "integer"));
		fields.add(new ColumnDef("progress", "integer"));
		fields.add(new ColumnDef("mediaFilePath", "text"));
		fields.add(new ColumnDef("mediaUrl", "text"));
		fields.add(new ColumnDef("mediaToken", "text"));
		fields.add(new ColumnDef("tokenFilePath", "text"));
		fields.add(new ColumnDef("fileSize", "integer"));
		
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ");
		sb.append("batchdownload");
		sb.append(" (");
		int j = fields.size();
		for (int i = 0; i < j; ++i)
		{
			ColumnDef curField = fields.get(i);
			if (curField == null)
			{
				continue;
			}
			sb.append(curField.columnName);
			sb.append(" ");
			sb.append(curField.columnType);
			if (i != j - 1)
			{
				sb.append(",");
			}
		}
		sb.append(");");
		return sb.toString();
	}

	public boolean deleteBatchDownload(int bookId, int chapterId)
	{
		return delete("batchdownload", "bookId =? AND chapterId = ?",
				new String[]{String.valueOf(bookId), String.valueOf(chapterId)}) > 0;
	}
	
	//历史列表
	public static String getSQLCreateHistoryList()
	{
		// Each history entry is one text blob in info.
		ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
		fields.add(new ColumnDef("_id", "integer primary key autoincrement"));
		fields.add(new ColumnDef("info", "text"));
		
		StringBuilder sb = new StringBuilder();
		sb.append("create table if not exists ");
		sb.append("history");
		sb.append(" (");
		int j = fields.size();
		for (int i = 0; i < j; ++i)
		{
			ColumnDef curField = fields.get(i);
			if (curField == null)
			{
				continue;
			}
			sb.append(curField.columnName);
			sb.append(" ");
			sb.append(curField.columnType);
			if (i != j - 1)
			{
				sb.append(",");
			}
		}
		sb.append(");");
		return sb.toString();
	}
	
	private void putHistoryValues(ContentValues values, OnlineHistoryItem item)
	{
		// Only info is written; _id is assigned by the database.
		values.put("info", item.info);
	}
	
	public long insertHistory(OnlineHistoryItem item)
	{
		ContentValues values = new ContentValues();
		putHistoryValues(values, item);
		return insert("history", null, values);
	}
	
	public boolean deleteHistory(long itemID)
	{
		// Removes one entry by its row id; the overload below removes every entry with the same
		// info text.
		return delete("history", "_id=" + itemID, null) > 0;
	}
	
	public boolean deleteHistory(String info)
	{
		return delete("history", "info =?", new String[] { info }) > 0;
	}
	
	public Cursor queryHistory(String select, String order)
	{
		// Defaults to newest first by _id; select is a raw where clause.
		String[] columns = new String[] { "_id", "info"};
		
		if (order == null)
		{
			order = "_id desc";
		}
		
		return query("history", columns, select, null, null, null, order);
	}
	
	//书籍详情
	public String getSQLCreateExtraTable() {
	
		// Book detail table. updateOrinsertExtraTable updates by bookid and inserts only when
		// nothing changed, so this class keeps at most one row per online id.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append("extra").append(" (").append("id")
		.append(" INTEGER PRIMARY KEY AUTOINCREMENT,").append("bookid").append(" Integer,")
		.append("name").append(" varchar(300),")
		.append("publisherId").append(" Integer,")
		.append("pubisher").append(" varchar(300),")
		.append("categoryId").append(" Integer,")
		.append("categoryName").append(" varchar(300),")
		.append("author").append(" varchar(300),")
		.append("item_ext_txt1").append(" text,")
		.append("item_ext_txt2").append(" text,")
		.append("item_ext_txt3").append(" text,")
		.append("item_ext_txt4").append(" text );");
		
		return sb.toString();
	}
	
	public ArrayList<Integer> getAllBookid()
	{
		Cursor cursor = null;
		ArrayList<Integer> bookIds = null;
		try
		{
			cursor = query("booklist", null, null, null, null, null, null);
			if (cursor == null)
			{
				return null;
			}
			
			bookIds = new ArrayList<Integer>();
			int bookid_index = cursor.getColumnIndex("bookid");
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				int bookid = cursor.getInt(bookid_index);
				bookIds.add(bookid);
				cursor.moveToNext();
				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bookIds = null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return bookIds;
	}
	public ArrayList<Integer> getAllExtraBookid()
	{
		Cursor cursor = null;
		ArrayList<Integer> bookIds = null;
		try
		{
			cursor = query("extra", null, null, null, null, null, null);
			if (cursor == null)
			{
				return null;
			}
			
			bookIds = new ArrayList<Integer>();
			int bookid_index = cursor.getColumnIndex("bookid");
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				int bookid = cursor.getInt(bookid_index);
				bookIds.add(bookid);
				cursor.moveToNext();
				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bookIds = null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return bookIds;
	}


	public boolean hasBookIdExist( int bookId) {

		// Checks the extra table, not booklist: true once detail info has been saved for the id.
		// insertBook and updateBook use it to decide whether to fetch that info.
		boolean flag = false;
		Cursor cursor = null;
		try {
			String whereClause = "bookid="
					+ bookId;
			cursor = query("extra", null, whereClause, null, null, null,
					null);
			if (cursor != null) {
				boolean b = cursor.moveToNext();
				if (b) {
					flag = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}

	public boolean deleteBookExtraInfoByBookId( int bookid) {
		boolean flag = false;
		// Non-positive ids are refused with false.
		if (bookid <= 0)
			return flag;
		try {
			int count = delete("extra", "bookid="
				                    + bookid, null);
			if (count > 0) {
				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	 public ArrayList<BookExtraInfo>  getBookExtraInfos( String fuzzyStr, String publisherStr, String categoryNameStr) {
		// Each non-empty filter adds a clause joined by AND. With all three empty the statement
		// ends in a bare WHERE, execRawQuery returns null and so does this method. Example:
		// publisher "P" and fuzzy "x" give WHERE pubisher = 'P' AND (name like '%x%' OR author
		// like '%x%' ).
		ArrayList<BookExtraInfo> listBook = null;
		Cursor cursor = null;
		try {
			boolean fuzzzyIsEmpty = StringUtil.isEmpty(fuzzyStr);
			boolean publisherEmpty = StringUtil.isEmpty(publisherStr);
			boolean categoryEmpty = StringUtil.isEmpty(categoryNameStr);
		
			String sql = "select * from " + "extra" + " WHERE "
					+ (publisherEmpty ? "" : "pubisher" + " = '" + escapeSql(publisherStr) + "'" + (categoryEmpty && fuzzzyIsEmpty ? "" : " AND "))
					+ (categoryEmpty ? "" : "categoryName" + " = '" + escapeSql(categoryNameStr) + "'" + (fuzzzyIsEmpty ? "" : " AND "))
					+ (fuzzzyIsEmpty ? ""
							: "(" + "name" + " like '%" + escapeSql(fuzzyStr) + "%' OR "
									+ "author" + " like '%" + escapeSql(fuzzyStr) + "%' )");
			
			cursor = execRawQuery(sql);
			if (cursor == null) {
				return null;
			}
			listBook = new ArrayList<BookExtraInfo>();
			int bookid_index = cursor.getColumnIndex("bookid");
			int bookname_index = cursor.getColumnIndex("name");
			int bookPublisher_idindex = cursor.getColumnIndex("publisherId");
			int bookPublisherindex = cursor.getColumnIndex("pubisher");
			int booksort_id_index = cursor.getColumnIndex("categoryId");
			int booksortname_index = cursor.getColumnIndex("categoryName");
			int bookauthor_index = cursor.getColumnIndex("author");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int bookid = cursor.getInt(bookid_index);
				String bookname = cursor.getString(bookname_index);
				int publisherID = cursor.getInt(bookPublisher_idindex);
				String publisherName = cursor.getString(bookPublisherindex);
				int sortID = cursor.getInt(booksort_id_index);
				String sortname = cursor.getString(booksortname_index);
				String authorJson = cursor.getString(bookauthor_index);
				BookExtraInfo bookExtraInfo = new BookExtraInfo(bookid, bookname, publisherID, publisherName, sortID,sortname, authorJson);
				listBook.add(bookExtraInfo);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
			listBook = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return listBook;
	}
	 
	 public String  getBookExtraSortInfosByFuzzyKey( String fuzzyStr) {
		 // Joins the publishers and categories of matching rows into a single-quoted JSON-like
		 // string such as {'publishers':'A,B','categorys':'C'}. A comma follows each non-empty
		 // value except on the last row, so publishers A, B and an empty last value give "A,B,".
		 String sortInfo = null;
			Cursor cursor = null;
			try {
				boolean fuzzzyIsEmpty = StringUtil.isEmpty(fuzzyStr);
			
				String sql = "select * from " + "extra"
						+ (fuzzzyIsEmpty ? "" : " WHERE " + "(" + "name" + " like '%" + escapeSql(fuzzyStr) + "%' OR "+ "author" + " like '%" + escapeSql(fuzzyStr) + "%' )");
				cursor = execRawQuery(sql);
				if (cursor == null) {
					return null;
				}
				StringBuilder sb_sorts = new StringBuilder();
				StringBuilder sb_publishers = new StringBuilder();
				int bookPublisherindex = cursor.getColumnIndex("pubisher");
				int booksortname_index = cursor.getColumnIndex("categoryName");
				String publisher = null;
				String sort = null;
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					publisher = cursor.getString(bookPublisherindex);
					sort = cursor.getString(booksortname_index);
					if(!StringUtil.isEmpty(publisher)){
						if(cursor.isLast()){
							sb_publishers.append(publisher);
						}else {
						     sb_publishers.append(publisher).append(",");
						}
					}
					if(!StringUtil.isEmpty(sort)){
						if(cursor.isLast()){
							sb_sorts.append(sort);
						}else {
						     sb_sorts.append(sort).append(",");
						}
							
					}
				
					cursor.moveToNext();
				}
				sortInfo = "{'publishers':'"+ sb_publishers.toString() +"',"+"'categorys':'"+sb_sorts.toString()+"'}";
				return sortInfo;
			} catch (Exception e) {
				e.printStackTrace();
				sortInfo = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return sortInfo;
			
	 }
	 public void updateOrinsertExtraTable(BookExtraInfo info)
		{ 
			try
			{  
				// Saves detail info only for a book on the shelf whose file exists or whose
				// cartoon content counts as downloaded; it updates the row for the online id and
				// inserts when no row changed.
				BookItem book = queryBookID(info.bookId); 
				if(book!=null){  
						if(!FILE.isExist(book.mFile) && !CartoonUtil.isBookDownloaded(book)){
					        return;
						}
						ContentValues contentValues = new ContentValues();
						contentValues.put("bookid", info.bookId);
						contentValues.put("name", info.bookName);
						contentValues.put("publisherId", info.publisherId);
						contentValues.put("pubisher", info.publisher);
						contentValues.put("categoryId", info.categoryId);
						contentValues.put("categoryName", info.categoryName);
						contentValues.put("author", info.authorJson);
						String where = "bookid"+" =" + info.bookId;
						int num = update("extra", contentValues, where, null);
						if(num<=0){
								insert("extra", null, contentValues);
						}
				}  
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	 public void batchExtraTable(List<BookExtraInfo> extraInfoList) {
		// Null or empty lists are ignored; each entry is saved on its own with no shared
		// transaction.
		if(extraInfoList != null && extraInfoList.size() > 0) {
			for(BookExtraInfo info : extraInfoList){
				    updateOrinsertExtraTable(info);
			}
		}
	}
	public boolean tableIsExist(String tableName){
        // Trims and escapes the name into a quoted literal; false for null, a failed query or no
        // match.
        boolean result = false;
        if(tableName == null){
            return false;
       }
        Cursor cursor = null;
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='"+escapeSql(tableName.trim())+"' ";
            cursor = execRawQuery(sql);
            if(cursor == null){
                return false;
            }
           if(cursor.moveToNext()){
               int count = cursor.getInt(0);
               if(count>0){
                   result = true;
              }
          }
                
       } catch (Exception e) {
           e.printStackTrace();
       } finally {
    	   if (cursor != null)
    			{
    				cursor.close();
    			}
       }
       return result;
   }
   //	txtupload
   	
  	public String getSQLCreateTxtUploadTable() {
  		// Records which user has uploaded which book name; haveUploaded reads it back.
  		StringBuilder sb = new StringBuilder();
  		sb.append("CREATE TABLE IF NOT EXISTS ").append("txtupload").append(" (").append("id")
  		.append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
  		.append("bookname").append(" varchar(300),")
  		.append("username").append(" varchar(300));");
  		return sb.toString();
  	}  
  	
  	public boolean haveUploaded(String user_id, String book_name){
        boolean exist = false;
        Cursor cursor = null;
        try {
			// Both values are escaped before being placed inside quotes; a row with both matching
			// means already uploaded.
			String sql = "select * from " + "txtupload" + " WHERE "
					+ ("bookname" + " = '" +escapeSql(book_name)+ "'" + " AND " )
					+ ("username" + " = '" + escapeSql(user_id) +"'");
					cursor = execRawQuery(sql);
           if(cursor == null){
                return false;
           }
           if(cursor.moveToNext()){
                exist = true;
           }
           
       } catch (Exception e) {
           e.printStackTrace();
       } finally{
       	 if (cursor != null){
       		 cursor.close();
       	 }
        }
       return exist; 
  	}
  	
  	/**
  	 * Inserts without checking haveUploaded, so callers check first to avoid duplicate rows.
  	 */
  	public void insertTxtUploadTable(String user_id, String book_name){
		try
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("bookname", book_name);
			contentValues.put("username", user_id);
			
			insert("txtupload", null, contentValues);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
  	}
	
	@Override
	public synchronized boolean execSQL(String sql)
	{
		// Runs straight on mDB, bypassing the insert, update and delete overrides, so writes here
		// never mark shelf data stale or register price reminders. Errors are printed and reported
		// as false.
		boolean res = false;
		try
		{
			mDB.execSQL(sql);
			res = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}
	
	@Override
	public synchronized void execSQL(String sql, Object[] obj)
	{
		// Binds obj positionally; errors are only printed.
		try
		{
			mDB.execSQL(sql, obj);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public Cursor execRawQuery(String sql)
	{
		// Null when the query throws; the caller closes the cursor.
		Cursor cursor = null;
		try
		{
			cursor = mDB.rawQuery(sql, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return cursor;
	}
	
	
	//图书排序
	public void tryUpdateBookSortField()
	{
		// When the saved version differs from Device.APP_UPDATE_VERSION, each book is read and
		// written back through updateBook, which recomputes both pinyin columns and may request
		// detail info. This method does not store the new version.
		String preVersion = SPHelper.getInstance().getString("iReader_version", "");
		if (!preVersion.equals(Device.APP_UPDATE_VERSION))
		{
			Cursor cursor = this.query("booklist", null, null, null, null, null, null);
			while (cursor.moveToNext())
			{
				BookItem book = new BookItem("");
				fillBookItem(book, cursor);
				updateBook(book);
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	
	public Cursor queryAllBooks(String whereClause, String order, String[] param)
	{
		// Defaults to most recently read first and aliases id to _id for cursor adapters.
		String[] columns = new String[] { "id AS _id", "name", "bookid", "path", "coverpath", "type", "coverusedef", "readposition", "readpercent" };
		
		if (order == null)
		{
			order = "readlasttime desc";
		}
		
		return query("booklist", columns, whereClause, param, null, null, order);
	}

    public ArrayList<BookItem> queryALLBook()
	{
		ArrayList<BookItem> sigleResult = new ArrayList<BookItem>();
		// Returns an empty list when the table is empty or the query fails.
		String sql = "select * from booklist";
		Cursor cursor = null;
		try
		{
			cursor = DBAdapter.getInstance().execRawQuery(sql);
			if (cursor != null && cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
					BookItem item = new BookItem("");
					fillBookItem(item, cursor);
					sigleResult.add(item);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return sigleResult;
	}

    public void updateHighLightTable()
    {
    	try {
			// Keeps only the newest row, the highest id, per book and position pair, then fills
			// uniquecheck and a current style on rows lacking a key. The order matters: duplicates
			// left in place would collide on the UNIQUE uniquecheck while keys are filled.
			String dSql = "delete from highlight where id not in(select maxid from (select max(id) as maxid,bookid,positionstart,positionend"
					+" from highlight group by bookid,positionstart,positionend) b)";
			execSQL(dSql);
			String sql = "update highlight set uniquecheck = bookid || positionstart || positionend ,style = "+System.currentTimeMillis()+" where uniquecheck is NULL";
			execSQL(sql);
		} catch (Exception e) {
		}
    }



    public static String getSQLCreateShelfItem()
    {
        // No primary key: a book's row is found by shelfItemId, and folder rows made by
        // insertShelfItemFolder share id -1, so folder updates go by class.
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef("shelfItemId", "integer "));
        fields.add(new ColumnDef("shelfItemType", "integer"));
        fields.add(new ColumnDef("shelfItemOrder", "integer"));
        fields.add(new ColumnDef("shelfItemOrderInFolder", "integer"));
        fields.add(new ColumnDef("shelfItemClass", "text"));
        fields.add(new ColumnDef("item_ext_txt1", "text"));
        fields.add(new ColumnDef("item_ext_txt2", "text"));
        fields.add(new ColumnDef("item_ext_txt3", "text"));
        fields.add(new ColumnDef("item_ext_txt4", "text"));
        fields.add(new ColumnDef("item_ext_txt5", "text"));
        fields.add(new ColumnDef("item_ext_txt6", "text"));
        fields.add(new ColumnDef("item_ext_txt7", "text"));

        // create table
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("shelfitem");
        sb.append(" (");
        int j = fields.size();
        for (int i = 0; i < j; i++)
        {
            ColumnDef curField = fields.get(i);
            if (curField != null)
            {
                sb.append(curField.columnName).append(" ").append(curField.columnType);
                if (i != j - 1)
                    sb.append(",");
            }
        }
        sb.append(");");

        return sb.toString();
    }

    public Cursor queryShelfItemBooks(String select, String order, String[] objects)
    {
        Cursor folderCursor = null;
        // select is bound as the folder class; order and objects are not used.
        folderCursor = rawQuery(QUERY_SHELFITEM_BOOKS, new String[] { select });
        return folderCursor;
    }

    /**
     * 查询书架文件夹(或最近阅读、全部图书、书架)的图书<br/>
     * 
     */
    public Cursor queryShelfFolderBooks(String sql, String[] param)
    {
        Cursor folderCursor = null;
        // Runs whatever SQL the caller passes; the caller closes the cursor.
        folderCursor = rawQuery(sql, param);
        return folderCursor;
    }

    

    /**
     * 查询所有的文件夹<br/>
     * 
     */
    public Cursor queryAllShelfFolder()
    {
        Cursor folderCursor = null;
        try
        {
            // Every folder row, in table order; null if the query throws.
            folderCursor = rawQuery("select  * from shelfitem where shelfItemType == 2", null);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return folderCursor;
    }

    public Cursor queryShelfAllBooks()
    {
        // Top-level books only, front first; the caller closes the cursor.
        return rawQuery("select * from shelfitem where shelfItemType == 1 order by shelfItemOrder", null);
    }

    /**
     * 查询某一分类的所有图书,不包含最近和书架文件夹下的图书
     */
    public Cursor queryShelfInFolderItemsByClass(String folderName)
    {
        // Books filed in one folder, excluding top-level rows; deleteFolderIfIsEmpty counts these.
        String queryAllItemSql = "select * from shelfitem where shelfItemClass== ? and shelfItemType == 3";
        return rawQuery(queryAllItemSql, new String[] { folderName });
    }
    
    public String[] queryStoreBookIdsByClass(String folderName)
    {
        // Online ids of the books filed in a folder, as strings; an empty array when none.
        String queryAllItemSql = "select bookid from booklist x,shelfitem y where class== ? and shelfItemType == 3 and x.id = y.shelfItemId and bookid > 0";
        Cursor c = rawQuery(queryAllItemSql, new String[] { folderName });
        int index = 0;
        String[] bookIds = new String[0];
        if (c != null && c.getCount() > 0)
        {
            try {
                bookIds = new String[c.getCount()];
                while (c.moveToNext())
                {
                    int bookId = c.getInt(0);
                    bookIds[index] = String.valueOf(bookId);
                    index++;
                }
            } catch(Exception e) {
                
            } finally {
                c.close();
            }
        }
        
        return bookIds;
    }

    public Cursor queryItemsByClassOrderByInFolderOrder(String folderName)
    {
        String queryAllItemSql = "select * from shelfitem where shelfItemClass== ? and shelfItemType == 3 order by shelfItemOrderInFolder";
        return rawQuery(queryAllItemSql, new String[] { folderName });
    }

    
    public boolean queryIfExisClassNameFolder(String className)
    {
        // True when a folder row with this class exists; query errors are logged and read as
        // false.
        String queryAllItemSql = "select * from shelfitem where shelfItemClass== ? and shelfItemType == 2";
        boolean result = false;
        Cursor c = null;
        try
        {
            c = rawQuery(queryAllItemSql, new String[] { className });
            if (c.moveToNext())
            {
                result = true;
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public LinkedList<String> queryAllClassfy()
    {
        // Names of every folder row, in table order; reorderClassItems walks this list.
        String queryAllItemSql = "select shelfItemClass from shelfitem where shelfItemType == 2";
        LinkedList<String> result = new LinkedList<String>();
        Cursor c = rawQuery(queryAllItemSql, null);
        try
        {
            if (null != c)
            {
                while (c.moveToNext())
                {
                    String folderName = c.getString(0);
                    result.add(folderName);
                }
            }
        } catch (Exception e)
        {
            
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public Cursor queryAllBookWithoutCategory()
    {
        Cursor folderCursor = null;
        // Binds the six class values the query expects: the same three fixed names
        // isFolderTypeBookShelf recognises, an empty string, "-1" and "0".
        folderCursor = rawQuery(QUERY_ALL_BOOK_WITHOUT_CATEGORY, new String[] { "\u5168\u90e8\u56fe\u4e66", "\u4e66\u67b6",
                "\u5168\u90e8\u5206\u7c7b", "", "-1", "0" });
        return folderCursor;
    }

    public int queryShelfOrderById(long shelfItemId)
    {
        int result = -1;
        // -1 when the id has no shelf row.
        String sql = "select shelfItemOrder from shelfitem where shelfItemId==" + shelfItemId;
        Cursor c = null;
        try
        {
            c = rawQuery(sql, null);
            if (c.moveToNext())
            {
                result = c.getInt(0);
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public void clearBookShelfTable()
    {
        // Empties the three shelf tables through delete, so each raises a stale mark; marks,
        // highlights and extra rows stay.
        delete("booklist", null, null);
        delete("shelfitem", null, null);
        delete("book_ext", null, null);
    }

    public int queryFirstOrder()
    {
        int result = 1000000;
        String sql = "select shelfItemOrder from shelfitem where shelfItemType == 1 or shelfItemType == 2 order by shelfItemOrder";
        Cursor c = null;
        try
        {
            c = rawQuery(sql, null);
            if (c.moveToNext())
            {
                result = c.getInt(0);
            }
        } catch (Exception e)
        {
            result = -1;
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public int queryLastOrder()
    {
        int result = -1;
        String sql = "select shelfItemOrder from shelfitem where shelfItemType == 1 or shelfItemType == 2 order by shelfItemOrder desc ";
        Cursor c = null;
        try
        {
            c = rawQuery(sql, null);
            if (c.moveToNext())
            {
                result = c.getInt(0);
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public int queryFirstInFolderOrder(String className)
    {
        int result = -1;
        String sql = "select shelfItemOrderInFolder from shelfitem where shelfItemClass == ? and shelfItemType == 3 order by shelfItemOrderInFolder";
        Cursor c = null;
        try
        {
            c = rawQuery(sql, new String[] { className });
            if (c.moveToNext())
            {
                result = c.getInt(0);
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public LocalBookInfo queryShelfItemById(long id)
    {
        String sql = "select * from shelfitem where shelfItemId==" + id;
        Cursor c = null;
        LocalBookInfo result = null;
        try
        {
            c = rawQuery(sql, null);
            if (null != c && c.moveToNext())
            {
                result = new LocalBookInfo();
                if (STATIC_KEY_SHELF_ITEM_ID == -1)
                    STATIC_KEY_SHELF_ITEM_ID = c.getColumnIndex("shelfItemId");
                if (STATIC_KEY_SHELF_ITEM_TYPE == -1)
                    STATIC_KEY_SHELF_ITEM_TYPE = c
                            .getColumnIndex("shelfItemType");
                if (STATIC_KEY_SHELF_ITEM_ORDER == -1)
                    STATIC_KEY_SHELF_ITEM_ORDER = c
                            .getColumnIndex("shelfItemOrder");
                if (STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER == -1)
                    STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = c
                            .getColumnIndex("shelfItemOrderInFolder");
                if (STATIC_KEY_SHELF_ITEM_CLASS == -1)
                    STATIC_KEY_SHELF_ITEM_CLASS = c
                            .getColumnIndex("shelfItemClass");
                result.bookType = c.getInt(STATIC_KEY_SHELF_ITEM_ID);
                result.bookType = c.getInt(STATIC_KEY_SHELF_ITEM_TYPE);
                result.sortKey = c.getInt(STATIC_KEY_SHELF_ITEM_ORDER);
                result.groupId = c.getInt(STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER);
                result.bookName = c.getString(STATIC_KEY_SHELF_ITEM_CLASS);
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public boolean queryShelfItemIsExistById(long id)
    {
        String sql = "select * from shelfitem where shelfItemId==" + id;
        Cursor c = null;
        boolean result = false;
        try
        {
            c = rawQuery(sql, null);
            if (null == c)
            {
                return false;
            }
            if (c.moveToNext())
            {
                result = true;
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public String queryShelfItemClassById(long id)
    {
        String sql = "select * from shelfitem where shelfItemId==" + id;
        Cursor c = null;
        String result = null;
        try
        {
            c = rawQuery(sql, null);
            if (null != c && c.moveToNext())
            {
                result = c.getString(c.getColumnIndex("shelfItemClass"));
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public ArrayList<String> queryShelfItemAllClass()
    {
        String sql = "select shelfItemClass , shelfItemOrder from shelfitem where shelfItemType = 2 order by shelfItemOrder";
        Cursor c = null;
        ArrayList<String> result = new ArrayList<String>();
        try
        {
            c = rawQuery(sql, null);
            while (c != null && c.moveToNext())
            {
                String className = c.getString(0);
                result.add(className);
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public String queryBookListClassById(String id)
    {
        Cursor c = null;
        String result = "";
        String bookListSql = "select class from booklist where path=?";
        try
        {
            c = rawQuery(bookListSql, new String[] { id });
            if (c.moveToNext())
            {
                result = c.getString(0);
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public int queryShelfOrderInFolderById(long id)
    {
        Cursor c = null;
        int result = -1;
        String sql = "select shelfItemOrderInFolder from shelfitem where shelfItemId==" + id;
        try
        {
            c = rawQuery(sql, null);
            if (c.moveToNext())
            {
                result = c.getInt(0);
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public int queryShelfOrderByClass(String id)
    {
        Cursor c = null;
        int result = -1;
        String sql = "select shelfItemOrder from shelfitem where shelfItemClass==? and shelfItemType == 2";
        try
        {
            c = rawQuery(sql, new String[] { id });
            if (c.moveToNext())
            {
                result = c.getInt(0);
            }
        } catch (Exception e)
        {
            LOG.E("SQL", e.getMessage());
        } finally
        {
            Util.close(c);
        }
        return result;
    }

    public void clearInvalidClass(LinkedList<String> needCheckList)
    {
        if (needCheckList != null && needCheckList.size() > 0)
        {
            for (int i = 0; i < needCheckList.size(); i++)
            {
                String classNameString = needCheckList.get(i);
                if (TextUtils.isEmpty(classNameString))
                {
                    continue;
                } else
                {
                    deleteFolderIfIsEmpty(classNameString);
                }
            }
        }

    }

    public ShelfBook queryBookWithHolder(long resId)
    {
        ShelfBook result = null;
        Cursor cursor = null;
        String sql = QUERY_BOOK_WITH_HOLDER + resId;
        try
        {
            cursor = execRawQuery(sql);
            if (cursor.moveToNext())
            {
                result = creatHolder(cursor);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            Util.close(cursor);
        }
        return result;
    }

    public void insertShelfItem(long shelfItemId, int shelfItemType, int shelfItemOrder, int shelfItemOrderInFolder,
            String shelfItemClass)
    {
        ContentValues value = new ContentValues();
        value.put("shelfItemId", shelfItemId);
        value.put("shelfItemType", shelfItemType);
        value.put("shelfItemOrder", shelfItemOrder);
        value.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        value.put("shelfItemClass", shelfItemClass);
        insert("shelfitem", null, value);
    }

    public void insertUpdateShelfItem(long shelfItemId, int shelfItemType, int shelfItemOrder,
            int shelfItemOrderInFolder, String shelfItemClass)
    {
        ContentValues value = new ContentValues();
        value.put("shelfItemId", shelfItemId);
        value.put("shelfItemType", shelfItemType);
        value.put("shelfItemOrder", shelfItemOrder);
        value.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        value.put("shelfItemClass", shelfItemClass);

        int count = update("shelfitem", value,
                "shelfItemId=?", new String[] { String.valueOf(shelfItemId) });
        if (count <= 0)
        {
            insert("shelfitem", null, value);
        }
    }

    public long insertShelfItemFolder(String shelfItemClass, int shelfItemOrder)
    {
        ContentValues value = new ContentValues();
        value.put("shelfItemId", -1);
        value.put("shelfItemType", 2);
        value.put("shelfItemOrder", shelfItemOrder);
        value.put("shelfItemOrderInFolder", -1);
        value.put("shelfItemClass", shelfItemClass);

        String quanPin = SearchLocalBookUtil.getPinYin(shelfItemClass);
        value.put("item_ext_txt1", quanPin);
        return insert("shelfitem", null, value);
    }

    public int updateShelfOrderInFolder(long shelfItemId, int shelfItemOrderInFolder)
    {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        return update("shelfitem", values, "shelfItemId="
                + shelfItemId, null);
    }

    public int updateBookClass(long shelfItemId, String newClassName)
    {
        ContentValues values = new ContentValues();
        values.put("class", newClassName);
        return update("booklist", values, "id="
                + shelfItemId, null);
    }

    public int updateBookClassMagazine(int shelfItemId, String newClassName)
    {
        String sql = "select id from booklist a,book_ext b where id=book_list_id and resource_id=" + shelfItemId;
        Cursor cursor = null;
        int result = -1;
        try
        {
            cursor = rawQuery(sql, null);
            StringBuffer idString = new StringBuffer();
            idString.append("(");
            boolean hasId = false;
            while (cursor.moveToNext())
            {
                hasId = true;
                idString.append(cursor.getLong(0) + ",");
            }
            if (hasId)
            {
                idString.deleteCharAt(idString.length() - 1);
                idString.append(")");
            }
            ContentValues values = new ContentValues();
            values.put("class", newClassName);
            result = update("booklist", values, "id in "
                    + idString.toString(), null);
        } catch (Exception e)
        {
            
        }finally
        {
            Util.close(cursor);    
        }
        return result;
    }

    public int updateShelfItemAll(long shelfItemId, String shelfItemClass, int shelfItemOrderInFolder, int shelfItemOrder,
            int shelfItenType)
    {
        ContentValues values = new ContentValues();
        values.put("shelfItemClass", shelfItemClass);
        values.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        values.put("shelfItemOrder", shelfItemOrder);
        values.put("shelfItemType", shelfItenType);
        if (shelfItenType == 2)
        {
            String quanPin = SearchLocalBookUtil.getPinYin(shelfItemClass);
            values.put("item_ext_txt1", quanPin);
        }
        return update("shelfitem", values, "shelfItemId="
                + shelfItemId, null);
    }

    public int updateShelfItemFolderQuanPin(String className, String quanPin)
    {
        ContentValues values = new ContentValues();
        values.put("item_ext_txt1", quanPin);
        return update("shelfitem", values,
                "shelfItemClass = ?  and shelfItemType  = ? ", new String[] { className,
                        String.valueOf(2) });
    }

    public int updateShelfOrderById(long shelfItemId, int newShelfOrder)
    {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrder", newShelfOrder);
        return update("shelfitem", values, "shelfItemId="
                + shelfItemId, null);
    }

    public void updateShelfOrderByBookId(int bookId, int newShleforder)
    {
        String sql = "update shelfitem set shelfItemOrder = " + newShleforder
                + " where shelfItemId =  ( select id from shelfitem,booklist where shelfItemId = id and bookid = ?)";
        Object[] obj = { bookId };
        execSQL(sql, obj);
    }

    /**
     * Column indexes cached by creatHolder on its first call and reused for every later cursor, so
     * each cursor given to creatHolder must place these columns where the first one did.
     */
    private static int idColumnIndex                 = -1;
    private static int nameColumnIndex               = -1;
    private static int typeColumnIndex               = -1;
    private static int coverUseDefColumnIndex        = -1;
    private static int coverPathColumnIndex          = -1;
    private static int pathColumnIndex               = -1;
    private static int newChapCountColumnIndex       = -1;
    private static int readSummaryColumnIndex        = -1;
    private static int readPositionColumnIndex       = -1;
    private static int readPercentColumnIndex        = -1;
    private static int classColumnIndex              = -1;
    private static int shelfOrderColumnIndex         = -1;
    private static int shelfOrderInFolderColumnIndex = -1;
    private static int downTotalSizeColumnIndex      = -1;

    public static boolean isFolderTypeBookShelf(String strShelfFolderName) {
        // True for an empty name or one of three fixed names; addOtherMagazine treats such a class
        // as the top-level shelf rather than a folder.
        if (TextUtils.isEmpty(strShelfFolderName)) {
            return true;
        }
        if ("\u5168\u90e8\u5206\u7c7b".equals(strShelfFolderName)) {
            return true;
        }
        if ("\u5168\u90e8\u56fe\u4e66".equals(strShelfFolderName)) {
            return true;
        }
        if ("\u4e66\u67b6".equals(strShelfFolderName)) {
            return true;
        }
        return false;
    }

    public boolean queryShelfItemTableExist() {
        // Same sqlite_master check as isTBExist, fixed to shelfitem.
        int nCount = -1;
        Cursor cursor = null;
        String strSql = "select count(*) from sqlite_master where type == ? and name == ?";
        try {
            cursor = rawQuery(strSql, new String[] { "table", "shelfitem" });
            if (cursor.moveToNext()) {
                nCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return (nCount > 0) ? true : false;
    }

    public boolean createShelfItem() {
        // True when the create statement ran without error.
        return execSQL(getSQLCreateShelfItem());
    }

    public void updateShelfOrderSubtract1FromTo(int iFrom, int iTo) {
        // Shifts orders in (iFrom, iTo] down by one: moving an item from order 2 to 5 turns 3, 4
        // and 5 into 2, 3 and 4, freeing 5.
        String sql = "update shelfitem set shelfItemOrder = shelfItemOrder - 1 where shelfItemOrder > ? and shelfItemOrder <= ? ";
        Object[] obj = {iFrom, iTo};
        execSQL(sql, obj);
    }

    public void updateShelfOrderPlus1FromTo(int iFrom, int iTo) {
        // Shifts orders in [iFrom, iTo) up by one: moving an item from 5 to 2 turns 2, 3 and 4
        // into 3, 4 and 5, freeing 2.
        String sql = "update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= ? and shelfItemOrder < ? ";
        Object[] obj = {iFrom, iTo};
        execSQL(sql, obj);
    }

    public void updateShelfOrderByFolderPlus1FromTo(int iFrom, int iTo) {
        // Like the plus-one shift above but inclusive at both ends, [iFrom, iTo].
        String sql = "update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= ? and shelfItemOrder <= ? ";
        Object[] obj = {iFrom, iTo};
        execSQL(sql, obj);
    }

    public void updateShelfOrderInFolderSubtract1FromTo(int iFrom, int iTo, String clsName) {
        // Same as the shelf version, (iFrom, iTo], limited to one folder's rows.
        String sql = "update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder - 1 where shelfItemOrderInFolder > ? and shelfItemOrderInFolder <= ?  and shelfItemClass == ?";
        Object[] obj = {iFrom, iTo, clsName};
        execSQL(sql, obj);
    }

    public void updateShelfOrderInFolderPlus1FromTo(int iFrom, int iTo, String clsName) {
        // Same as the shelf version, [iFrom, iTo), limited to one folder's rows.
        String sql = "update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + 1 where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?";
        Object[] obj = {iFrom, iTo, clsName};
        execSQL(sql, obj);
    }

    public int updateShelfOrderInFolderById(long shelfItemId, int iOrderInFolder) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("shelfItemOrderInFolder", iOrderInFolder);
        return update("shelfitem", updateValues, "shelfItemId=" + shelfItemId, null);
    }

    public int updateShelfOrderByClass(String className, int iOrderInClass) {
        // Only the folder row of this class moves; its books keep their in-folder orders.
        ContentValues updateValues = new ContentValues();
        updateValues.put("shelfItemOrder", iOrderInClass);
        String where = "shelfItemType == 2 and shelfItemClass == ?";
        String[] whereArgs = new String[]{className};
        return update("shelfitem", updateValues, where, whereArgs);
    }

    public int updateShelftype(long addTime, int type) {
        // addTime is matched against shelfItemId.
        ContentValues updateValues = new ContentValues();
        updateValues.put("shelfItemType", type);
        return update("shelfitem", updateValues, "shelfItemId == " + addTime, null);
    }

    public int updateShelfClassByClass(String oldClassName, String newClassName) {
        // Renames every shelfitem row of the class, folder and books alike, and writes the new
        // pinyin into item_ext_txt1 on all of them.
        ContentValues updateValues = new ContentValues();
        updateValues.put("shelfItemClass", newClassName);
        String quanPin = SearchLocalBookUtil.getPinYin(newClassName);
        updateValues.put("item_ext_txt1", quanPin);
        String where = "shelfItemClass=?";
        String[] whereArgs = new String[]{oldClassName};
        return update("shelfitem", updateValues, where, whereArgs);
    }

    public boolean deleteShelfItemBookById(long shelfItemId) {
        boolean result = false;
        Cursor cursor = null;

        try {
            String where = "shelfItemId=" + shelfItemId;
            // True when at least one shelf row was removed.
            result = delete("shelfitem", where, null) > 0;
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return result;
    }

    /** 只能删除文件夹的时候 */
    public boolean deleteShelfItemFolder(String clsName) {
        // Removes only the folder row; the books filed under it keep their rows.
        String where = "shelfItemClass=? and shelfItemType == 2";
        String[] whereArgs = {clsName};
        return delete("shelfitem", where, whereArgs) > 0;
    }

    public void deleteFolderIfIsEmpty(String clsName) {
        Cursor cursor = null;
        try {
            // Counts the books still filed under the class and drops the folder row at zero.
            cursor = DBAdapter.getInstance().queryShelfInFolderItemsByClass(clsName);
            if (cursor.getCount() == 0) {
                deleteShelfItemFolder(clsName);
            }
        } catch (Exception ex) {

        } finally {
            Util.close(cursor);
        }
    }

    public void deleteFolderIfIsEmpty(ArrayList<String> clsNames) {
        Cursor cursor = null;
        try {
            for (String clsName : clsNames) {
                // The previous cursor is closed before each new query, so only one stays open.
                Util.close(cursor);
                cursor = DBAdapter.getInstance().queryShelfInFolderItemsByClass(clsName);
                if (!cursor.moveToNext()) {
                    DBAdapter.getInstance().deleteShelfItemFolder(clsName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public ShelfBook creatHolder(Cursor cursor) {
        // Fills a ShelfBook from one row using the cached indexes: _id to addTime, coverpath to
        // shortName, path to uuid, readsummary to authorPinYin, readposition to subTitle,
        // readpercent to description, class to fileSuffix, shelfItemOrder to priceLimit,
        // shelfItemOrderInFolder to syncLimit. isLocal is true when coverusedef is 0,
        // isPriceRemind when newchapcount is positive.
        ShelfBook holder = null;
        try {
            holder = new ShelfBook();
            if (idColumnIndex == -1)
                idColumnIndex = cursor.getColumnIndex("_id");
            if (nameColumnIndex == -1)
                nameColumnIndex = cursor.getColumnIndex("name");
            if (typeColumnIndex == -1)
                typeColumnIndex = cursor.getColumnIndex("type");
            if (coverUseDefColumnIndex == -1)
                coverUseDefColumnIndex = cursor.getColumnIndex("coverusedef");
            if (coverPathColumnIndex == -1)
                coverPathColumnIndex = cursor.getColumnIndex("coverpath");
            if (pathColumnIndex == -1)
                pathColumnIndex = cursor.getColumnIndex("path");
            if (bookIdColumnIndex == -1)
                bookIdColumnIndex = cursor.getColumnIndex("bookid");
            if (newChapCountColumnIndex == -1)
                newChapCountColumnIndex = cursor.getColumnIndex("newchapcount");
            if (authorColumnIndex == -1)
                authorColumnIndex = cursor.getColumnIndex("author");
            if (readSummaryColumnIndex == -1)
                readSummaryColumnIndex = cursor.getColumnIndex("readsummary");
            if (readPositionColumnIndex == -1)
                readPositionColumnIndex = cursor.getColumnIndex("readposition");
            if (readPercentColumnIndex == -1)
                readPercentColumnIndex = cursor.getColumnIndex("readpercent");
            if (classColumnIndex == -1)
                classColumnIndex = cursor.getColumnIndex("class");
            if (shelfOrderColumnIndex == -1)
                shelfOrderColumnIndex = cursor.getColumnIndex("shelfItemOrder");
            if (shelfOrderInFolderColumnIndex == -1)
                shelfOrderInFolderColumnIndex = cursor.getColumnIndex("shelfItemOrderInFolder");
            if (downTotalSizeColumnIndex == -1)
                downTotalSizeColumnIndex = cursor.getColumnIndex("downtotalsize");

            holder.addTime = cursor.getInt(idColumnIndex);
            holder.bookName = cursor.getString(nameColumnIndex);
            holder.bookType = cursor.getInt(typeColumnIndex);
            holder.isLocal = !(cursor.getInt(coverUseDefColumnIndex) != 0);
            holder.shortName = cursor.getString(coverPathColumnIndex);
            holder.uuid = cursor.getString(pathColumnIndex);
            holder.bookId = cursor.getInt(bookIdColumnIndex);
            holder.isPriceRemind = false;
            int pRemind = cursor.getInt(newChapCountColumnIndex);
            if (pRemind > 0)
                holder.isPriceRemind = true;
            holder.author = cursor.getString(authorColumnIndex);
            holder.authorPinYin = cursor.getString(readSummaryColumnIndex);
            holder.subTitle = cursor.getString(readPositionColumnIndex);
            holder.description = cursor.getString(readPercentColumnIndex);
            holder.fileSuffix = cursor.getString(classColumnIndex);
            holder.priceLimit = cursor.getLong(shelfOrderColumnIndex);
            holder.syncLimit = cursor.getLong(shelfOrderInFolderColumnIndex);
            holder.totalSize = cursor.getInt(downTotalSizeColumnIndex);
            // A missing cover path is derived from the file path through PATH.getCoverPathName
            // when the file name without its suffix is not empty.
            if (TextUtils.isEmpty(holder.shortName) && !TextUtils.isEmpty(FILE.getNameNoPostfix(holder.uuid))) {
                holder.shortName = PATH.getCoverPathName(holder.uuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Books with an online id get their download state; others get an empty BookStatus.
        if (holder.bookId != 0) {
            holder.bookDetail = initState(holder.uuid);
        } else {
            holder.bookDetail = new BookStatus();
        }
        return holder;
    }

    /** 检查状况 */
    public BookStatus initState(String path) {
        // Looks the path up in DownloadManager, then BookDownloadManager. Progress is current over
        // total size, so 250 of 1000 gives 0.25, and a total of 0 gives 0 instead of dividing by
        // zero.
        BookStatus tempBookStatus = new BookStatus(path.hashCode());
        DOWNLOAD_INFO infor = DownloadManager.getInstance().getDownloadInfo(path);
        if (infor == null) {
            infor = BookDownloadManager.getInstance().getDownloadInfo(path);
            if (infor == null) {
                return tempBookStatus;
            }
        }
        if (infor.fileTotalSize == 0) {
            tempBookStatus.progress = 0f;
        } else {
            tempBookStatus.progress = (float) infor.fileCurrSize / infor.fileTotalSize;
        }
        tempBookStatus.downloadStatus = infor.downloadStatus;

        return tempBookStatus;
    }

    public void createMagazineTable() {
        // Creates book_ext if it does not exist yet.
        execSQL(getSQLCreateMagazine());
    }

    /** 创建Magazine表 */
    public static String getSQLCreateMagazine() {
        // book_list_id is the primary key and holds a booklist id, so each book has at most one
        // book_ext row; resource_id groups the issues of one magazine.
        ArrayList<ColumnDef> listField = new ArrayList<ColumnDef>();
        listField.add(new ColumnDef("book_list_id", "integer primary key"));
        listField.add(new ColumnDef("resource_id", "integer"));
        listField.add(new ColumnDef("resource_type", "integer"));
        listField.add(new ColumnDef("resource_version", "integer"));
        listField.add(new ColumnDef("resource_name", "text"));

        listField.add(new ColumnDef("item_ext_txt1", "text"));
        listField.add(new ColumnDef("item_ext_txt2", "text"));
        listField.add(new ColumnDef("item_ext_txt3", "text"));
        listField.add(new ColumnDef("item_ext_txt4", "text"));
        listField.add(new ColumnDef("item_ext_txt5", "text"));
        listField.add(new ColumnDef("item_ext_txt6", "text"));
        listField.add(new ColumnDef("item_ext_txt7", "text"));
        listField.add(new ColumnDef("item_ext_txt8", "text"));
        listField.add(new ColumnDef("item_ext_txt9", "text"));
        listField.add(new ColumnDef("item_ext_txt10", "text"));

        StringBuilder buf = new StringBuilder();
        buf.append("create table if not exists ").append("book_ext").append(" (");
        for (int i = 0, length = listField.size(); i < length; i++) {
            ColumnDef field = listField.get(i);
            if (field != null) {
                buf.append(field.columnName).append(" ").append(field.columnType);

                if (i != length - 1) {
                    buf.append(",");
                }
            }
        }

        buf.append(");");
        return buf.toString();
    }

    public void insertMagazine(long bookId, int resourceId, int magVersion, int type, String magName) {
        // Plain insert; a second call for the same book is refused by the primary key.
        ContentValues value = new ContentValues();
        value.put("book_list_id", bookId);
        value.put("resource_id", resourceId);
        value.put("resource_version", magVersion);
        value.put("resource_type", type);
        value.put("resource_name", magName);
        insert("book_ext", null, value);
    }

    public void insertUpdateMagazine(long bookId, int resourceId, int magVersion, int type, String magName) {
        // Updates the row for this book and inserts only when none changed.
        ContentValues value = new ContentValues();
        value.put("book_list_id", bookId);
        value.put("resource_id", resourceId);
        value.put("resource_version", magVersion);
        value.put("resource_type", type);
        value.put("resource_name", magName);
        int retVal = update("book_ext", value, "book_list_id=?", new String[]{String.valueOf(bookId)});
        if (retVal <= 0) {
            insert("book_ext", null, value);
        }
    }

    public Cursor queryCatalogItemById(long bookId) {
        // The caller closes the cursor.
        String[] columns = {"book_list_id", "resource_id", "resource_type", "resource_version", "resource_name"};
        return query("book_ext", columns, "book_list_id=" + bookId, null, null, null, null);
    }

    public Cursor queryMagazineByMagazineId(int magId) {
        // Every issue row of one magazine; the caller closes the cursor.
        return query("book_ext", null, "resource_id=" + magId, null, null, null, null);
    }

    public boolean deleteMagazineByLineId(long lineId) {
        // Any failure is swallowed and reported as false.
        try {
            return delete("book_ext", "book_list_id=" + lineId, null) > 0 ? true : false;
        } catch (Throwable e) {
        }
        return false;
    }

    public String queryMagazinePath(String resourceId) {
        Cursor cursor = null;

        // Matches booklist.bookid against resourceId and returns the path of the first hit; an
        // empty string when none.
        String sql = "select b.path from book_ext a, booklist b where a.book_list_id = b.id" + " and b.bookid=?";
        try {
            cursor = rawQuery(sql, new String[]{resourceId});
            if (cursor.moveToNext()) {
                return cursor.getString(cursor.getColumnIndex("path"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return "";
    }

    public String queryShelfItemMagazineClass(int magId) {
        // Class of the first shelf row belonging to the magazine, or null.
        Cursor cursor = null;
        String sql = "select b.shelfItemClass from book_ext a, shelfitem b where " + "a.book_list_id = b.shelfItemId"
                + " and a.resource_id=" + magId;

        try {
            cursor = rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("shelfItemClass"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return null;
    }

    public boolean updateBookShelfItem(int magId, long newShelfId, String clsName) {
        // Re-points the shelf row of the magazine to newShelfId; false when there is no row, it
        // already points there, or the update changes nothing.
        boolean result = false;
        Cursor cursor = null;
        String sql = "select a.shelfItemId from shelfitem a,book_ext b where b.resource_id=" + magId
                + " and a.shelfItemId=b.book_list_id";

        try {
            cursor = rawQuery(sql, null);
            if (!cursor.moveToFirst()) {
                return false;
            }
            long oldShelfId = cursor.getLong(cursor.getColumnIndex("shelfItemId"));

            if (newShelfId == oldShelfId) {
                return false;
            }
            int ret = -1;
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("shelfItemId", newShelfId);
                ret = update("shelfitem", contentValues, "shelfItemId=" + oldShelfId, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ret > 0) {
                result = true;
            } else {
                result = false;
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            result = false;
        } finally {
            Util.close(cursor);
        }

        return result;
    }

    public boolean deleteAllMagazineById(long bookId) {
        // From one issue row finds its magazine, then deletes the booklist rows of every issue,
        // their download tasks and the magazine's book_ext rows. Shelf rows are left in place, and
        // both deletes run through execSQL with no stale mark.
        Cursor cursor = null;
        Cursor childCursor = null;
        String sql = "select resource_id from book_ext where book_list_id=" + bookId;
        try {
            cursor = rawQuery(sql, null);
            if (cursor.moveToNext()) {
                int catId = cursor.getInt(0);
                sql = "select path,book_list_id from book_ext,booklist where " + "resource_id=" + catId
                        + " and id=book_list_id";
                childCursor = rawQuery(sql, null);

                StringBuffer sqlDeleteChapter = new StringBuffer();
                sqlDeleteChapter.append("delete from booklist where id in (");
                boolean hasChapter = false;

                while (childCursor.moveToNext()) {
                    hasChapter = true;
                    sqlDeleteChapter
                            .append(childCursor.getInt(childCursor.getColumnIndex("book_list_id")) + ",");
                    DownloadManager.getInstance().removeTask(childCursor.getString(childCursor.getColumnIndex("path")));
                }

                if (hasChapter) {
                    sqlDeleteChapter.deleteCharAt(sqlDeleteChapter.length() - 1);
                    sqlDeleteChapter.append(")");
                }

                String sqlDeleteCat = "delete from book_ext where resource_id=" + catId;
                execSQL(sqlDeleteChapter.toString());
                execSQL(sqlDeleteCat);

            } else {
                return false;
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(cursor);
            Util.close(childCursor);
        }

        return true;
    }

    public boolean deleteInvalidMagazine(int magId, long validId) {
        // 要先判断是不是只有一个期刊
        String sql = "select shelfItemId from shelfitem,book_ext where resource_id=" + magId
                + " and shelfItemId=book_list_id";

        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, null);
            if (cursor.getCount() <= 1) {
                return false;
            }
            Util.close(cursor);
            cursor = null;
            sql = "select book_list_id from book_ext where resource_id=" + magId;
            cursor = rawQuery(sql, null);
            StringBuffer sqlJoinId = new StringBuffer();
            sqlJoinId.append("delete from shelfitem where shelfItemId<>" + validId + " and shelfItemId in (");
            boolean hasChapter = false;

            while (cursor.moveToNext()) {
                hasChapter = true;
                sqlJoinId.append(cursor.getInt(0) + ",");
            }

            if (hasChapter) {
                sqlJoinId.deleteCharAt(sqlJoinId.length() - 1);
                sqlJoinId.append(")");
                execSQL(sqlJoinId.toString());
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(cursor);
        }

        return true;
    }

    public ArrayList<BookItem> selectAllMagazineById(long orgLineId) {
        // All booklist rows that share a magazine with orgLineId, found through a nested subquery.
        ArrayList<BookItem> listBook = new ArrayList<BookItem>();
        Cursor cursor = null;
        BookItem book;

        String sql = "select resource_id from book_ext where book_list_id=" + orgLineId;
        try {
            sql = "select b.* from book_ext a,booklist b where a.resource_id=(" + sql + ") and "
                    + "a.book_list_id=b.id";

            cursor = rawQuery(sql, null);

            while (cursor.moveToNext()) {
                book = new BookItem("");
                fillBookItem(book, cursor);

                listBook.add(book);
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return listBook;
    }

    public boolean deleteMagazineByFilePath(String path) {
        // Removes the book from BookshelfItemManager before deleting by path, then its book_ext
        // row, and drops the folder if left empty.
        long bookId = -1;
        Cursor cursor = query("booklist", null, "path =?", new String[]{path}, null, null, null);
        LinkedList<String> listNameClass = new LinkedList<String>();

        try {
            if (cursor != null && cursor.moveToNext()) {
                bookId = cursor.getInt(cursor.getColumnIndex("id"));
                BookshelfItemManager.getInstance().removeBookById(Long.valueOf(bookId));
                String nameClass = cursor.getString(cursor.getColumnIndex("class"));
                if (!TextUtils.isEmpty(nameClass)) {
                    listNameClass.add(nameClass);
                }
            }
        } catch (Exception e) {
            Util.close(cursor);
        } finally {
            Util.close(cursor);
        }

        boolean resultBool = false;
        if (delete("booklist", "path =?", new String[]{path}) > 0) {
            resultBool = true;
        }
        if (resultBool) {
            deleteMagazineByLineId(bookId);
            clearInvalidClass(listNameClass);
        }
        return resultBool;
    }

    public int updateMagazineItem(BookItem item) {
        // Only for resource type 1: updates the book_ext row when one exists and returns its
        // count; otherwise inserts one and returns -1.
        int nRet = -1;
        Cursor cursor = null;
        String sql;
        if (item.mResourceType == 1) {
            ContentValues value = new ContentValues();
            value.put("resource_id", item.mResourceId);
            value.put("resource_type", item.mResourceType);
            value.put("resource_name", item.mResourceName);
            try {
                sql = "select resource_id from book_ext where book_list_id=" + item.mID;
                cursor = rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    nRet = update("book_ext", value, "book_list_id=" + item.mID, null);
                } else {
                    insertMagazine(item.mID, item.mResourceId, item.mResourceVersion, item.mResourceType, item.mResourceName);
                }
            } catch (Exception e) {
                LOG.E("SQL", e.getMessage());
            } finally {
                Util.close(cursor);
            }
        }
        return nRet;
    }

    public void updateMagazineOrder(int resourceId) {
        String updateMagazineOrder =
                "select b.shelfItemId from book_ext a, shelfitem b where a.book_list_id = b.shelfItemId and a.resource_id="
                        + resourceId;
        Cursor cursor = null;
        try {
            cursor = rawQuery(updateMagazineOrder, null);

            // Uses the first shelf row of the magazine only; the loop exits after one pass.
            while (cursor.moveToFirst()) {
                int shelfItemId = cursor.getInt(cursor.getColumnIndex("shelfItemId"));
                pushBookToFirstOrder(shelfItemId);
                break;
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
    }

    public String getShelfItemResourceClassByMagazineId(int resourceId) {
        String returnStr = null;
        Cursor cursor = null;
        String sqlStr =
                "select a.shelfItemClass from shelfitem a,book_ext b where b.book_list_id=a.shelfItemId and b.resource_id="
                        + resourceId;
        try {
            cursor = rawQuery(sqlStr, null);

            // First shelf row only, as in updateMagazineOrder.
            while (cursor.moveToFirst()) {
                returnStr = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
                break;
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return returnStr;

    }

    public ArrayList<BookUpdateItem> queryMagazineUpdateBook(int count) {
        Cursor cursor = null;
        ArrayList<BookUpdateItem> mBookUpdateItems = new ArrayList<BookUpdateItem>();
        BookUpdateItem mBookUpdateItem;
        // Takes the first count rows of shelfitem, with no stated order, keeps those that are
        // magazine issues, and returns each as a MAGIC update item carrying its resource id under
        // "magicId".
        String queryMagazineUpdateBook =
                "select b.bookid,c.resource_id from (select shelfItemId from shelfitem limit "
                        + count
                        + ") a,booklist b,book_ext c where a.shelfItemId=b.id and a.shelfItemId=c.book_list_id";
        try {
            cursor = rawQuery(queryMagazineUpdateBook, null);

            while (cursor.moveToNext()) {
                mBookUpdateItem = new BookUpdateItem();
                mBookUpdateItem.bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                mBookUpdateItem.putExtra("magicId", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("resource_id"))));
                mBookUpdateItem.updateType = BookUpdateItem.UpdateType.MAGIC;
                mBookUpdateItems.add(mBookUpdateItem);
            }

        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return mBookUpdateItems;
    }

    public String queryBookCoverPathByResourceId(int resourceId) {
        // The subquery yields the shelf ids of the magazine's issues; "=" compares with the first
        // of them.
        String idSql = "(select shelfItemId from shelfitem,book_ext where resource_id=" + resourceId + " and book_list_id=shelfItemId)";
        String sql = "select coverpath from booklist where id=" + idSql;
        Cursor cursor = null;

        try {
            cursor = rawQuery(sql, null);

            while (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("coverpath"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return "";
    }

    public String queryBookCoverPathByName(String name) {

        // Cover of the first book with this exact name; an empty string when none.
        String sql = "select coverpath from booklist where name=?";
        Cursor cursor = null;

        try {
            cursor = rawQuery(sql, new String[]{name});

            while (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("coverpath"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return "";
    }


    public String compareOrderByBookId(String filePath1, String filePath2) {
        String path = null;
        // Of two paths, returns the one with the larger shelf order, placed later on the shelf;
        // null when neither is on the shelf.
        String compareOrderByBookId =
                "select path from booklist,shelfitem where id=shelfItemId and path in (?,?) order by shelfItemOrder desc limit 1";
        Cursor cursor = null;
        try {
            cursor = rawQuery(compareOrderByBookId, new String[]{filePath1, filePath2});

            while (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("path"));
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return path;
    }

    // 表关联查询
    public void addOtherMagazine() {
        // Gives magazine issues that have a book_ext row but no shelf row a place next to a
        // sibling issue already on the shelf; returns early when none are missing.
        String selSQL = "select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null";
        Cursor cursor = null;
        try {
            cursor = rawQuery(selSQL, null);
            if (cursor.getCount() == 0) {
                return;
            }
        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }


        // Walks shelved issues from the highest order down. Each shift moves only orders above the
        // current row, so the orders read for rows still ahead stay correct.
        selSQL = "select * from shelfitem,book_ext where shelfItemId=book_list_id order by shelfItemOrder desc";
        cursor = null;
        try {
            cursor = rawQuery(selSQL, null);
            while (cursor.moveToNext())
                try {
                    Cursor subCursor = null;
                    selSQL =
                            "select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null and b.resource_id="
                                    + cursor.getInt(cursor.getColumnIndex("resource_id"));
                    try {
                        subCursor = rawQuery(selSQL, null);
                        if (subCursor.getCount() > 0) {
                            String shelfItemClass = cursor.getString(cursor.getColumnIndex("shelfItemClass"));

                            int index;
                            if (isFolderTypeBookShelf(shelfItemClass)) {
                                // Makes room for n rows after the sibling, then inserts them at
                                // order plus 1 through order plus n. Example: a sibling at 500
                                // with two missing issues shifts 501 and up by 2 and inserts at
                                // 501 and 502.
                                updateShelfOrderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrder")) + 1, 100000000, subCursor.getCount());
                                index = cursor.getInt(cursor.getColumnIndex("shelfItemOrder"));
                            } else {

                                // Inside a folder the same shift and insert use the in-folder
                                // order instead.
                                updateShelfOrderInFolderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder")) + 1, 100000000, shelfItemClass, subCursor.getCount());
                                index = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
                            }
                            for (int i = 1; subCursor.moveToNext(); i++) {
                                long bookId = subCursor.getLong(subCursor.getColumnIndex("book_list_id"));
                                if (isFolderTypeBookShelf(shelfItemClass)) {
                                    insertShelfItem(bookId, 1, index + i, -1, shelfItemClass);
                                } else {
                                    insertShelfItem(bookId, 3, -1, index + i, shelfItemClass);
                                }
                                // Each inserted issue also takes the sibling's class in booklist.
                                updateBookClass(bookId, shelfItemClass);
                            }
                        }

                    } catch (Throwable e) {
                        LOG.E("SQL", e.getMessage());
                    } finally {
                        Util.close(subCursor);
                    }
                } catch (Throwable e) {
                    LOG.E("SQL", e.getMessage());
                }

        } catch (Throwable e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
    }

    public void updateShelfOrderPlusNFromTo(int from, int to, int n) {
        // n is concatenated into the SQL while the bounds are bound as [from, to); execSQL raises
        // no stale mark.
        String updateSql = "update shelfitem set shelfItemOrder = shelfItemOrder + " + n + " where shelfItemOrder >= ? and shelfItemOrder < ? ";
        Object[] obj = {from, to};
        execSQL(updateSql, obj);
    }

    public void updateShelfOrderInFolderPlusNFromTo(int from, int to, String folderName, int n) {
        // Folder version of the shift above, limited to one class.
        String updateSql = "update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + " + n + " where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?";
        Object[] obj = {from, to, folderName};
        execSQL(updateSql, obj);

    }

    // 创建数据库表
    public void createTB(String sqlTB) {
        // Runs any create statement through execSQL; errors are only printed.
        execSQL(sqlTB);
    }

    // -----------签到
    public static String getSQLCreateSign() {
        // The trailing comments give each column's position in select * results.
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef("id", "integer primary key autoincrement "));    // id 0
        fields.add(new ColumnDef("userid", "text"));                            //userid 1
        fields.add(new ColumnDef("signdate", "text"));                            //signdate 2
        fields.add(new ColumnDef("signurl", "text"));                            //signurl 3
        fields.add(new ColumnDef("accumulate_times", "integer"));                //accumulate_times 4
        fields.add(new ColumnDef("consec_times", "integer"));                    //consec_times 5
        fields.add(new ColumnDef("resignable_times", "integer"));                //resignable_times 6
        fields.add(new ColumnDef("current_ts", "integer"));                        //current_ts 7
        fields.add(new ColumnDef("expired", "text"));                            //expired 8
        fields.add(new ColumnDef("text", "text"));                                //text 9
        fields.add(new ColumnDef("today_gift", "integer"));                        //today_gift 10
        fields.add(new ColumnDef("is_signed", "integer"));                        //is_signed 11
        fields.add(new ColumnDef("ext1", "text"));                                //ext1 12
        fields.add(new ColumnDef("ext2", "text"));                                //ext2 13

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("sign").append(" (");

        int j = fields.size();
        for (int i = 0; i < j; i++) {
            ColumnDef curField = fields.get(i);
            if (curField == null) continue;
            sb.append(curField.columnName).append(" ").append(curField.columnType);
            if (i != j - 1) sb.append(",");
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * 表：openMode
     */
    /*
     * 创建书打开方式、屏幕方向表
     */
    public void createOpenModeTB() {
        // Creates openmode from getSQLCreateOpenMode if it does not exist yet.
        execSQL(getSQLCreateOpenMode());
    }

    public static String getSQLCreateOpenMode() {
        ArrayList<ColumnDef> fields = new ArrayList<ColumnDef>();
        fields.add(new ColumnDef("id", "integer primary key autoincrement "));
        fields.add(new ColumnDef("bookId", "integer"));// 书Id
        fields.add(new ColumnDef("initialOpenType", "integer"));// openType
        fields.add(new ColumnDef("customOpenType", "integer"));// openType
        fields.add(new ColumnDef("readType", "integer"));
        fields.add(new ColumnDef("screenMode", "integer"));
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append("openmode").append(" (");

        int j = fields.size();
        for (int i = 0; i < j; i++) {
            ColumnDef curField = fields.get(i);
            if (curField == null) continue;
            sb.append(curField.columnName).append(" ").append(curField.columnType);
            if (i != j - 1) sb.append(",");
        }
        sb.append(");");
        return sb.toString();
    }

    @Override
    public boolean isTBExist(String tbName) {
        // Reads the table count from sqlite_master; false when the query fails.
        boolean isExist = false;
        Cursor cursor = null;
        int count = -1;
        String selectSql = "select count(*) from sqlite_master where type == ? and name == ?";
        try {

            cursor = rawQuery(selectSql, new String[]{"table", tbName});
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        if (count > 0) {
            isExist = true;
        }
        return isExist;
    }


    /*
     * 插入签到信息
     */
    public void insertSignData(SignData obj) {
        // Keeps one row per user by deleting before inserting. is_signed is stored inverted, 0
        // when signed and 1 when not, and querySignData reads 0 back as true. Only user id, flag
        // and date are written.
        if (obj != null) {
            ContentValues values = new ContentValues();
            values.put("userid", obj.userId);
            values.put("is_signed", obj.is_signed ? 0 : 1);
            values.put("signdate", obj.formatDate);
            try {
                // 删除数据重新插入
                delete("sign", "userid=?", new String[]{obj.userId});
                insert("sign", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 查询所有签到
     */
    public SignData querySignData(String userId, String signdate) {
        // Returns only user id and the signed flag from the first match, or null.
        String where = "userid=? and signdate=?";
        SignData obj = null;
        Cursor cursor = null;
        try {
            cursor = query("sign", null, where, new String[]{userId, signdate}, null,
                    null, null);

            while (cursor.moveToFirst()) {
                obj = new SignData();
                obj.userId = cursor.getString(cursor.getColumnIndex("userid"));
                obj.is_signed = cursor.getInt(cursor.getColumnIndex("is_signed")) == 0;
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return obj;
    }

    /*
     * 清空签到表
     */
    public void clearSignData() {
        // Empties the sign table; errors are logged.
        try {
            delete("sign", null, null);
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /*
     * 插入、更新 打开方式、屏幕方向
     */
    public void insertOpenModeAC(OpenModeInfo obj) {

        // Replaces the row for this book and screen mode. landscapeMode goes to initialOpenType,
        // lastChapterId to customOpenType, lastPageIndex to readType and portraitMode to
        // screenMode; queryCartoonOpenType reads them back the same way.
        try {
            delete("openmode", "bookId= ? and screenMode = ?", new String[]{obj.bookId + "", obj.portraitMode + ""});
            ContentValues values = new ContentValues();
            values.put("bookId", obj.bookId);
            values.put("initialOpenType", obj.landscapeMode);
            values.put("customOpenType", obj.lastChapterId);
            values.put("readType", obj.lastPageIndex);
            values.put("screenMode", obj.portraitMode);
            insert("openmode", null, values);
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /*
     * 清空打开类型表
     */
    public void clearOpenModeAC() {
        // Empties the openmode table; errors are logged.
        try {
            delete("openmode", null, null);
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /*
     * 删除 打开方式
     */
    public void deleteOpenType(String bookId) {
        // Removes both screen-mode rows of the book.
        try {
            delete("openmode", "bookId=?", new String[]{bookId});
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /*
     * 查询 打开方式、屏幕方向
     */
    public OpenModeInfo queryCartoonOpenType(String bookId, boolean isPortraitScreen) {
        // Portrait selects screenMode 1, otherwise 2; returns the first match or null.
        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append("openmode").append(" where ")
                .append("bookId").append(" = ").append("?").append(" and ")
                .append("screenMode").append(" = ").append(isPortraitScreen ? "'1'" : "'2'");
        String sql = sb.toString();

        OpenModeInfo obj = null;
        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, new String[]{bookId});

            while (cursor.moveToFirst()) {
                obj = new OpenModeInfo();
                obj.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
                obj.landscapeMode = cursor.getInt(cursor.getColumnIndex("initialOpenType"));
                obj.lastChapterId = cursor.getInt(cursor.getColumnIndex("customOpenType"));
                obj.lastPageIndex = cursor.getInt(cursor.getColumnIndex("readType"));
                obj.portraitMode = cursor.getInt(cursor.getColumnIndex("screenMode"));
                return obj;
            }
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        } finally {
            Util.close(cursor);

        }

        return obj;
    }

    @Override
    public long insert(String into, String nullColumnHack, ContentValues values) {
        // Returns 0 when the base insert throws.
        long id = 0;
        try {
            id = super.insert(into, nullColumnHack, values);
            // 仅仅插入一本书时，也要让list刷新
            if (TextUtils.equals(into, "booklist")) {
                // A booklist insert whose values lack bookid throws on unboxing after the row is
                // written; the catch keeps the id already assigned.
                int bookId = values.getAsInteger("bookid");
                if (bookId > 0) {
                    PriceRemindManager.getInstance().addBook(bookId + "");
                }
            }
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        } finally {
            // The stale mark sits in finally, so it fires even when the write threw.
            if ("booklist".equals(into) || "shelfitem".equals(into)
                    || "book_ext".equals(into)) {
                BookshelfSyncManager.getInstance().markDataStale();
            }
        }
        return id;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        // Same pattern as insert: a booklist update with an online id registers a price reminder,
        // and one without bookid throws after the write while keeping the count.
        int num = 0;
        try {
            num = super.update(table, values, whereClause, whereArgs);
            // 仅仅插入一本书时，也要让list刷新
            if (TextUtils.equals(table, "booklist")) {
                int bookId = values.getAsInteger("bookid");
                if (bookId > 0) {
                    PriceRemindManager.getInstance().addBook(bookId + "");
                }
            }
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        } finally {
            // The stale mark sits in finally, so it fires even when the write threw.
            if ("booklist".equals(table) || "shelfitem".equals(table)
                    || "book_ext".equals(table)) {
                BookshelfSyncManager.getInstance().markDataStale();
            }
        }
        return num;
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Only the stale mark is added here; there is no price-reminder step for deletes.
        int num = 0;
        try {
            num = super.delete(table, whereClause, whereArgs);
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        } finally {
            if ("booklist".equals(table) || "shelfitem".equals(table)
                    || "book_ext".equals(table)) {
                BookshelfSyncManager.getInstance().markDataStale();
            }
        }
        return num;
    }


    public String getBookShelfIds() {
        // Comma-joined positive online ids: rows 12, 0 and 34 give "12,34". An empty string when
        // there are none, null only when the query returns no cursor.
        String result = "";
        Cursor cursor = null;
        try {
            cursor = query("booklist", null, null, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            int bookIdIndex = cursor.getColumnIndex("bookid");
            while (cursor.moveToNext()) {
                int bookId = cursor.getInt(bookIdIndex);
                if (bookId > 0) {
                    sb.append(bookId + ",");
                }
            }
            result = sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}
