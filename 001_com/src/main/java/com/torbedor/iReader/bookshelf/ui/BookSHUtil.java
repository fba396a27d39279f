/*
 * Holds shared bookshelf constants and small helpers: the system touch slop, sort-type codes,
 * preference keys, and raw SQL strings that read the shelfitem table, often left-joined to
 * booklist and book_ext. The static helpers measure touch movement, detach a view from its parent,
 * read the sort mode from the reading config, and flag a ShelfBook whose uuid the download manager
 * holds. Nothing here keeps mutable state. The static fields need the application context from APP
 * and the read config from ConfigMgr to be ready when the class is first used.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 书架通用工具类
 *
 */
public class BookSHUtil {

    /**
     * Read once when the class loads, from the app context's ViewConfiguration, so it is in
     * device-scaled pixels and does not change afterwards.
     */
    public static final int TOUCH_SLOP = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop();// 滑动最小距离单位

    public static final int SORT_TYPE_BOOK = 1;
    /**
     * Hex literals: 0x0010 is 16 and 0x0011 is 17, so neither collides with SORT_TYPE_BOOK (1).
     */
    public static final int SORT_TYPE_FOLDER = 0x0010;
    public static final int SORT_TYPE_SECTION = 0x0011;

    public static final String SORT_KEY_CURRENT= "currentSort";
    /**
     * 按照 排列顺序排列 的查询语句
     */
    public static final String SQL_SHELF_ITEMS_ORDERED = "select * from shelfitem where shelfItemType <> 3 and shelfItemType <> 4 and shelfItemOrder <> 100000000 order by shelfItemOrder";
    /**
     * 关联booklist查询
     */
    public static final String SQL_SHELF_ITEMS_WITH_BOOKLIST = "select * from shelfitem x " +
            " left join booklist y " +
            " on x.shelfItemId=y.id left join book_ext z " +
            " on y.id= z.book_list_id where shelfItemType <> 3 and shelfItemType <> 4 and shelfItemOrder <> 100000000 order by shelfItemOrder";
    /**
     * Returns only type-3 rows with their booklist and book_ext columns, ordered by the in-folder
     * position rather than shelfItemOrder; left joins keep shelf rows that have no matching
     * booklist entry.
     */
    public static final String SQL_SHELF_FOLDER_ITEMS = "select * from shelfitem x " +
            " left join booklist y " +
            " on x.shelfItemId= y.id left join book_ext z " +
            " on y.id= z.book_list_id where shelfItemType = 3 and shelfItemType <> 4 and shelfItemOrder <> 100000000 order by shelfItemOrderInFolder";
    /**
     * Same join as the folder query, narrowed to one folder by binding shelfItemClass to the
     * single "?" parameter.
     */
    public static final String SQL_SHELF_FOLDER_ITEMS_BY_CLASS = "select * from shelfitem x " +
            " left join booklist y " +
            " on x.shelfItemId= y.id left join book_ext z " +
            " on y.id= z.book_list_id where shelfItemType = 3 and shelfItemType = 3 and shelfItemOrder <> 100000000 and shelfItemClass=? order by shelfItemOrderInFolder";

    public static final String SQL_SHELF_SORT_ITEMS = "select * from shelfitem where shelfItemType == 1 order by shelfItemOrder";
    /**
     * Both book (type 1) and type-2 rows get one sort key: a book uses booklist.ext_txt3 and any
     * other row uses shelfitem.item_ext_txt1, so the two kinds interleave in one ordering.
     */
    public static final String SQL_SHELF_SORT_PINYIN
            = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin "
            + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  sortpinyin ";

    /**
     * 按照 类型降序、拼音排列
     */
    public static final String SQL_SHELF_SORT_PINYIN_DESC
            = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin "
            + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by shelfItemType desc  ,  sortpinyin ";

