/*
 * Stores ideas fetched for books in the serverIdea table of the idea database and reads them back
 * as ServerIdea objects. A shared singleton gives the base DAO the table name, columns and index,
 * and maps beans to rows. The bean's sortOrder goes into the book-id column, replyCount into the
 * chapter-id column, and a JSON form of avatarFrame into EXT2; on reading, EXT2 also supplies the
 * like, author, VIP and level fields. Queries return ideas for one paragraph, for a position
 * range, or grouped by chapter and then position. Deletes remove ideas by book, chapter, paragraph
 * or range. As in the count table, isPercent true is stored as 0.
 */
package app.idea;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.bean.ServerIdea;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ServerIdeaTable extends BaseDao {
    public static final String TABLE = "serverIdea"; // 表名
    public static final String BOOK_ID = "bookId"; // 唯一标识一本书
    public static final String CHAPTER_ID = "chapterId";// 标志章节 位置 id
    public static final String GROUP_ID = "groupid";// 标志段落 位置 id
    public static final String CIRCLE_ID = "circleid";// 圈子id
    public static final String TOPIC_ID = "topicId";
    public static final String CONTENT = "content";// 想法
    public static final String NICK_NAME = "nickName";
    public static final String USER_ID = "userId";
    public static final String IS_PERCENT = "isPercent";
    public static final String UNIQUE_CHECK = "uniquecheck";
    public static final String AVATAR = "avatar";// 头像
    public static final String AVATAR_FRAME = "avatarFrame";
    public static final String EXT1 = "ext1";
    public static final String EXT2 = "ext2";

    /**
     * Created eagerly, so getInstance returns this same object to every caller.
     */
    private static ServerIdeaTable INSTANCE = new ServerIdeaTable();

    public static ServerIdeaTable getInstance() {
        return INSTANCE;
    }

    @Override
    protected BaseDBAdapter getDatabase() {
        return IdeaDatabase.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getFieldDefinitions() {
        // fromCursor looks columns up by name, so entries here can be reordered without changing
        // how rows are read.
        ArrayList<DBAdapter.ColumnDef> ret = new ArrayList<>();
        ret.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        ret.add(new DBAdapter.ColumnDef(BOOK_ID, "integer"));
        ret.add(new DBAdapter.ColumnDef(CHAPTER_ID, "integer"));
        ret.add(new DBAdapter.ColumnDef(GROUP_ID, "DOUBLE(0, 17)"));
        ret.add(new DBAdapter.ColumnDef(CIRCLE_ID, "text"));
        ret.add(new DBAdapter.ColumnDef(TOPIC_ID, "text"));
        ret.add(new DBAdapter.ColumnDef(CONTENT, "text"));
        ret.add(new DBAdapter.ColumnDef(NICK_NAME, "text"));
        ret.add(new DBAdapter.ColumnDef(USER_ID, "text"));
        ret.add(new DBAdapter.ColumnDef(IS_PERCENT, "integer"));
        ret.add(new DBAdapter.ColumnDef(UNIQUE_CHECK, "text"));
        ret.add(new DBAdapter.ColumnDef(AVATAR, "text"));
        ret.add(new DBAdapter.ColumnDef(EXT1, "text"));
        ret.add(new DBAdapter.ColumnDef(EXT2, "text"));
        return ret;
    }

    @Override
    public String getIndexSql() {
        // The index on book id and flag matches the leading conditions of the queries and chapter
        // deletes below.
        return "CREATE INDEX IF NOT EXISTS " + getTableName() + "_bookId_isPercent ON " + getTableName() + "(" + BOOK_ID + "," + IS_PERCENT + ")";
    }

    @Override
    public long upsert(Object obj) {
        return updateRow((ServerIdea) obj);
    }

    @Override
    public long save(Object obj) {
        // Delegates to the inherited insertRow, because this class defines no insertRow of its
        // own.
        return insertRow(obj);
    }

    @Override
    public Object readFromCursor(Cursor cursor) {
        return fromCursor(cursor);
    }

    @Override
    public ContentValues toContentValues(Object obj) {
        return toContentValues((ServerIdea) obj);
    }

    public ContentValues toContentValues(ServerIdea bean) {
        ContentValues values = new ContentValues();
        // sortOrder is written to the book-id column and replyCount to the chapter-id column.
        // fromCursor reads them back into the same fields, and queryGroupedIdeas keys chapters by
        // replyCount.
        values.put(BOOK_ID, bean.sortOrder);
        values.put(CHAPTER_ID, bean.replyCount);
        values.put(GROUP_ID, bean.groupId);
        values.put(USER_ID, bean.userId);
        values.put(CIRCLE_ID, bean.circle_id);
        values.put(TOPIC_ID, bean.topic_id);
        values.put(CONTENT, bean.remark);
        values.put(NICK_NAME, bean.nickName);
        values.put(UNIQUE_CHECK, bean.unique);
        values.put(AVATAR, bean.userIcon);
        // true is stored as 0 and false as 1; the fixed 0 and 1 in the two paragraph queries below
        // rely on this.
        values.put(IS_PERCENT, bean.isPercent ? 0 : 1);
        // floor goes into the text column EXT1, and fromCursor reads it back with getInt.
        values.put(EXT1, bean.floor);
        // avatarFrame must be non-null here or toJson throws. Its JSON in EXT2 is what fromCursor
        // later uses to restore liked, likeNum, isAuthor, is_vip and level.
        values.put(EXT2, bean.avatarFrame.toJson());
        return values;
    }

    public ServerIdea fromCursor(Cursor cursor) {
        ServerIdea bean = new ServerIdea();
        // Each column is found by name with getColumnIndex, so reads do not depend on the column
        // order.
        bean.sortOrder = cursor.getInt(cursor.getColumnIndex(BOOK_ID));
        bean.replyCount = cursor.getInt(cursor.getColumnIndex(CHAPTER_ID));
        bean.groupId = cursor.getDouble(cursor.getColumnIndex(GROUP_ID));
        bean.topic_id = cursor.getString(cursor.getColumnIndex(TOPIC_ID));
        bean.remark = cursor.getString(cursor.getColumnIndex(CONTENT));
        bean.nickName = cursor.getString(cursor.getColumnIndex(NICK_NAME));
        bean.userId = cursor.getString(cursor.getColumnIndex(USER_ID));
        bean.unique = cursor.getString(cursor.getColumnIndex(UNIQUE_CHECK));
        bean.userIcon = cursor.getString(cursor.getColumnIndex(AVATAR));
        String str = cursor.getString(cursor.getColumnIndex(EXT2));
        // fromJson is called on the avatarFrame a new ServerIdea already holds. It runs before the
        // lines below copy fields out of it.
        bean.avatarFrame.fromJson(str);
        bean.circle_id = cursor.getString(cursor.getColumnIndex(CIRCLE_ID));
        bean.isPercent = cursor.getInt(cursor.getColumnIndex(IS_PERCENT)) == 0;
        bean.floor = cursor.getInt(cursor.getColumnIndex(EXT1));
        // These fields have no columns of their own and are taken from the avatarFrame parsed out
        // of EXT2.
        bean.liked = bean.avatarFrame.liked;
        bean.likeNum = bean.avatarFrame.likeNum;
        bean.isAuthor = bean.avatarFrame.isAuthor;
        bean.is_vip = bean.avatarFrame.isVip;
        bean.level = bean.avatarFrame.level;
        return bean;
    }

    public long deleteRow(ServerIdea bean) {
        return 0;
    }

    public long updateRow(ServerIdea bean) {
        return 0;
    }

    /**
     * 根据图书id，章节id,组id范围 查询数据
     */
    public ArrayList<ServerIdea> queryByPercentRange(int bookId, Integer chapterId, Double fromGroupId, Double toGroupId) {
        ArrayList<ServerIdea> list = null;
        // Returns null when the chapter or either bound is missing.
        if (chapterId == null || fromGroupId == null || toGroupId == null) {
            return list;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("select * from ").append(getTableName());
        sb.append(" where ").append(BOOK_ID).append(" = ").append(bookId);
        // Fixed to 0, so only rows saved with isPercent true match. Both bounds are inclusive: 0.2
        // to 0.5 returns positions 0.2, 0.35 and 0.5.
        sb.append(" and ").append(IS_PERCENT).append("=").append(0);
        sb.append(" and ").append(CHAPTER_ID).append("=").append(chapterId);
        sb.append(" and ").append(GROUP_ID).append(">=").append(fromGroupId);
        sb.append(" and ").append(GROUP_ID).append("<=").append(toGroupId);
        // queryList gives an empty list when nothing matches and null only when the query itself
        // fails.
        list = queryList(sb.toString());
        return list;
    }

    /**
     * 根据图书id，章节id,组id 查询数据
     */
    public ArrayList<ServerIdea> queryByParagraph(int bookId, Integer chapterId, Double groupId) {
        ArrayList<ServerIdea> list = null;
        if (chapterId == null || groupId == null) {
            return list;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("select * from ").append(getTableName());
        sb.append(" where ").append(BOOK_ID).append(" = ").append(bookId);
        // Fixed to 1, so only rows saved with isPercent false match; the position is compared for
        // exact equality with the double written out as text.
        sb.append(" and ").append(IS_PERCENT).append("=").append(1);
        sb.append(" and ").append(CHAPTER_ID).append("=").append(chapterId);
        sb.append(" and ").append(GROUP_ID).append("=").append(groupId.doubleValue());
        list = queryList(sb.toString());
        return list;
    }

    /**
     * Runs a raw SELECT and maps each row through fromCursor. The list is created after rawQuery
     * succeeds, so a failing query returns null and a failure mid-loop returns the rows read so
     * far; the cursor is closed in every case.
     */
    private ArrayList<ServerIdea> queryList(String sql) {
        ArrayList<ServerIdea> list = null;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            list = new ArrayList<ServerIdea>();
            while (cursor.moveToNext()) {
                ServerIdea bean = fromCursor(cursor);
                list.add(bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        return list;
    }

    /**
     * 查询出来的数据，返回图章，段，数据
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<ServerIdea>>> queryGroupedIdeas(int bookId, boolean isPercent, Integer... chapterId) {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<ServerIdea>>> datas = null;
        // With no chapter ids, the whole block is skipped and null is returned.
        if (chapterId != null && chapterId.length != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            int length = chapterId.length;
            for (int i = 0; i < length; i++) {
                sb.append(chapterId[i]).append(",");
            }
            // Removes the trailing comma; ids 3 and 7 become "(3,7)".
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
            Cursor cursor = null;
            try {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("select * from ").append(getTableName());
                stringBuffer.append(" where ").append(BOOK_ID).append("=").append(bookId);
                stringBuffer.append(" and ").append(IS_PERCENT).append("=").append(isPercent ? 0 : 1);
                stringBuffer.append(" and ").append(CHAPTER_ID).append(" in ").append(sb.toString());
                stringBuffer.append(" order by ").append(CHAPTER_ID);
                stringBuffer.append(",").append(GROUP_ID);
                String sql = stringBuffer.toString();
                cursor = getDatabase().rawQuery(sql, null);
                // Created only after rawQuery returns, so a failed query yields null and a failure
                // mid-loop yields the partly built map.
                datas = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<ServerIdea>>>();
                int currentChapter = -1;
                double currentGroup = -1;
                ConcurrentHashMap<Double, ArrayList<ServerIdea>> chapterMap = null;
                ArrayList<ServerIdea> list = null;
                while (cursor.moveToNext()) {
                    ServerIdea bean = fromCursor(cursor);
                    // The chapter key is replyCount, read from the chapter-id column. Sorting
                    // keeps each chapter's rows together, so a change starts a new inner map and
                    // resets the position tracker.
                    if (currentChapter != bean.replyCount) {
                        currentChapter = bean.replyCount;
                        currentGroup = -1;
                        chapterMap = new ConcurrentHashMap<Double, ArrayList<ServerIdea>>();
                        datas.put(bean.replyCount, chapterMap);
                    }
                    // A new list starts whenever the position changes within a chapter: rows at
                    // 2.0, 2.0 and 3.5 give 2.0 -> two ideas and 3.5 -> one.
                    if (currentGroup != bean.groupId) {
                        currentGroup = bean.groupId;
                        list = new ArrayList<ServerIdea>();
                        chapterMap.put(bean.groupId, list);
                    }
                    // Each row is added to the list most recently opened for its position.
                    list.add(bean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Util.close(cursor);
            }
        }
        return datas;
    }

    /**
     * bookIds is inserted into the IN clause as given, so it must already be a comma-separated id
     * list such as "12,15"; a null or empty string deletes nothing.
     */
    public void deleteByBookIds(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        try {
            getDatabase().execSQL("delete from " + getTableName() + " where " + BOOK_ID + " in (" + bookIds + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteByBookId(int bookid) {
        try {
            String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookid;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null chapter entries are skipped when the IN list is built; a null or empty list returns
     * without deleting.
     */
    public void deleteByChapters(int bookid, boolean isPercent, ArrayList<Integer> chapterId) {
        if (chapterId == null || chapterId.size() == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        int length = chapterId.size();
        for (int i = 0; i < length; i++) {
            Integer cid = chapterId.get(i);
            if (cid != null) {
                sb.append(cid.intValue()).append(",");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("delete from ").append(getTableName());
            stringBuffer.append(" where ").append(BOOK_ID).append("=").append(bookid);
            stringBuffer.append(" and ").append(IS_PERCENT).append("=").append(isPercent ? 0 : 1);
            stringBuffer.append(" and ").append(CHAPTER_ID).append(" in ").append(sb.toString());
            String sql = stringBuffer.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the ideas at exactly one position of one chapter for the given flag; a null position
     * deletes nothing.
     */
    public void deleteByParagraph(int bookid, boolean isPercent, int chapterId, Double groupIds) {
        if (groupIds == null) {
            return;
        }
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("delete from ").append(getTableName());
            stringBuffer.append(" where ").append(BOOK_ID).append("=").append(bookid);
            stringBuffer.append(" and ").append(IS_PERCENT).append("=").append(isPercent ? 0 : 1);
            stringBuffer.append(" and ").append(CHAPTER_ID).append(" = ").append(chapterId);
            stringBuffer.append(" and ").append(GROUP_ID).append(" = ").append(groupIds);
            String sql = stringBuffer.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The lower bound is exclusive and the upper inclusive, unlike queryByPercentRange: 0.2 to 0.5
     * removes 0.35 and 0.5 but keeps 0.2. A null bound deletes nothing.
     */
    public void deleteByParagraphRange(int bookid, boolean isPercent, int chapterId, Double fromGroupId, Double toGroupId) {
        if (fromGroupId == null || toGroupId == null) {
            return;
        }
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("delete from ").append(getTableName());
            stringBuffer.append(" where ").append(BOOK_ID).append("=").append(bookid);
            stringBuffer.append(" and ").append(IS_PERCENT).append("=").append(isPercent ? 0 : 1);
            stringBuffer.append(" and ").append(CHAPTER_ID).append(" = ").append(chapterId);
            stringBuffer.append(" and ").append(GROUP_ID).append("> ").append(fromGroupId);
            stringBuffer.append(" and ").append(GROUP_ID).append("<= ").append(toGroupId);
            String sql = stringBuffer.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every idea of the book, under either flag, whose chapter is not listed; null entries
     * are skipped, and a null or empty list returns without deleting.
     */
    public void deleteExcludingChapters(int bookid, ArrayList<Integer> chapterId) {
        if (chapterId == null || chapterId.size() == 0) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        int length = chapterId.size();
        for (int i = 0; i < length; i++) {
            Integer cid = chapterId.get(i);
            if (cid != null) {
                sb.append(cid.intValue()).append(",");
            }
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("delete from ").append(getTableName());
            stringBuffer.append(" where ").append(BOOK_ID).append("=").append(bookid);
            stringBuffer.append(" and ").append(CHAPTER_ID).append(" not in ").append(sb.toString());
            String sql = stringBuffer.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
