/*
 * DAO for paragraph ideas in the paragrahIdea table of the main DBAdapter database. It extends the
 * raw BaseDao, so the overridden hooks take Object and cast it to ParagraphIdeaBean. Updates,
 * deletes and lookups all match rows by note id rather than by the autoincrement ideaid key. Beans
 * are written through toValues and read back through parseCursor, which returns null on any read
 * failure.
 */
package app.idea;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.BaseDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ParagraphIdeaDao extends BaseDao {
    public static final String TABLE_NAME = "paragrahIdea";
    public static final String COLUMN_IDEA_ID = "ideaid";
    public static final String COLUMN_NOTE_ID = "noteid";
    public static final String COLUMN_CHAPTER_ID = "chapterId";
    public static final String COLUMN_CHAPTER_NAME = "chapterName";
    public static final String COLUMN_PARAGRAPH_ID = "paragraphId";
    public static final String COLUMN_PARAGRAPH_OFFSET = "paragraphOffset";
    public static final String COLUMN_NOTES_TYPE = "notesType";
    public static final String COLUMN_IDEA_BOOK_ID = "ideaBookId";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_EXT2 = "ext2";
    public static final String COLUMN_EXT3 = "ext3";

    /**
     * Created eagerly at class load, so getInstance needs no locking and always returns this same
     * object.
     */
    private static ParagraphIdeaDao INSTANCE = new ParagraphIdeaDao();


    public static ParagraphIdeaDao getInstance() {
        return INSTANCE;
    }

    /**
     * Uses the shared DBAdapter instance, not IdeaDatabase.
     */
    @Override
    protected BaseDBAdapter getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getFieldDefinitions() {

        ArrayList<DBAdapter.ColumnDef> columnDefs = new ArrayList<DBAdapter.ColumnDef>();
        // ideaid is the autoincrement key; toValues never writes it, so the database assigns it on
        // insert.
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_IDEA_ID, PRIMARY_KEY_TYPE));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_NOTE_ID, "integer"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_ID, "integer"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_NAME, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_PARAGRAPH_ID, "integer"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_PARAGRAPH_OFFSET, "integer"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_NOTES_TYPE, "integer"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_IDEA_BOOK_ID, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_VERSION, "integer"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_EXT2, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_EXT3, "text"));

        return columnDefs;
    }

    /**
     * Throws ClassCastException when given anything other than a ParagraphIdeaBean.
     */
    @Override
    public ContentValues toContentValues(Object bean) {
        return toValues((ParagraphIdeaBean) bean);
    }

    /**
     * Maps every column except ideaid and ext3, and stores floor in the ext2 column. The same
     * values serve both insert and update, so an update rewrites all of these columns.
     */
    public ContentValues toValues(ParagraphIdeaBean idea) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTE_ID, idea.notesId);
        values.put(COLUMN_IDEA_BOOK_ID, idea.bookId);
        values.put(COLUMN_NOTES_TYPE, idea.noteType);
        values.put(COLUMN_CHAPTER_ID, idea.chapterId);
        values.put(COLUMN_CHAPTER_NAME, idea.chapterName);
        values.put(COLUMN_PARAGRAPH_ID, idea.paragraphId);
        values.put(COLUMN_PARAGRAPH_OFFSET, idea.paragraphOffset);
        values.put(COLUMN_VERSION, idea.versionId);
        values.put(COLUMN_EXT2, idea.floor);
        return values;

    }

    /**
     * Reads each column by name; a missing column gives index -1, the read throws, and the method
     * returns null instead of a partly filled bean. Each successful parse also logs the floor
     * value.
     */
    public ParagraphIdeaBean parseCursor(Cursor cursor) {
        ParagraphIdeaBean idea = null;
        try {
            idea = new ParagraphIdeaBean();
            idea.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_IDEA_BOOK_ID));
            idea.notesId = cursor.getLong(cursor.getColumnIndex(COLUMN_NOTE_ID));
            idea.noteType = cursor.getInt(cursor.getColumnIndex(COLUMN_NOTES_TYPE));
            idea.chapterId = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_ID));
            idea.chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));
            idea.paragraphId = cursor.getDouble(cursor.getColumnIndex(COLUMN_PARAGRAPH_ID));
            idea.paragraphOffset = cursor.getInt(cursor.getColumnIndex(COLUMN_PARAGRAPH_OFFSET));
            idea.versionId = cursor.getInt(cursor.getColumnIndex(COLUMN_VERSION));
            idea.floor = cursor.getInt(cursor.getColumnIndex(COLUMN_EXT2));
            LOG.I("ParagraphIdeaBean", "ParagraphIdeaBean idea.floor:" + idea.floor);
        } catch (Exception e) {
            e.printStackTrace();
            idea = null;
        }
        return idea;
    }

    @Override
    public long save(Object idea) {
        return deleteIdea((ParagraphIdeaBean) idea);
    }

    @Override
    public Object readFromCursor(Cursor cursor) {
        return parseCursor(cursor);
    }

    /**
     * Backs BaseDao.insertIfNew and saveList; a returned row count of 0 is what makes insertIfNew
     * insert instead.
     */
    @Override
    public long upsert(Object bean) {
        return updateIdea((ParagraphIdeaBean) bean);
    }

    /**
     * Updates every row whose noteid equals the bean's notesId and returns how many changed; a
     * null bean or a failed update returns 0.
     */
    public long updateIdea(ParagraphIdeaBean paragraphIdeaBean) {
        long result = 0;
        if (paragraphIdeaBean == null) {
            return result;
        }
        try {
            String whereClause = COLUMN_NOTE_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(paragraphIdeaBean.notesId)};
            ContentValues values = toValues(paragraphIdeaBean);
            result = getDatabase().update(TABLE_NAME, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 按笔记id删除想法
     */
    public long deleteIdea(ParagraphIdeaBean idea) {
        // Returns -1 if the delete throws, including for a null bean, and otherwise the number of
        // rows removed; the exception is dropped without logging.
        long result = -1;
        try {
            String whereClause = COLUMN_NOTE_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(idea.notesId)};
            result = getDatabase().delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the first row with this note id, or null when none matches or the query fails; the
     * cursor is closed in every case.
     */
    public ParagraphIdeaBean findByNoteId(long notesId) {
        Cursor cursor = null;
        ParagraphIdeaBean bookMark = null;
        try {
            String selection = COLUMN_NOTE_ID + "=?";
            String[] selectionArgs = new String[]{String.valueOf(notesId)};
            cursor = getDatabase().query(TABLE_NAME, null, selection, selectionArgs,
                    null, null, null);
            // If several rows share the note id, only the first one the query returns is parsed.
            if (cursor.moveToFirst()) {
                bookMark = parseCursor(cursor);
            }
        } catch (Exception e) {
        } finally {
            Util.close(cursor);
        }
        return bookMark;
    }

}