    /**
     * 按照 最后阅读时间排序 的查询语句
     */
    public static final String SQL_SHELF_SORT_TIME
            = " select shelfItemId , shelfItemType , shelfItemClass , id"
            + " ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin"
            + " , case when shelfItemType = 1 then  b.readlasttime else ( select readlasttime from booklist where class = shelfItemClass order by readlasttime desc  limit 1 offset 0 ) end as time "
            + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  time desc , sortpinyin";
    /**
     * bookid 为 0 的书籍 Item
     */
    public static final String SQL_SHELF_NO_BOOK_ITEMS
            = " select shelfItemId , shelfItemType , shelfItemClass , id , name , ext_txt3 from  (select * from shelfitem where shelfItemType == 1 )  a  left join booklist b  on shelfItemId == id where bookid == 0 order by ext_txt3";
    /**
     * The CASE in WHERE keeps a type-1 row only when its bookid is not 0, and keeps every type-2
     * row; the result is then sorted by the same combined key.
     */
    public static final String SQL_SHELF_SORT_BOOK_FILTER
            = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin "
            + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id where  case when shelfItemType = 1 then bookid != 0 else shelfItemType == 2 end  order by  sortpinyin ";
    public static final String SQL_SHELF_BOOKS_AND_FOLDERS = "select * from shelfitem where shelfItemType == 1 OR shelfItemType == 2";
    /**
     * Ties on ext_txt3 fall back to the most recent read time; the time query below uses the
     * reverse priority.
     */
    public static final String SQL_BOOKLIST_BY_CLASS_PINYIN = "select id , name , ext_txt3 from booklist where class == ?  order by ext_txt3 , readlasttime desc ";
    public static final String SQL_BOOKLIST_BY_CLASS_TIME = "select id , name , readlasttime from booklist where class == ?  order by readlasttime desc  , ext_txt3";
    public static final String SQL_BOOKLIST_BOOKS_BY_CLASS = "select id , name , bookid from booklist where class == ?  and bookid == 0  and type != 13 order by ext_txt3";
    public static final String SQL_BOOKLIST_FOLDERS_BY_CLASS = "select id , name , bookid from booklist where class == ?  and bookid != 0  order by ext_txt3";
    public static final String SQL_SHELF_FOLDERS_ONLY = "select  * from shelfitem where shelfItemType == 2";
    /**
     * Built from the app update version and the package name, so each version and each package
     * gets a separate key.
     */
    public static final String UPDATE_RESULT_KEY = "update_result" + Device.APP_UPDATE_VERSION + APP.getAppContext().getPackageName();
    /**
     * Shares the select and join prefix of the pinyin sort queries, without WHERE or ORDER BY, so
     * a caller can append its own clauses.
     */
    private static final String SQL_SHELF_SORT_JOIN_BASE = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin " + " from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id";

    /**
     * Euclidean distance between two points, e.g. (0,0) and (3,4) gives sqrt(9+16) = 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * 判断滑动是否超过最小距离
     *
     * @param actionDownX    DOWN事件x坐标
     * @param actionDowny    DOWN事件 y 坐标
     * @param actionMoveX    Move事件 x坐标
     * @param actionMoveY    Move事件 Y 坐标
     * @return true: <= 最小距离
     */

    public static boolean isWithinTouchSlop(float actionDownX , float actionDowny , float actionMoveX , float actionMoveY){
        // Each axis is compared on its own, so the check is a square, not a circle: with a slop of
        // 8, a move of dx=8, dy=8 still returns true although the straight-line distance is about
        // 11.3.
        if (Math.abs(actionDownX - actionMoveX) > TOUCH_SLOP){
            return false;
        }
        if (Math.abs(actionDowny - actionMoveY) > TOUCH_SLOP){
            return false;
        }
        return true;
    }

    /**
     * A null view or a view with no parent is a no-op; the parent is cast to ViewGroup before
     * removal.
     */
    public static void removeFromParent(View view) {
        if (view != null) {
            ViewGroup vgp = (ViewGroup) view.getParent();
            if (vgp != null) {
                vgp.removeView(view);
            }
        }
    }

    public static boolean isTimeSort() {
        // Only sort mode value 3 counts as time sorting; any other mode returns false.
        return ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode == 3;
    }

    /**
     * 刷新ShelfBook对象的下载状态
     *
     * @param bookholder
     */
    public static void refreshDownloadState(ShelfBook bookholder) {
        if (bookholder != null) {
            // isChanged ends up equal to whether the download manager holds the book's uuid; a
            // null holder is left untouched.
            if (FileDownloadManager.getInstance().isContainBook(bookholder.uuid)) {
                bookholder.isChanged = true;
            } else {
                bookholder.isChanged = false;
            }
        }
    }

}
