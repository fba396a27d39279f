package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.LocalBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.LinkedList;

public class DBAdapter extends BaseDBAdapter
{
    public static int STATIC_KEY_SHELF_ITEM_ID = -1;
    public static int STATIC_KEY_SHELF_ITEM_TYPE = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_CLASS = -1;
    private static DBAdapter instance;
    private static int cachedColumnIndex = -1;
    private static int bookIdColumnIndex = -1;

    /**
     * Returns every booklist row as a BookItem. The list is empty, never null, when there are no
     * rows or the query fails.
     */
    public ArrayList<BookItem> queryALLBook()
	{
		ArrayList<BookItem> sigleResult = new ArrayList<BookItem>();
		String sql = "select * from booklist";
		Cursor cursor = null;
		try
		{
			cursor = DBAdapter.getInstance().execRawQuery(sql);
			if (cursor != null && cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
					// Each item starts with an empty path, which fillBookItem then replaces with
					// values from the cursor row.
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
			// The cursor is closed whatever happens, including when reading a row throws.
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return sigleResult;
	}

    public void updateHighLightTable()
    {
    	// Any SQL failure is swallowed, so the caller cannot tell whether the cleanup ran. Because
    	// the delete runs before the update, a failure in the update can leave duplicates removed
    	// but keys unset.
    	try {
			// Keeps only the newest row (highest id) for each bookid, positionstart and
			// positionend triple, so the uniquecheck values written next cannot collide between
			// duplicates.
			String dSql = "delete from highlight where id not in(select maxid from (select max(id) as maxid,bookid,positionstart,positionend"
					+" from highlight group by bookid,positionstart,positionend) b)";
			execSQL(dSql);
			// Only rows whose uniquecheck is still NULL are filled, so running this again leaves
			// rows set earlier unchanged. uniquecheck is the plain concatenation of the three
			// values with no separator. Every filled row gets the same style value, the current
			// time in milliseconds.
			String sql = "update highlight set uniquecheck = bookid || positionstart || positionend ,style = "+System.currentTimeMillis()+" where uniquecheck is NULL";
			execSQL(sql);
		} catch (Exception e) {
		}
    }



    /**
     * Builds the CREATE TABLE statement for shelfitem. "if not exists" lets it run on every start
     * without failing once the table exists. The seven item_ext_txt columns are spare text slots;
     * item_ext_txt1 holds a folder's pinyin.
     */
    public static String getSQLCreateShelfItem()
    {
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
        // The comma is added based on the list position, so it relies on the list holding no null
        // entries; all entries are filled in just above.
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

    /**
     * Only select is bound into QUERY_SHELFITEM_BOOKS; order and objects are not used.
     */
    public Cursor queryShelfItemBooks(String select, String order, String[] objects)
    {
        Cursor folderCursor = null;
        // The caller owns the returned cursor and must close it.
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
            // Returns null if the query throws; otherwise the caller must close the cursor. Type 2
            // marks folder rows.
            folderCursor = rawQuery("select  * from shelfitem where shelfItemType == 2", null);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return folderCursor;
    }

    public Cursor queryShelfAllBooks()
    {
        // Type 1 rows are books placed directly on the shelf, ordered by their shelf position.
        Cursor cursor = rawQuery("select * from shelfitem where shelfItemType == 1 order by shelfItemOrder", null);
        return cursor;
    }

    /**
     * 查询某一分类的所有图书,不包含最近和书架文件夹下的图书
     */
    public Cursor queryShelfInFolderItemsByClass(String folderName)
    {
        // Type 3 rows are books inside a folder, and shelfItemClass holds the folder name.
        String queryAllItemSql = "select * from shelfitem where shelfItemClass== ? and shelfItemType == 3";
        Cursor c = rawQuery(queryAllItemSql, new String[] { folderName });
        return c;
    }
    
    public String[] queryStoreBookIdsByClass(String folderName)
    {
        // Joins booklist to shelfitem through x.id = y.shelfItemId and filters on booklist.class,
        // not on shelfItemClass.
        String queryAllItemSql = "select bookid from booklist x,shelfitem y where class== ? and shelfItemType == 3 and x.id = y.shelfItemId and bookid > 0";
        Cursor c = rawQuery(queryAllItemSql, new String[] { folderName });
        int index = 0;
        // Returns an empty array rather than null when nothing matches. Only rows with a bookid
        // greater than 0 are collected.
        String[] bookIds = new String[0];
        if (c != null && c.getCount() > 0)
        {
            try {
                // The array is sized from getCount(), so each row fills exactly one slot. If the
                // loop throws, the slots it did not reach stay null.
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
        // Same rows as queryShelfInFolderItemsByClass, sorted by their position inside the folder.
        String queryAllItemSql = "select * from shelfitem where shelfItemClass== ? and shelfItemType == 3 order by shelfItemOrderInFolder";
        Cursor c = rawQuery(queryAllItemSql, new String[] { folderName });
        return c;
    }

    
    /**
     * True once at least one folder row has this name. A query error yields false.
     */
    public boolean queryIfExisClassNameFolder(String className)
    {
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

    /**
     * Lists folder names in table order; duplicate names are kept as they are.
     */
    public LinkedList<String> queryAllClassfy()
    {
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
        // The fixed arguments are bound in the order the placeholders of
        // QUERY_ALL_BOOK_WITHOUT_CATEGORY expect, so they must not be reordered.
        folderCursor = rawQuery(QUERY_ALL_BOOK_WITHOUT_CATEGORY, new String[] { "\u5168\u90e8\u56fe\u4e66", "\u4e66\u67b6",
                "\u5168\u90e8\u5206\u7c7b", "", "-1", "0" });
        return folderCursor;
    }

    public int queryShelfOrderById(long shelfItemId)
    {
        int result = -1;
        // The id is a long, so it is concatenated straight into the SQL text. Returns -1 when
        // there is no such row.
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
        // Clears the three bookshelf tables one after another with no transaction, so a failure
        // partway can leave them out of step.
        delete("booklist", null, null);
        delete("shelfitem", null, null);
        delete("book_ext", null, null);
    }

    public int queryFirstOrder()
    {
        // If the shelf has no books (type 1) or folders (type 2), the result stays 1000000. A
        // query error returns -1 instead, so callers can tell an empty shelf from a failure.
        int result = 1000000;
        // The ascending sort puts the smallest order first, and only that first row is read. Items
        // inside folders (type 3) are left out.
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
        // Returns -1 both when the shelf has no books or folders and when the query fails.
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
        // Returns the smallest in-folder order for the named folder, or -1 when the folder is
        // empty or the query fails.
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

    /**
     * Returns null when no shelfitem row has this id or the query fails.
     */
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
                // Column indexes are looked up once and cached in static fields, keyed only by
                // column name. This depends on every "select *" from shelfitem returning the same
                // column layout.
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
            // A null cursor is reported as "not present".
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
                // Returns null both when there is no row and when the stored class is NULL.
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
        // Folder names come back in shelf order. The second selected column only serves the sort
        // and is not read.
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
        // Returns an empty string when no booklist row has this path.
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
        // Reads the shelf order of the folder row with this name; only the first match is used.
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
        // Empty or null names are skipped. Every other name is passed to deleteFolderIfIsEmpty,
        // which decides whether the folder goes.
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
        // resId is appended directly to the end of QUERY_BOOK_WITH_HOLDER, so that query must end
        // just before the id value.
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
        // This is an upsert done in two steps without a transaction. The row is inserted only when
        // no row with this shelfItemId was updated.
        if (count <= 0)
        {
            insert("shelfitem", null, value);
        }
    }

    public long insertShelfItemFolder(String shelfItemClass, int shelfItemOrder)
    {
        ContentValues value = new ContentValues();
        // A folder row has no backing book, so its id and its position inside a folder are both
        // stored as -1. Its identity is its class name.
        value.put("shelfItemId", -1);
        value.put("shelfItemType", 2);
        value.put("shelfItemOrder", shelfItemOrder);
        value.put("shelfItemOrderInFolder", -1);
        value.put("shelfItemClass", shelfItemClass);

        // The pinyin of the folder name goes into item_ext_txt1. updateShelfItemAll refreshes it
        // whenever an item is stored as type 2, so both places must use the same conversion.
        String quanPin = SearchLocalBookUtil.getPinYin(shelfItemClass);
        value.put("item_ext_txt1", quanPin);
        long result = insert("shelfitem", null, value);
        return result;
    }

    public int updateShelfOrderInFolder(long shelfItemId, int shelfItemOrderInFolder)
    {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        // These update methods splice the numeric id into the where clause, so they need no bound
        // arguments.
        int result = update("shelfitem", values, "shelfItemId="
                + shelfItemId, null);
        return result;
    }

    public int updateBookClass(long shelfItemId, String newClassName)
    {
        ContentValues values = new ContentValues();
        values.put("class", newClassName);
        int result = update("booklist", values, "id="
                + shelfItemId, null);
        return result;
    }

    public int updateBookClassMagazine(int shelfItemId, String newClassName)
    {
        // Collects the booklist ids whose book_ext resource_id matches and moves all of them into
        // the new class with a single update.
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
                // Removes the trailing comma, so "(3,5," becomes "(3,5)".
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
        // Only folder rows (type 2) carry pinyin, so a rename through this method keeps
        // item_ext_txt1 in step with the class name.
        if (shelfItenType == 2)
        {
            String quanPin = SearchLocalBookUtil.getPinYin(shelfItemClass);
            values.put("item_ext_txt1", quanPin);
        }
        int result = update("shelfitem", values, "shelfItemId="
                + shelfItemId, null);
        return result;
    }

    public int updateShelfItemFolderQuanPin(String className, String quanPin)
    {
        ContentValues values = new ContentValues();
        values.put("item_ext_txt1", quanPin);
        // Matches only folder rows, since type 2 is passed as the string "2".
        int result = update("shelfitem", values,
                "shelfItemClass = ?  and shelfItemType  = ? ", new String[] { className,
                        String.valueOf(2) });
        return result;
    }

    public int updateShelfOrderById(long shelfItemId, int newShelfOrder)
    {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrder", newShelfOrder);
        int result = update("shelfitem", values, "shelfItemId="
                + shelfItemId, null);
        return result;
    }

    public void updateShelfOrderByBookId(int bookId, int newShleforder)
    {
        // The new order is concatenated into the SQL text, while bookId is passed as a bound
        // argument.
        String sql = "update shelfitem set shelfItemOrder = " + newShleforder
                + " where shelfItemId =  ( select id from shelfitem,booklist where shelfItemId = id and bookid = ?)";
        Object[] obj = { bookId };
        execSQL(sql, obj);
    }

    /**
     * Holds one column name and its SQL type, used when building CREATE TABLE text.
     */
    public static class ColumnDef
    {
        public String columnName;

        public String columnType;

        public ColumnDef(String columnName, String columnType)
        {
            this.columnName = columnName;
            this.columnType = columnType;
        }
    }
}
