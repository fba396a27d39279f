package com.torbedor.iReader.DB;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.idea.ParagraphIdeaDao;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ChapterHighLightHolder;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class DBAdapter extends BaseDBAdapter {
	private static DBAdapter instance;
	private static int cachedIndexE = -1;
	private static int bookIdColumnIndex = -1;

	public static class ColumnDef {

		public String columnName;
		public String columnType;

		public ColumnDef(String name, String type) {
			this.columnName = name;
			this.columnType = type;
		}
	}

	/**
	 * 根据书籍id查找书籍信息
	 *
	 * @param bookID 书籍id
	 * @return
	 */
	@Deprecated
	public BookItem queryBookID(int bookID) {
		// Each lookup first purges booklist rows whose path is null, so calling a query also
		// changes the table.
		String sql = "delete from booklist where path is null";
		getInstance().execSQL(sql);

		Cursor cursor = null;
		BookItem item = null;
		try {
			cursor = query("booklist", null, "bookid=" + bookID, null,
					null, null, null);
			// Only the first matching row is used when several books share this bookid.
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
		// A bookID of 0 or an empty path returns null without touching the table.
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
		// "id AS _id" exposes the row id under the name _id, which Android cursor adapters expect.
		String[] colums = new String[] { "id AS _id", "name", "path",
		"coverpath", "bookid", "coverusedef", "type",
		"downstatus", "downurl", "downtotalsize", "shelfweight",
		"shelfcandel", "shelfhide", "newchapcount", "autoorder",
		"readlasttime", "readpercent", "class", "bookstatus",
		"author", "readsummary", "pinyin","readposition", "ext_txt3", "ext_int1", "isbn"};
		
		// Defaults to most recently read first. The caller owns the returned cursor and must close
		// it; it is null if the query throws.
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
		// A style of 0 means no timestamp yet, so the current time is used. Color 0 falls back to
		// the same default used by every update path.
		highlight.style = highlight.style == 0 ? System.currentTimeMillis() : highlight.style;// 自动设置时间
		highlight.color = (highlight.color == 0) ? -36352 : highlight.color;

		long id = -1;

		synchronized (this) {
			id = insert("highlight", null, toContentValues(highlight));
		}

		// insert returns -1 on failure. Only a stored highlight gets its idea linked through
		// notesId, the row id just created.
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
		// Always overwrites style with the current time, so an edit counts as the newest change.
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
		return updateHighLightByPostion(highlight, true);
	}

	public int updateHighLightByPostion(BookHighLight highlight, boolean timeUpdate) {
		if (timeUpdate) {
			highlight.style = System.currentTimeMillis();
		}
		highlight.color = (highlight.color == 0) ? -36352 : highlight.color;

		int updateCount = 0;
		try {
			// Matches on the position pair only, not bookid, so the same positions in another book
			// are updated too. This path is not synchronized, unlike insertHighLight and
			// updateHighLight.
			updateCount = update("highlight", toContentValues(highlight),
					"positionstart= ? and positionend = ?", new String[] {
							 highlight.positionS, highlight.positionE
					});

			if (highlight.mIdea != null) {
				ParagraphIdeaDao.getInstance().updateIdea(highlight.mIdea);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return updateCount;
	}

	private ContentValues toContentValues(BookHighLight highlight) {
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
		// The unique key joins bookId, positionS and positionE with no separator.
		// queryHighLightByUnique matches this with bookid followed by "_" and then the two
		// positions, so the unique values passed there must be built with that same layout.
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
		// Deletes the highlight first, then removes its ideas by noteid. Errors from the idea
		// table are swallowed, so the return value reflects only the highlight delete.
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
		int delCount = delete("highlight", "bookid=" + bookid, null);

		try {
			// Idea rows are matched by ideaBookId. They are removed even when no highlight rows
			// matched.
			delete("paragrahIdea", 
					"ideaBookId=" + bookid, null);
		}
		catch (Exception e) {
		}

		return delCount > 0;
	}

	/**
	 * Clears highlights only, and leaves the paragrahIdea rows in place.
	 */
	public boolean deleteHighLightAll() {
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
		// Returns null on failure with no log, and the caller must close the cursor.
		Cursor cursor = null;
		try {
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
		return queryHighLightByKeyID(highlightID, true);
	}
	
	/*
	 * 只关联查 noteid
	 */
	public BookHighLight queryHighLightByKeyID(long highlightID, boolean withOther) {
		BookHighLight hl = null;
		Cursor c = null;
		// Without paragrahIdea, or when withOther is false, only the highlight row is read, so the
		// returned object carries no idea data.
		if (isTBExist("paragrahIdea") && withOther) {
			String sql = "select * from (select * from highlight where id="+ highlightID + ") a left join paragrahIdea b on a.id=b.noteid";
			c = rawQuery(sql, null);
		} else {
			c = query("highlight", null, "id=" + highlightID, null, null,
					null, "style DESC");
		}

		// rawQuery and query exceptions are not caught here, so c is used without a null check.
		// The later null check happens only after c has already been dereferenced.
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
	public long queryNoteIdByUnique(String pStart, String pEnd) {
		BookHighLight hl = null;
		Cursor c = null;
		{
			String sql = "select * from (select * from highlight where positionstart = ?"
					+ " and positionend = ?"
					+ ") a left join paragrahIdea b on a.id=b.noteid";
			c = rawQuery(sql, new String[] { pStart, pEnd });
		}

		if (c.moveToFirst()) {
			hl = new BookHighLight();
			queryHighLight(hl, c);
		}
		
		if (c != null) {
			c.close();
		}
		// Returns 0 when no highlight matches or none has a joined idea, and only the first
		// matching row is used.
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

		// Joins on x.bookid=y.id, the booklist row id, while filtering on y.bookid, the online
		// book id, so the argument and the stored highlight bookid are different identifiers.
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
		// An empty array yields "id in ()". The ids are numeric, so they are concatenated without
		// binding.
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
		String where1 = " where bookid=" + bookid;
		
		return queryHighLightsList(where1, null);
	}

	public ArrayList<BookHighLight> queryHighLightsList(long bookid, boolean flag, int chapterId,int paragraphId) {
		// When flag is true, remark!="" also drops rows whose remark is NULL, since a comparison
		// with NULL is not true in SQL.
		String where1 = " where bookid=" + bookid + (flag ? " and remark!=\"\"" : "");
		String where2 = " where chapterId=" + chapterId + " and paragraphId=" + String.valueOf(paragraphId);

		return queryHighLightsList(where1, where2);
	}
	
	/**
	 * where1 and where2 are raw SQL fragments that must start with " where". where2 filters the
	 * joined rows and is ignored when paragrahIdea does not exist. A null or empty fragment means
	 * no filter.
	 */
	public ArrayList<BookHighLight> queryHighLightsList(String where1, String where2) {
		if (TextUtils.isEmpty(where1)) {
			where1 = "";
		}
		
		if (TextUtils.isEmpty(where2)) {
			where2 = "";
		}
		
		ArrayList<BookHighLight> lists = new ArrayList<BookHighLight>();
		Cursor cs = null;
		try {
			String sql;

			if (isTBExist("paragrahIdea")) {

				sql =  "select * from (select * from highlight " + where1
						 + ") a left join paragrahIdea"
						 + " b on a.id=b.noteid" + where2;
			}
			else {
				sql = "select * from highlight " + where1;
			}
			cs = rawQuery(sql, null);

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
		String where1 = " where bookid=" + bookid;
		// Picks highlights whose idea has no chapter, including highlights with no idea row at
		// all, since the left join leaves chapterId null. Returns null if the query fails before
		// the list is created.
		String where2 = " where chapterId is null or chapterId=0";
		ArrayList<BookHighLight> lists = null;
		Cursor cs = null;
		try {
			String sql;

			if (isTBExist("paragrahIdea")) {
				sql = "select * from (select * from highlight " + where1
						 + ") a left join paragrahIdea"
						 + " b on a.id=b.noteid" + where2
						 + " order by chapterId,paragraphId";
			}
			else {
				sql = "select * from highlight " + where1;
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
		String where1 = " where bookid=" + bookid;
		String where2 = " where chapterId !=0 ";
		ArrayList<BookHighLight> lists = null;
		HashMap<Integer, HashMap<Double, ChapterHighLightHolder>> result = null;
		boolean withIdea = false;
		Cursor cs = null;
		
		try {
			String sql;

			if (isTBExist("paragrahIdea")) {
				withIdea = true;
				sql = "select * from (select * from highlight " + where1
						 + ") a left join paragrahIdea"
						 + " b on a.id=b.noteid" + where2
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
					// Rows with no joined idea or with chapterId 0 are skipped, so they never
					// appear in the map.
					if (h.mIdea != null && h.mIdea.chapterId != 0) {
						if (chapterId != h.mIdea.chapterId) {
							chapterId = h.mIdea.chapterId;
							table = new HashMap<Double, ChapterHighLightHolder>();
							result.put(chapterId, table);
						}
						
						// The paragraph holder is not reset when the chapter changes. If a new
						// chapter starts with the same paragraphId as the last row of the previous
						// chapter, that row goes into the previous chapter's holder.
						if (paragraphId != h.mIdea.paragraphId) {
							paragraphId = h.mIdea.paragraphId;
							tmp = new ChapterHighLightHolder();
							table.put(paragraphId, tmp);
						}
						
						// Only reached when the first row's paragraphId equals the initial 0, so
						// the comparison above did not create a holder.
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

}
