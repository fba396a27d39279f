/*
 * Singleton that holds the latest local bookshelf search. runSearch builds a LIKE query over the
 * book name and pinyin columns, turns the rows into ShelfBook items through SearchBookCursor, and
 * keeps them in bookHolders until reset or the next search. sortByKey returns a copy ordered by
 * where the key first appears, and removeByFilePath drops one entry. The two fill methods backfill
 * empty pinyin columns in the database and then set bits in the integer stored under
 * UPDATE_RESULT_KEY.
 */
package com.torbedor.iReader.bookshelf.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class SearchBookManager {

    /**
     * Results of the last runSearch; null before the first search and after reset.
     */
    private ArrayList<ShelfBook> bookHolders;
    private Cursor cursor;
    private SearchBookCursor searchCursor;

    private SearchBookManager() {

    }

    private static SearchBookManager instance;

    public static SearchBookManager getInstance() {
        synchronized (SearchBookManager.class) {
            if (instance == null) {
                instance = new SearchBookManager();
            }
        }
        return instance;
    }

    public void search(String searchWord) {
        runSearch(searchWord);
    }

    public void runSearch(String searchWord){
        // The list is cleared or created here, but it is replaced by the list built from the
        // cursor below.
        if (bookHolders != null)
            bookHolders.clear();
        if (bookHolders == null)
            bookHolders = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // AND binds tighter than OR, so the OR branches are wrapped in parentheses and the
        // hidden-shelf test applies to every branch.
        sb.append("shelfhide <>1  and (");
        // Resulting condition: not hidden, and within the types other than 26 and 27, either the
        // name matches, or the pinyin matches, or ext_txt3 matches the full word while pinyin
        // contains its first character.
        sb.append("type <>26 and type <> 27").append("  and ");
        sb.append("name like " + "?").append(" or ");
        sb.append("pinyin like " + " ?").append(" and ").append("type <>26 and type <> 27").append(" or ");
        sb.append("( ext_txt3 like  ?  and pinyin like ? ").append(" and ").append("type <>26 and type <> 27").append(" ))");
        // For "ab" the arguments are "%ab%" three times and then "%a%"; searchWord must be
        // non-empty, because charAt(0) throws on an empty string.
        String[] selectionArgs = new String[]{"%" + searchWord.toString() + "%", "%" + searchWord.toString() + "%", "%" + searchWord.toString() + "%", "%" + searchWord.toString().charAt(0) + "%"};

        cursor = DBAdapter.getInstance().queryBooks(sb.toString(), null, selectionArgs);

        searchCursor = new SearchBookCursor(cursor);
        bookHolders = (ArrayList<ShelfBook>) searchCursor.buildBookItems(searchCursor.getDisplayCount());
        // All items are built before the cursor is closed, so bookHolders remains usable after the
        // close.
        if (cursor != null)
            cursor.close();
    }
    /**
     * Walks every non-hidden book and, where ext_txt3 is empty, loads the BookItem by _id and
     * writes its full pinyin when mPinYinAll is also empty. Any exception ends the method
     * silently, without setting the flag. The cursor is always closed in finally.
     */
    public synchronized void fillMissingPinYin( boolean init) {//init为true时记录书籍拼音已更新
        Cursor result = DBAdapter.getInstance().queryBooks("shelfhide<>1", null, null);
        try {
            if (result != null && result.getCount() > 0) {
                // Column indexes are looked up on first use; -1 means not looked up yet.
                int CoverPath = -1;
                int key_id_as = -1;
                while (result.moveToNext()) {
                    if (CoverPath == -1)
                        CoverPath = result.getColumnIndex("ext_txt3");
                    String pinyin = result.getString(CoverPath);
                    if (TextUtils.isEmpty(pinyin)) {
                        if (key_id_as == -1)
                            key_id_as = result.getColumnIndex("_id");
                        int id = result.getInt(key_id_as);
                        BookItem item = DBAdapter.getInstance().queryBook(id);
                        if (TextUtils.isEmpty(item.mPinYinAll)) {
                            DBAdapter.getInstance().updateBookQuanPin(item);
                        }
                    }
                }
            }
            //标记为已经更新拼音
            if (init) {
                // OR-ing keeps the other bits: a stored 0x01 becomes 0x11.
                int flag = SPHelperTemp.getInstance().getInt(BookSHUtil.UPDATE_RESULT_KEY, 0);
                SPHelperTemp.getInstance().setInt(BookSHUtil.UPDATE_RESULT_KEY, (flag | 0x10));
            }
        } catch (Exception ex) {
            return;
        } finally {
            if (result != null){
                result.close();
            }
        }
    }


    /**
     * For every folder whose item_ext_txt1 is empty, computes pinyin from the shelfItemClass name
     * and stores it by that name. Bit 0x01 of the update flag is then set whether or not any
     * folder changed; an exception skips it.
     */
    public synchronized void fillFolderPinYin() {
        //更新书架文件夹的拼音，用于搜索
        Cursor result = DBAdapter.getInstance().queryAllShelfFolder();
        try {
            if (result != null && result.getCount() > 0) {
                int item_ext_txt1 = -1;
                int idTextIndex = -1;
                while (result.moveToNext()) {
                    if (item_ext_txt1 == -1)
                        item_ext_txt1 = result.getColumnIndex("item_ext_txt1");
                    String pinyin = result.getString(item_ext_txt1);
                    if (TextUtils.isEmpty(pinyin)) {
                        if (idTextIndex == -1)
                            idTextIndex = result.getColumnIndex("shelfItemClass");
                        String name = result.getString(idTextIndex);
                        // An empty result from getPinYin, for example an empty folder name, is not
                        // written.
                        pinyin = SearchLocalBookUtil.getPinYin(name);
                        if (!TextUtils.isEmpty(pinyin)) {
                            DBAdapter.getInstance().updateShelfItemFolderQuanPin(name, pinyin);
                        }
                    }
                }
            }
            //标记为已经更新拼音
            int flag = SPHelperTemp.getInstance().getInt(BookSHUtil.UPDATE_RESULT_KEY, 0);
            SPHelperTemp.getInstance().setInt(BookSHUtil.UPDATE_RESULT_KEY, (flag | 1));
        } catch (Exception ex) {
            return;
        } finally {
            if (result != null)
                result.close();
        }
    }

    public synchronized SearchBookCursor getSearchCursor() {
        return searchCursor;
    }
    public synchronized ArrayList<ShelfBook> getBookHolders() {

        return bookHolders;
    }
    /**
     * Sorts a clone, so bookHolders keeps its order; bookHolders must be non-null, since clone is
     * called on it directly.
     */
    public synchronized ArrayList<ShelfBook> sortByKey(final String key) {
        ArrayList<ShelfBook> obs = (ArrayList<ShelfBook>) bookHolders.clone();
        Collections.sort(obs, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByKeyPosition((ShelfBook) lhs, (ShelfBook) rhs);
            }

            // Each side's position is the smallest non-negative index among three: the key in
            // bookName, the uppercased key in namePinYin, and the key in searchPinYin; it is -1
            // when none match. For indexes 3, -1 and 1 the position is 1. Items with no match sort
            // first, and equal positions keep list order because Collections.sort is stable.
            public int compareByKeyPosition(ShelfBook lhs, ShelfBook rhs) {
                int lPosition = -1;
                int lNamePosition = lhs.bookName == null ? -1 : lhs.bookName.indexOf(key);
                int lPYPosition = lhs.namePinYin == null ? -1 : lhs.namePinYin.indexOf(key.toUpperCase());
                int lQPPosition = lhs.searchPinYin == null ? -1 : lhs.searchPinYin.indexOf(key);
                lPosition = lNamePosition;
                // && binds tighter than ||, so a pinyin hit replaces the current value only when
                // it is earlier or nothing was found yet.
                if (lPosition == -1 || lPosition > lPYPosition && lPYPosition != -1)
                    lPosition = lPYPosition;
                if (lPosition == -1 || lPosition > lQPPosition && lQPPosition != -1)
                    lPosition = lQPPosition;

                int rPosition = -1;
                int rNamePosition = rhs.bookName == null ? -1 : rhs.bookName.indexOf(key);
                int rPYPosition = rhs.namePinYin == null ? -1 : rhs.namePinYin.indexOf(key.toUpperCase());
                int rQPPosition = rhs.searchPinYin == null ? -1 : rhs.searchPinYin.indexOf(key);
                rPosition = rNamePosition;
                if (rPosition == -1 || rPosition > rPYPosition && rPYPosition != -1)
                    rPosition = rPYPosition;
                if (rPosition == -1 || rPosition > rQPPosition && rQPPosition != -1)
                    rPosition = rQPPosition;

                return lPosition - rPosition;
            }
        });
        return obs;
    }

    /**
     * Removes only the first entry whose uuid equals path; the loop breaks right away because
     * removal shifts later indexes and makes size stale.
     */
    public synchronized void removeByFilePath(String path) {
        int size = bookHolders == null ? 0 : bookHolders.size();
        for (int i = 0; i < size; i++) {
            ShelfBook bh = bookHolders.get(i);
            if (bh.uuid.equals(path)) {
                bookHolders.remove(i);
                break;
            }
        }
    }
    /**
     * After this, getBookHolders returns null until the next runSearch.
     */
    public synchronized void reset() {
        bookHolders = null;
    }
}
