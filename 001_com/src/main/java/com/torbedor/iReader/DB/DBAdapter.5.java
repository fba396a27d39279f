package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;

import app.idea.ParagraphIdeaDao;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.online.OnlineHistoryItem;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DBAdapter extends BaseDBAdapter
{
	public static class ColumnDef
	{
		public String	columnName;
		public String	columnType;
		
		public ColumnDef(String name, String type)
		{
			columnName = name;
			columnType = type;
		}
	}
	
	private static DBAdapter instance;
	private static int cachedColumnIndex = -1;
	private static int bookIdColumnIndex = -1;
	
	// 转义 SQL 字符串字面量中的单引号
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	public void queryHighLight(BookHighLight highLight, Cursor cursor)
	{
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
		
		// The same row also carries the paragraph idea columns, so the cursor must come from a
		// query that includes them.
		highLight.mIdea = ParagraphIdeaDao.getInstance().parseCursor(cursor);
	}
	
	public static String getSQLCreateDownloadList()
	{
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
			// The comma is skipped only after the last index. A null entry at the end would leave
			// a trailing comma, so entries must be non-null.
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
		// A true result means at least one row with this path was removed. The path is UNIQUE, so
		// at most one row matches.
		return delete("download", "path =?", new String[] { filePathName }) > 0;
	}
	
	public Cursor queryDownload(String select, String order)
	{
		String[] columns = new String[] { "_id", "type",
				"path", "name",
				"url", "image_url",
				"file_size", "status",
				"size_str" };
		
		if (order == null)
		{
			// The default ordering is by insertion id, oldest first.
			order = "_id";
		}
		
		Cursor cursor = query("download", columns, select, null, null, null, order);
		return cursor;
	}
	
	//批量下载列表

	public static String getSQLCreateBatchDownloadList()
	{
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
		// Both ids must match, so only one chapter of a book is removed.
		return delete("batchdownload", "bookId =? AND chapterId = ?",
				new String[]{String.valueOf(bookId), String.valueOf(chapterId)}) > 0;
	}
	
	//历史列表
	public static String getSQLCreateHistoryList()
	{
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
		// itemID is a long and is joined into the text, so no quoting is needed.
		return delete("history", "_id=" + itemID, null) > 0;
	}
	
	public boolean deleteHistory(String info)
	{
		return delete("history", "info =?", new String[] { info }) > 0;
	}
	
	public Cursor queryHistory(String select, String order)
	{
		String[] columns = new String[] { "_id", "info"};
		
		if (order == null)
		{
			// The default order is newest first.
			order = "_id desc";
		}
		
		Cursor cursor = query("history", columns, select, null, null, null, order);
		return cursor;
	}
	
	//书籍详情
	public String getSQLCreateExtraTable() {
	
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
			// Returns null on a failed query or an exception, and an empty list if there are no
			// rows. Callers must handle both.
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

		boolean flag = false;
		Cursor cursor = null;
		try {
			String whereClause = "bookid="
					+ bookId;
			cursor = query("extra", null, whereClause, null, null, null,
					null);
			if (cursor != null) {
				// Any single matching row is enough to report that the bookid exists.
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
		// Zero or negative ids are refused before touching the table.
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
		ArrayList<BookExtraInfo> listBook = null;
		Cursor cursor = null;
		try {
			boolean fuzzzyIsEmpty = StringUtil.isEmpty(fuzzyStr);
			boolean publisherEmpty = StringUtil.isEmpty(publisherStr);
			boolean categoryEmpty = StringUtil.isEmpty(categoryNameStr);
		
			// Each filter is added only when non-empty, and the " AND " after one is added only if
			// a later filter follows. If all three are empty, the text ends in a bare " WHERE ",
			// which is not valid SQL; the query then fails and the result is null.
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
					// Empty values are skipped, but the trailing-comma check uses the cursor
					// position. So if the last row has an empty publisher, the string still ends
					// with a comma.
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
				// The output is a single-quoted JSON-like string built by concatenation. A
				// publisher or category that itself contains a quote or comma is not escaped and
				// changes its shape.
				sortInfo = "{'publishers':'"+ sb_publishers.toString() +"',"+"'categorys':'"+sb_sorts.toString()+"'}";
				// Returns from inside try; the finally block still closes the cursor.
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
				BookItem book = queryBookID(info.bookId); 
				if(book!=null){  
						// A row is written only for a book that is still on the booklist and
						// either has its file on disk or counts as a downloaded cartoon.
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
						// This is an upsert keyed on bookid: update first, and insert only when no
						// row matched. This keeps one row per bookid as long as all writes come
						// through here.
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
		// A null or empty list is a no-op. Each item's failure is caught inside
		// updateOrinsertExtraTable, so the rest still run.
		if(extraInfoList != null && extraInfoList.size() > 0) {
			for(BookExtraInfo info : extraInfoList){
				    updateOrinsertExtraTable(info);
			}
		}
	}
	public boolean tableIsExist(String tableName){
        boolean result = false;
        if(tableName == null){
            return false;
       }
        Cursor cursor = null;
        try {
            // Checks sqlite_master for a table of this name. The name is trimmed and quote-escaped
            // because it is spliced into the text.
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
			// Book name and user are both required to match. A null value is passed through
			// escapeSql as null and becomes the text 'null'.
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
		Cursor cursor = null;
		try
		{
			// Errors are swallowed and give null, so every caller here checks the cursor for null
			// first.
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
		String preVersion = SPHelper.getInstance().getString("iReader_version", "");
		// Runs only when the stored version differs from the current app version. An unset value
		// "" always differs, so a first run rewrites too.
		if (!preVersion.equals(Device.APP_UPDATE_VERSION))
		{
			Cursor cursor = this.query("booklist", null, null, null, null, null, null);
			// Every booklist row is read into a BookItem and written back through updateBook,
			// which recomputes its stored fields. A null cursor here would throw before the null
			// check below.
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
		// The id is aliased to _id so the cursor can feed adapters that expect an _id column.
		// Default ordering is most recently read first.
		String[] columns = new String[] { "id AS _id", "name", "bookid", "path", "coverpath", "type", "coverusedef", "readposition", "readpercent" };
		
		if (order == null)
		{
			order = "readlasttime desc";
		}
		
		Cursor cursor = query("booklist", columns, whereClause, param, null, null, order);
		return cursor;
	}
}
