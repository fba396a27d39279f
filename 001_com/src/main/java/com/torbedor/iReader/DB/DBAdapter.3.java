package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import com.torbedor.iReader.PDF.ui.BookmarkDatabase;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import java.util.LinkedList;

public class DBAdapter extends BaseDBAdapter {
    private static DBAdapter instance;

    public static class ColumnDef {
        public String columnName;
        public String columnType;

        public ColumnDef(String colName, String colType) {
            columnName = colName;
            columnType = colType;
        }
    }

    private static int cachedIndexE = -1;
    private static int bookIdColumnIndex = -1;
    private static int cachedIndexJ = -1;

    /**
     * Moves the item to the front by giving it one less than the current first order. A type 1
     * item moves itself; a type 3 item moves within its folder and then moves the whole folder to
     * the front.
     */
    public void pushBookToFirstOrder(long id) {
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
            cursor = getInstance().execRawQuery(str.toString());
            if (cursor != null && cursor.moveToNext()) {
                int shelfItemType = cursor.getInt(cursor.getColumnIndex("shelfItemType"));
                int order = cursor.getInt(cursor.getColumnIndex("shelfItemOrder"));
                int orderInFolder = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
                String className = cursor.getString(cursor.getColumnIndex("shelfItemClass"));

                if (shelfItemType == 1) {
                    // Skips the update when the item is already first, so repeated calls do not
                    // keep lowering the order.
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
        ContentValues yValues = new ContentValues();
        yValues.put("ext_txt3", book.getPinYinALL());
        int ret = this.update("booklist", yValues, "id=" + book.mID, null);

        return ret;
    }

	public void updateClass(String oldClassName, String newClassName) {
		Object[] obj = { newClassName, oldClassName };
		String str = "update booklist set class = ? where class = ?";
		execSQL(str, obj);
	}
	
    /**
     * Removes the booklist row first and cleans up the shelf, magazine, class, extra info and
     * manager records only when a row was really deleted. Note that book is dereferenced under
     * ret, which relies on queryBook having found the same row.
     */
    public boolean deleteBook(long bookId) {
    	boolean ret = false;
    	BookItem book = queryBook(bookId);
    	
    	if(book != null)
    	{
    		deletePdfBook(book.mFile);
    	}			
        // One list is passed so clearInvalidClass can drop the class if this was its last book.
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
	
    /**
     * The row id and class are read before the delete, because the shelf and class cleanup below
     * need them after the row is gone.
     */
    public boolean deleteBookByBookId(int bookId) {
    	boolean ret = false;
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
    
    /**
     * The shelf manager entry is removed while the row is still being read, before the delete is
     * known to succeed.
     */
    public boolean deleteBook(String path) {      
        boolean ret = false;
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
	    // PDF bookmarks and annotations are removed for the path even when no booklist row
	    // matched.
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
    	// The extension match ignores case, so ".PDF" files are covered too.
    	if (!TextUtils.isEmpty(path) && path.toLowerCase().endsWith(".pdf"))
	    {
			BookmarkDatabase.getInstance().deleteBookmarksByFile(path);
			BookmarkDatabase.getInstance().deleteAnnotationDrawings(path);
	    }	
    }
    
    /**
     * Type 2 rows stand for a whole folder and are moved by class name; all other types are moved
     * by shelf item id.
     */
    private void reorderShelfItem(int type, long id, String className, int startOrder) {
        if (type == 2) {
            updateShelfOrderByClass(className, startOrder);
        } else {
            updateShelfOrderById(id, startOrder);
        }
    }

    public boolean checkBookShelfTable() {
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
                cursor = rawQuery(sql0.toString(), null);

                // An empty shelf table or empty booklist is reported as false without any repair.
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

            String sql1 = "select id from booklist";
            LinkedList<Long> bookIDList = new LinkedList<Long>();

            try {
                cursor = rawQuery(sql1, null);

                if (cursor == null || cursor.getCount() <= 0) {
                    return false;
                }

                while (cursor.moveToNext()) {
                    // The id is read as int and widened, so ids above the int range would not
                    // match shelf ids read with getLong.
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
            // Orders are handed out downward (new front items get first order minus one), so once
            // they approach 10000 every row is renumbered upward from 1000000 to leave room again.
            if (startOrder <= 10000) {
                isReOrderFlag = true;
                startOrder = 1000000;
            }
            
            StringBuilder shelfItemShouldDel = new StringBuilder();
            // The loop stops one short of the last row, so the final shelf item is never checked
            // for a missing book nor renumbered; the tail check below handles the last row
            // separately.
            for (int i = 0; i < idArr.length - 1; i++) {
                // Shelf ids of -1 are kept; any other id with no booklist row is collected for
                // deletion as a comma-separated list.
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
                            // Without a full renumber, orders must strictly increase in cursor
                            // order; a row at or below the running value is bumped to one past it,
                            // e.g. orders 500, 500, 700 become 500, 501, 700.
                            if (orderArr[i] <= startOrder) {
                                startOrder++;
                                reorderShelfItem(typeArr[i], idArr[i], classNameArr[i], startOrder);
                            } else {
                                // A gap is kept as is, and the running value jumps to this row's
                                // order so later rows are compared against it.
                                startOrder = orderArr[i];
                            }
                        }
                    }
                }
            }

            if (shelfItemShouldDel.length() > 0) {
                // Drops the trailing comma added after each id.
                String str = shelfItemShouldDel.substring(0, shelfItemShouldDel.length() - 1);
                StringBuilder sql6 = new StringBuilder("delete from ");
                sql6.append("shelfitem");
                sql6.append(" where ").append("shelfItemId").append(" in (");
                sql6.append(str).append(")");
                getInstance().execSQL(sql6.toString());
            }

            reorderClassItems();

            // The last row, the highest order, is expected to be the type 5 item at order
            // 100000000 with class "书架"; if not, it is rebuilt from the single booklist row of
            // type 13.
            if (!(typeArr[typeArr.length - 1] == 5
                    && orderArr[orderArr.length - 1] == 100000000
                    && "书架".equals(classNameArr[classNameArr.length - 1]))) {
                long nativeChapterId = -1;
                String sql12 = "select id from booklist where type == 13";

                try {
                    cursor = rawQuery(sql12, null);

                    // Requires exactly one type 13 book; zero or several makes the check report
                    // failure without rewriting the tail item.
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
                    updateShelfItemAll(nativeChapterId, "书架", -1, 100000000, 5);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void reorderFolderShelfItems(Cursor cursor) {
        int count = cursor.getCount();
        long[] idArr = new long[count];
        int[] orderInFolderArr = new int[count];
        int i = 0;
        while (cursor.moveToNext()) {
            idArr[i] = cursor.getLong(cursor.getColumnIndex("shelfItemId"));
            orderInFolderArr[i] = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
            i++;
        }

        // Row order comes from the cursor, which is sorted by in-folder order, so the first row
        // gives the lowest value; an empty cursor never reaches here because the caller handles
        // it.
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

    /**
     * A folder whose class has no member items left is deleted as a type 2 shelf row; every other
     * folder has its in-folder order renumbered.
     */
    private void reorderClassItems() {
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
                getInstance().execSQL(sql.toString());
            }
        }
    }

    /**
     * Column names must match the booklist schema exactly; getColumnIndex returns -1 for an
     * unknown name. The DRM token is read from "publishdate" and the publisher from "pubisher".
     */
    private void fillBookItem(BookItem mf, Cursor cursor) {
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

    /**
     * Every queryBook variant first deletes rows with a null path, so a lookup also changes the
     * table.
     */
    public BookItem queryBook(long bookItemId) {
        BookItem book = null;
        Cursor cursor = null;

        String sql = "delete from booklist where path is null";
        getInstance().execSQL(sql);

        try {
            cursor = query("booklist", null, "id=" + bookItemId, null, null, null, null);
            // Only the first matching row is used; a null cursor throws, is caught, and the method
            // returns null.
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
            // This matches on either value, so a row found by bookid may have a different path.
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
}
