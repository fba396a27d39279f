package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import com.torbedor.iReader.Entrance.UrlSchemeHandler;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;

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

	private static int	cachedIndexE		= -1;

	private static DBAdapter	instance	= null;

	@Override
	public synchronized void close()
	{
		if (mDB != null)
		{
			mDB.close();
			// The singleton is cleared only when a database was open, so the next caller gets a
			// new adapter.
			instance = null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// MARK
	// ////////////////////////////////////////////////////////////////////////////

	public synchronized long insertBookMark(BookMark mark)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("markbookid", mark.mBookID);
		initialValues.put("marksummary", mark.mSummary);
		initialValues.put("markposition", mark.mPositon);
		initialValues.put("markpercent", mark.mPercent);
		initialValues.put("markstyle", mark.mStyle);
		initialValues.put("marktime", mark.mDate);
		// The unique key is the book id followed directly by the position text, e.g. book 12 at
		// position "345" gives "12345"; the existence check below builds it the same way.
		initialValues.put("uniquecheck", mark.mBookID+mark.mPositon);

		return insert("marklist", null, initialValues);
	}
	
	public boolean queryByUniQuecheckBookMarkExsit(long bookId,String postion) {
		Cursor c = query("marklist", null, "uniquecheck =?", new String[] { bookId+postion }, null, null,null);
		// The cursor is not closed here.
		return c.getCount()>0 ? true : false;
	}

	public int updateBookMark(BookMark mark)
	{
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
		return delete("marklist", "id=" + markId, null) > 0;
	}
	
	public boolean deleteBookMarks(ArrayList<BookMark>  marks)
	{
		StringBuilder builder = new StringBuilder();
		for (BookMark mark : marks) {
			builder.append(mark.mID).append(",");
		}
		// Drops the trailing comma, e.g. ids 3 and 7 give "3,7"; an empty list leaves "id in ()".
		if (builder.length()>0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return delete("marklist", "id in (" + builder.toString()+ ")", null) > 0;
	}

	public boolean deleteBookMarkByBookId(long bookId)
	{
		return delete("marklist", "markbookid=" + bookId, null) > 0;
	}

	public boolean deleteBookMarkAll()
	{
		return delete("marklist", null, null) > 0;
	}

	public boolean deleteBookMark(long bookId, String pos)
	{
		// The position is bound as an argument, while the book id is concatenated into the clause.
		return delete("marklist", "markbookid=" + bookId + " and markposition = ?", new String[] { pos }) > 0;
	}

	public Cursor queryBookMarks(long bookId)
	{
		Cursor c = query("marklist", null, "markbookid=" + bookId, null, null, null, null);

		return c;
	}

	public ArrayList<BookMark> queryBookMarksA(long bookId)
	{
		Cursor cursor = null;

		ArrayList<BookMark> co = new ArrayList<>();
		// Newest bookmarks come first.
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
			// Closing happens only after a full read; if an exception is thrown earlier, the
			// cursor is left open and the list holds whatever rows were read before the error.
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return co;
	}

	public BookMark queryBookMarksByKeyId(long id)
	{
		Cursor cursor = query("marklist", null, "id=" + id, null, null, null, null);
		BookMark bookMark = null;
		// Returns null when no row has this id.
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
	
		// A book without a file path is never stored; -1 matches the insert-failure value.
		if (null == book || TextUtils.isEmpty(book.mFile))
		{
			return -1L;
		}
		if (book.mName != null)
		{
			// Title brackets are stripped before storing, so stored names never contain them.
			book.mName = book.mName.replace("《", "").replace("》", "");
		}
		
		// A one-time flag per bookid: when set, the source is forced to 5 and the flag is removed,
		// so only the next insert of that id is marked.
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

				SPHelper.getInstance().setInt(String.valueOf(book.mResourceId), book.mBookID);
			}

			// New books go in front of the current first shelf item by taking one less than the
			// lowest order; when that lookup returns 100000000 the base resets to 1000000, so the
			// book gets 999999.
			int order = queryFirstOrder();
			if (order == 100000000)
				order = 1000000;
			insertShelfItem(result, 1, order - 1, -1, "书架");
			// Office imports are reported with an upper-case type label; unknown office types keep
			// the default "doc".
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
		// Runs even when the insert failed; a result of -1 fails the newId > 0 guard inside
		// deleteDuplicatePaths, so nothing is deleted in that case.
		deleteDuplicatePaths(result, book.mBookID); 
		UrlSchemeHandler.reportShareJoin(book.mBookID, book.mName);
		return result;
	}
	
	// 删除同一bookid下其他不在存储目录中的重复书籍
	private void deleteDuplicatePaths(long newId, int bookId)
	{
	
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
			// The row just inserted is excluded so it is never deleted as its own duplicate.
			dumplicatPath.remove(newId);
			for (String tepPath:dumplicatPath.values()){
				// Copies that live under the app storage path are kept; only duplicates stored
				// elsewhere are deleted.
				if(!tepPath.startsWith(StorageUtil.getStoragePath())){
					deleteBook(tepPath);
				} 
			}
		}
	}

	
	public synchronized long insertUpdateBook(BookItem book, int ebk3BookId)
	{
		if (null == book || TextUtils.isEmpty(book.mFile))
		{
			return -1L;
		}
		
		// A zero older id becomes -1 so the "bookid = 0" clause cannot match rows that have no id
		// assigned.
		if (ebk3BookId == 0) 
		{
			ebk3BookId = -1;
		} 
		long dbBookId =-1L;
		long ebk3DbId = -1L;
		String dbBookClass = "";
		String ebk3BookClasss = "";

		HashMap<Long, String> dumplicatPath = new HashMap<Long, String>(); 
		
		// Matches rows by the new bookid, by the older bookid, or by the same file path; the path
		// goes in as a bound argument while both ids are concatenated numbers.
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
		// When both ids have rows, the newer one's row wins: the older-id row is deleted and the
		// kept row's shelf class is carried over so the book stays in its folder.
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
			
		// Every matched row other than the one being kept is removed by path, including rows found
		// only through a matching path.
		dumplicatPath.remove(dbBookId);
		for (String tepPath:dumplicatPath.values()){
			
			deleteBook(tepPath);
		}
		
		long result = -1L;
		// dbBookId stays -1 when no row matched, so insertBook creates a fresh row; otherwise the
		// kept row is updated under its own id.
		if (dbBookId <= 0)
		{
			result = insertBook(book);
		} else
		{
			BookItem tempBook = queryBook(dbBookId);
			book.mID = dbBookId;
			if (tempBook != null)
			{
				// Keeps the cover already stored for the reused row instead of the incoming book's
				// cover.
				book.mCoverPath = tempBook.mCoverPath;
			}
			updateBook(book);
			result = dbBookId;
		}

		return result;
	}

	/**
	 * Builds the shared column set for booklist rows. The "publishdate" column holds the DRM
	 * token, and "ext_int1" holds the book source.
	 */
	private ContentValues toContentValues(BookItem book)
	{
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
			// If the class folder already exists on the shelf, the book goes in front of that
			// folder's first item. Otherwise a new folder is placed ahead of all shelf items and
			// the book is given order 1000000 inside it.
			if (queryIfExisClassNameFolder(book.mClass))// class folder is exited
			{
				int orderInFolder = queryFirstInFolderOrder(book.mClass);

				insertShelfItem(result, type, -1, orderInFolder - 1, book.mClass);// folder原来就在bookshelf表中，则直接插入即可
			} else// insertShelfItem
			{
				int folderOrder = queryFirstOrder();
				int order = folderOrder - 1;

				// 如果不存在此文件夹，则新建一个，并往里面插入此本书
				insertShelfItemFolder(book.mClass, order);// 先往书架插入文件夹
				insertShelfItem(result, type, -1, 1000000, book.mClass);// 再往folder中插入书籍
			}

		}
		return result;
	}

	/**
	 * Inserts at a shelf order chosen by the caller, not in front of the current first item.
	 */
	public long insertBookFirst(BookItem book, int order, int type)
	{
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
			insertShelfItem(result, type, order, -1, "书架");
		}
		deleteDuplicatePaths(result, book.mBookID);

		return result;
	}

	public int updateBook(BookItem book)
	{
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
			// A failed update leaves the result at -1 instead of throwing.
			result = update("booklist", initialValues, "id=" + book.mID, null);
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
		// Types 26 and 27 never trigger the extra-info request.
		if (book.mBookID>0&&!hasBookIdExist(book.mBookID)&& Account.getInstance().isLogin()&&book.mType!=26&&book.mType!=27 ){
			APP.getBooksExtraInfo(book.mBookID+"");		
		}

		return result;
	}


	public void pushFolderToFirstOrder(String className)
	{
		int folderOrderInBookShelf = queryShelfOrderByClass(className);
		int beforeOrder = queryFirstOrder();
		// Moves the folder to the front only if it is not already first, so repeated calls do not
		// keep lowering the order.
		if (folderOrderInBookShelf != beforeOrder)
		{
			int order = beforeOrder - 1;
			updateShelfOrderByClass(className, order);
		}

	}

}
