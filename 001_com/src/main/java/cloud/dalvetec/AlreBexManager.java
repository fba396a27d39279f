/*
 * Manages the local table of cloud-shelf books held by AlreBexDb: a lazily created singleton that
 * counts, pages, lists, searches and hides book rows. On init it reconciles the on-device cloud.db
 * file with a per-user backup copy. countBooks and searchBooks skip rows whose status is 1. init
 * should run before searchBooks, because it rewrites the search query to add newest-first
 * ordering. close drops both the database handle and the singleton, so the next getInstance builds
 * a fresh manager.
 */
package cloud.dalvetec;

import android.database.Cursor;

import app.bookshelf.FileUtils;
import cloud.AlreBexDb;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlreBexManager {

    private AlreBexManager() {
    }

    private static AlreBexManager instance = null;

    /**
     * Double-checked creation: the inner null test stops two threads that both saw null from each
     * building an instance.
     */
    public static AlreBexManager getInstance() {

        if (instance == null) {
            synchronized (AlreBexManager.class) {
                if (instance == null) {
                    instance = new AlreBexManager();
                }
            }
        }
        return instance;
    }
    /**
     * Closes the shared database and clears the singleton, so a later getInstance returns a new
     * manager whose query is the unordered default until init runs again.
     */
    public  void close(){
        AlreBexDb.getInstance().close();
        instance = null;
    }

    /**
     * Template for String.format, where %%%s%% renders as %keyword%, giving LIKE substring
     * matches. The fifth placeholder receives only the keyword's first character (see
     * searchBooks), so the last clause needs pinyinall to contain the whole keyword while pinyin
     * need only contain its first character.
     */
    private String query = "select * from " + AlreBexDb.getTableName()
            + " where status <> 1"
            + " and (author like '%%%s%%' or name like '%%%s%%'"
            + " or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%'))";

    /**
     * Returns 0 when the cursor is null or empty or the query throws, and the cursor is closed in
     * every case.
     */
    public int countBooks() {
        String condition = " where status <> 1";
        int count = 0;
        Cursor cursor = null;
        try{
            String sql = "select count(*) from " + AlreBexDb.getTableName() + condition;
            cursor = AlreBexDb.getInstance().execRawQuery(sql);
            if (cursor != null && cursor.moveToFirst()){
                count = cursor.getInt(0);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            Util.close(cursor);
        }
        return count;
    }

    public void saveBooks(List<AlreBex> books){

        AlreBexDb.getInstance().saveBooks(books);
    }

    /**
     * If cloud.db exists but lacks the book table, it is backed up under a name built from the
     * table's user and deleted, then the current account's backup is copied in. If cloud.db is
     * missing, only the restore runs.
     */
    public void init() {


        File innerDBFile = new File(PATH.getDataBaseDir() + "cloud.db");
        if (innerDBFile.exists()) {

            boolean hasTable = AlreBexDb.getInstance().tableExists(AlreBexDb.getTableName());//内部数据库存在的情况下没有表
            if (!hasTable) {
                // Backup must come before restore, because backupDb closes the database and
                // deletes cloud.db, which clears the way for the copy.
                backupDb(innerDBFile);

                restoreDb(innerDBFile);

            }
        } else {
            restoreDb(innerDBFile);
        }
        // Runs after any restore, so a restored file is purged of outdated hidden rows too.
        AlreBexDb.getInstance().deleteOutdatedHiddenBooks();
        // From here on, searches return matches newest first by updatetime.
        query = "select * from " + AlreBexDb.getTableName()
                + " where status <> 1"
                + " and (author like '%%%s%%' or name like '%%%s%%'"
                + " or pinyin like '%%%s%%' or (pinyinall like '%%%s%%' and pinyin like '%%%s%%')) order by updatetime desc";
    }

    public List<AlreBex> queryBooks(int startIndex, int count) {
        return AlreBexDb.getInstance().getBooksPage(startIndex, count);
    }

    public Cursor queryCursor(){
        return AlreBexDb.getInstance().queryBooksByUpdateTime();
    }

    /**
     * Reads every row from queryBooksByUpdateTime, in cursor order, into a list sized to the row
     * count. Returns null rather than an empty list when the cursor is null or has no rows.
     */
    public List<AlreBex> getAllBooks() {

        Cursor cursor = AlreBexDb.getInstance().queryBooksByUpdateTime();
        if (cursor != null && cursor.getCount() > 0) {
            new SimpleDateFormat("yyyy/MM");
            Date date = new Date();
            AlreBex book;
            List<AlreBex> result = new ArrayList<AlreBex>(cursor.getCount());
            while (cursor.moveToNext()) {
                book = AlreBexDb.cursorToBook(cursor);
                date.setTime(book.mUpdateTime);
                result.add(book);
            }
            return result;
        }
        return null;

    }

    /**
     * Delegates to the database's listing sorted by pinyin.
     */
    public List<AlreBex> getRecentBooks(){
        return AlreBexDb.getInstance().getBooksSortedByPinyin();
    }

    /**
     * Walks the cursor by position from 0 to size-1. The result stays null when the cursor is null
     * or empty, so callers must handle null instead of an empty list.
     */
    public List<AlreBex> getBoughtBooks(boolean isFromBuy) {
        Cursor cursor = AlreBexDb.getInstance().queryBooksByPurchase(isFromBuy);
        int size = cursor != null ? cursor.getCount() : 0;
        List<AlreBex> result = null;
        if (size > 0) {
            result = new ArrayList<AlreBex>(cursor.getCount());
            for (int i = 0; i < size; ++i) {
                cursor.moveToPosition(i);
                AlreBex book = AlreBexDb.cursorToBook(cursor);
                result.add(book);

            }

        }

        return result;
    }

    /**
     * Returns null for a null or empty keyword, for no matches, and when the query throws; the
     * cursor is closed on every path.
     */
    public List<AlreBex> searchBooks(String keyWord) {
        List<AlreBex> result = null;
        if (keyWord == null || "".equals(keyWord)) {
            return result;
        }
        Cursor cursor = null;
        try {
            // escape quotes so the keyword stays inside the SQL string literals
            String safeKeyWord = keyWord.replace("'", "''");
            // Quotes are doubled before formatting. Example: keyword it's becomes it''s in the
            // first four placeholders, and the fifth gets just i.
            String sql = String.format(query, safeKeyWord, safeKeyWord, safeKeyWord, safeKeyWord,
                    String.valueOf(keyWord.charAt(0)).replace("'", "''"));
            cursor = AlreBexDb.getInstance().execRawQuery(sql);
            result = AlreBexDb.cursorToBooks(cursor);
            if (result == null || result.size() <= 0) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        return result;
    }

    /**
     * Starts from getAllBooks and removes each entry matching a bookid from the shelf's booklist
     * table. Returns the full list when the shelf is empty, and null when getAllBooks returned
     * null.
     */
    public List<AlreBex> getBooksNotOnShelf(){
       List<AlreBex> result = null;
       Cursor cursor = null;
        try {
            result = getInstance().getAllBooks();
            String sql = "select bookid from booklist";
            cursor = DBAdapter.getInstance().execRawQuery(sql);
            if (cursor!=null&&cursor.getCount()>0){
                List<AlreBex> shelfBookList = new ArrayList<AlreBex>();
                while (cursor.moveToNext()){
                    AlreBex book = new AlreBex();
                    book.mBookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                    shelfBookList.add(book);
                }
                if (result != null && shelfBookList != null){
                    // removeAll compares through AlreBex.equals against placeholder objects that
                    // carry only mBookId.
                    result.removeAll(shelfBookList);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        return result;
    }

    /**
     * Passes the id string unchanged to markBooksHidden and returns its success flag.
     */
    public boolean removeBooks(String bookIds) {
        return AlreBexDb.getInstance().markBooksHidden(bookIds);
    }

    /**
     * Closes the database before copying so the file is not held open, then removes cloud.db
     * through the app context.
     */
    private void backupDb(File innerDBFile) {
        File outDBFile = new File(PATH.getBackupDir() + AlreBexDb.getDbFileName(AlreBexDb.getInstance().getUserNameFromTableName()));
        AlreBexDb.getInstance().close();
        FileUtils fileUtils = new FileUtils();
        fileUtils.copyTree(innerDBFile, outDBFile);
        APP.getAppContext().deleteDatabase("cloud.db");
    }

    /**
     * Copies the current account's backup into place. If the restored file still has no book
     * table, the database is closed, cloud.db is deleted and the backup is removed, leaving an
     * empty start. Nothing happens when no backup exists or the copy fails.
     */
    private void restoreDb(File innerDBFile) {
        File outDBFile = new File(PATH.getBackupDir() + AlreBexDb.getDbFileName(Account.getInstance().getUserName()));
        if (outDBFile.exists()) {
            FileUtils fileUtils = new FileUtils();
            boolean restoreSucc = fileUtils.copyTree(outDBFile, innerDBFile);
            if (restoreSucc) {
                boolean hasTable = AlreBexDb.getInstance().tableExists(AlreBexDb.getTableName());
                if (!hasTable) {
                    AlreBexDb.getInstance().close();
                    APP.getAppContext().deleteDatabase("cloud.db");
                    outDBFile.delete();
                }
            }
        }
    }
}
