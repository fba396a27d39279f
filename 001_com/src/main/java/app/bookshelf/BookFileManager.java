/*
 * Deletes or renames a book on disk together with its derived cache and cover files, and keeps its
 * database record in step. Both methods derive the cache path by appending ".cache" to
 * PATH.getBookCachePathName and the cover path from PATH.getCoverPathName, both keyed on the full
 * book path, so these paths are computed from the old path before any file is touched.
 */
package app.bookshelf;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

/**
 * 一本图书包含书籍文件 cache文件 封面文件
 *
 */
public final class BookFileManager {

    private DBAdapter dbAdapter;

    public BookFileManager() {
        this.dbAdapter = DBAdapter.getInstance();
    }

    /**
     * 删除一本图书。连同数据库中的图书信息一块删除。
     *
     * @param path 图书全路径
     * @return 如果删除成功，返回true；否则返回false
     */
    public boolean deleteBookAndFiles(final String path) {
        boolean bSucess = false;
        String cache = PATH.getBookCachePathName(path) + ".cache";
        String cover = PATH.getCoverPathName(path);

        // The returned result reflects only the database delete; the three file deletions after it
        // are attempted regardless, and their outcomes are ignored.
        bSucess = dbAdapter.deleteBook(path);
        FILE.delete(path);
        FILE.delete(cover);
        FILE.delete(cache);
        return bSucess;
    }

    /**
     * 重命名图书文件和cache文件，并更新数据库中的文件名。
     *
     * @param oldFullPath 以前的图书全路径
     * @param newFullPath 新的图书全路径
     * @return 重命名结果成功，返回true；重命名结果失败，返回false
     */
    public boolean renameBook(String oldFullPath, String newFullPath) {
        boolean result;

        String old_cache = PATH.getBookCachePathName(oldFullPath) + ".cache";
        String cache = PATH.getBookCachePathName(newFullPath) + ".cache";

        String cover = PATH.getCoverPathName(oldFullPath);
        // Queried under the old path before the rename. If no record exists, a successful file
        // rename alone makes the method return true.
        BookItem bookItem = dbAdapter.queryBook(oldFullPath);
        result = FILE.rename(oldFullPath, newFullPath);
        // The cache file is moved only if the book file itself moved, and the cache rename's own
        // result is not checked.
        if (result) {
            FILE.rename(old_cache, cache);
        }
        if (bookItem != null && result) {
            bookItem.setFileName(newFullPath);
            int ret = dbAdapter.updateBook(bookItem);

            // When a record exists, the database update decides the final result: a positive row
            // count means success, so a successful file rename with a failed update returns false.
            if (ret > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

}
