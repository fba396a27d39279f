/*
 * Static helpers for serialized-pack books. They unpack a downloaded zip into the book's
 * directory, build and check the five per-book chapter-pack task keys, and test for the book's
 * local files. They also replace an older bookshelf entry with the serialized book, and route a
 * pack action to open or re-download an epub already stored. Paths come from PATH methods keyed by
 * book ID, and book rows are read and written through DBAdapter. linkRelatedBook relies on
 * createEpubBookItem, which inserts a type 24 BookItem and then calls updateBookShelfItem to swap
 * the shelf entry.
 */
package com.torbedor.iReader.core.serializedEpub;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import app.syvetia.FeeDispatcher;
import app.syvetia.ReadOrderTaskManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 串行包相关的工具类
 * 一些判断方法
 **/
public final class SerializedEpubHelper {

    /**
     * Log tag, also used by SerializedEpubDownloadManager.
     */
    public static final String TAG = "SERIALIZEDEPUB";

    /**
     * SerializedEpubHelper 类不允许被实例化
     */
    private SerializedEpubHelper() {
        // Throwing here means even reflective construction cannot produce an instance.
        throw new AssertionError();
    }

    /**
     * 解压串行包
     *
     * @param preZipResPathName zip存放的路径
     * @param bookPathName      书path
     */
    public static boolean unzipBookPack(int bookID, String preZipResPathName, String bookPathName) {
        // Returns true only when every entry was handled without an exception. The zip at
        // preZipResPathName is deleted in the finally block whether extraction succeeded or not; a
        // null path returns before the try, so nothing is deleted then.
        boolean b = false;
        if (preZipResPathName == null)
            return b;
        try {
            // Ordinary entries land under the book's serialized directory, which is created first
            // if it is missing.
            String out_base = PATH.getSerializedEpubBookDir(bookID);
            File out = new File(out_base);
            if (!out.exists())
                out.mkdirs();

            ZipFile zfile = new ZipFile(preZipResPathName);
            Enumeration<? extends ZipEntry> zList = zfile.entries();

            ZipEntry ze = null;
            while (zList.hasMoreElements()) {
                ze = zList.nextElement();
                InputStream in = zfile.getInputStream(ze);
                // Directory and ordinary entries whose canonical path lands outside out_base are
                // skipped; their stream is closed and the loop moves on.
                if (ze.isDirectory()) {
                    File dir = new File(out_base + ze.getName());
                    if (!isInsideDir(out, dir)) {
                        in.close();
                        continue;
                    }
                    dir.setReadable(true);
                    dir.setWritable(true);
                    if (!dir.exists())
                        dir.mkdir();
                } else {
                    String path;
                    // Entries ending in ".catalog" go to the chapter-list path, and entries ending
                    // in ".zyepub" go to bookPathName, whatever folder they sit in inside the zip.
                    // These destinations come from PATH and the caller, not from the entry name,
                    // so they bypass the inside-directory check.
                    if (ze.getName().endsWith(".catalog")) {
                        path = PATH.getChapListPathName_New(bookID);
                    } else if (ze.getName().endsWith(".zyepub")) {
                        path = bookPathName;
                    } else {
                        path = out_base + ze.getName();
                        if (!isInsideDir(out, new File(path))) {
                            in.close();
                            continue;
                        }
                    }

                    File f = new File(path);
                    // An entry is written only when its destination does not exist yet, so an
                    // existing file keeps its old content. The copy uses a 1024 * 1024 = 1048576
                    // byte buffer.
                    if (!f.exists()) {
                        f.createNewFile();
                        f.setReadable(true);
                        f.setWritable(true);
                        byte[] buffer = new byte[1024 * 1024];
                        int count;
                        FileOutputStream fos = new FileOutputStream(f);
                        while ((count = in.read(buffer)) > 0) {
                            fos.write(buffer, 0, count);
                        }
                        in.close();
                        fos.close();
                    }
                }
            }
            b = true;
        } catch (Exception e) {
            // Any failure is passed to CrashHandler and makes the result false; files already
            // written by earlier entries stay on disk.
            if (e != null) {
                CrashHandler.throwCustomCrash(e);
                e.printStackTrace();
            }
            b = false;
        } finally {
            FILE.delete(preZipResPathName);
        }
        return b;
    }

    /**
     * Compares canonical paths, so ".." and links are resolved first. Example: base /x/book and
     * target /x/book/../other canonicalize to /x/book and /x/other, which fails the "/x/book/"
     * prefix test. The separator is appended so that /x/book2 does not count as inside /x/book.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    public static void openBook(String bookPathName, int id, boolean online_read) {
        // Delegates with book ID 0.
        openBook(bookPathName, 0, id, online_read);
    }

    public static void openBook(String bookPathName, int bookID, int id, boolean online_read) {
        // Nothing is sent unless APP.canBookOpen accepts the path.
        if (APP.canBookOpen(bookPathName)) {
            APP.setCurrBook(bookPathName, 3);
            Message msg = new Message();
            msg.what = 110;
            Bundle bundle = new Bundle();
            bundle.putString("BookPathName", bookPathName);
            // Converts the 1-based id to a 0-based chapter index: id 5 gives 4, and id 0 or a
            // negative id gives 0.
            bundle.putInt("ChapID", id > 0 ? id - 1 : 0);
            bundle.putInt("BookId", bookID);
            bundle.putBoolean("FromWeb", true);
            bundle.putBoolean("OnlineRead", online_read);
            msg.setData(bundle);
            APP.sendMessage(msg);
        }
    }

    /**
     * 移除所有的串行包下载任务
     */
    public static void removeAllChapPackTasks(int bookId) {
        // Cancels keys 1, 4, 2, 3 and 5 in that order. Keys use the decimal book id; for example,
        // bookId 123 gives "ChapPackDownloadTask_123_1".
        String bookId_ = "" + bookId;
        String ts1 = chapPackTaskKey1(bookId_);
        ReadOrderTaskManager.getInstance().cancelTask(ts1);
        String ts4 = chapPackTaskKey4(bookId_);
        ReadOrderTaskManager.getInstance().cancelTask(ts4);
        String ts2 = chapPackTaskKey2(bookId_);
        ReadOrderTaskManager.getInstance().cancelTask(ts2);
        String ts3 = chapPackTaskKey3(bookId_);
        ReadOrderTaskManager.getInstance().cancelTask(ts3);
        String ts5 = chapPackTaskKey5(bookId_);
        ReadOrderTaskManager.getInstance().cancelTask(ts5);
    }

    /**
     * 移除这本书后台下载的任务
     */
    public static void removeBookTasks(int bookId) {
        ReadOrderTaskManager.getInstance().cancelAllBackgroundTasks(bookId);
    }

    /**
     * 串行包任务是否存在？
     */
    public static boolean hasChapPackTasks(int bookId) {
        // Checks key 5 first, then 1, 4, 2 and 3, stopping at the first one found. The result is
        // true if any of the five keys exists.
        String bookId_ = "" + bookId;
        String ts5 = chapPackTaskKey5(bookId_);
        boolean b = ReadOrderTaskManager.getInstance().hasTask(ts5);
        if (!b) {
            String ts1 = chapPackTaskKey1(bookId_);
            b = ReadOrderTaskManager.getInstance().hasTask(ts1);
            if (!b) {
                String ts4 = chapPackTaskKey4(bookId_);
                b = ReadOrderTaskManager.getInstance().hasTask(ts4);

                if (!b) {
                    String ts2 = chapPackTaskKey2(bookId_);
                    b = ReadOrderTaskManager.getInstance().hasTask(ts2);
                    if (!b) {
                        String ts3 = chapPackTaskKey3(bookId_);
                        b = ReadOrderTaskManager.getInstance().hasTask(ts3);
                    }
                }
            }
        }
        return b;
    }

    /**
     * 串行包任务
     */
    public static String chapPackTaskKey1(String bookId_) {
        // All five builders share this format: a fixed prefix, the id string, and a suffix from 1
        // to 5. removeAllChapPackTasks and hasChapPackTasks cover all five.
        return "ChapPackDownloadTask_" + bookId_ + "_1";
    }

    public static String chapPackTaskKey2(String bookId_) {
        return "ChapPackDownloadTask_" + bookId_ + "_2";
    }

    public static String chapPackTaskKey3(String bookId_) {
        return "ChapPackDownloadTask_" + bookId_ + "_3";
    }

    public static String chapPackTaskKey4(String bookId_) {
        return "ChapPackDownloadTask_" + bookId_ + "_4";
    }

    public static String chapPackTaskKey5(String bookId_) {
        return "ChapPackDownloadTask_" + bookId_ + "_5";
    }


    /// ------------------------------检测类------------------------------

    public static boolean canStartDownload(String bookName, int bookId) {
        // True only for a non-empty name, a positive ID, and none of three local artifacts: a
        // non-empty resources directory, the chapter-list file or the book file. For example,
        // bookId 0 gives false before any file check.
        return !StringUtil.isEmpty(bookName) && bookId > 0
                && !hasSerializedResources(bookId) && !hasChapList(bookId)
                && !hasBookFile(bookName, bookId);
    }

    /**
     * SerializedEpub 是否有串行包下载的书
     *
     * @param bookID bookID
     */
    public static boolean hasSerializedResources(int bookID) {
        String bookResPathName = PATH.getSerializedEpubBookResDir(bookID);
        File file = new File(bookResPathName);
        boolean b = false;
        // A missing or empty directory counts as no resources; list() returns null when the path
        // is not a directory.
        if (FILE.isDirExist(bookResPathName)) {
            String[] files = file.list();
            if (files != null && files.length > 0) {
                b = true;
            }
        }
        return b;
    }

    /**
     * 本地是否有章节的目录列表
     *
     * @param bookID bookId
     */
    public static boolean hasChapList(int bookID) {
        return FILE.isExist(PATH.getChapListPathName_New(bookID));
    }

    /**
     * 本地是否有书籍的 ZYEPUB 文件
     */
    public static boolean hasBookFile(String bookName, int bookID) {
        // The book file is looked up inside the serialized-book directory for bookID, using the
        // name mapped by PATH.getRealSerializedepubBookName.
        String realBookName = PATH.getRealSerializedepubBookName(bookName);

        return FILE.isExist(PATH.getSerializedEpubBookDir(bookID) + realBookName);
    }

    /**
     * 有书链接书架逻辑
     */
    public static boolean linkRelatedBook(BookCatalog book, DownloadInfo downloadInfo, BookItem epubBookItem) {
        // Returns true when createEpubBookItem succeeds, or when the relBookId branch inserts
        // epubBookItem. Inserting epubBookItem in the trial branch leaves the result false. When
        // book has a positive relBookId and that branch does not return early, the result is false
        // whatever the first branch set.
        if (downloadInfo == null)
            return false;
        boolean b = false;
        int bookID = downloadInfo.bookId;
        int chapID = downloadInfo.chapterId;
        String bookName = PATH.getRealSerializedepubBookName(downloadInfo.bookName);

        String bookPathName = PATH.getSerializedEpubBookDir(bookID) + bookName;
        BookItem newBook = DBAdapter.getInstance().queryBook(bookPathName);
        // Nothing is linked when a row already exists at the serialized path.
        if (newBook != null)
            return b;

        String name_new = FILE.getExt(bookName);
        // String.replace swaps every occurrence of the extension text in the name, not only the
        // trailing one.
        name_new = bookName.replace(name_new, "epub");
        String new_path = PATH.getBookDir() + name_new;
        // 按路径和书ID查表
        newBook = DBAdapter.getInstance().queryBook(new_path, String.valueOf(bookID));
        // 查出来的书path和拼接的路径不同，使用数据库的 path
        if (newBook != null && newBook.mType != 24 && !TextUtils.equals(new_path, newBook.mFile)) {
            // A row found by ID whose stored path differs, and which is not type 24, makes its
            // stored path the one checked on disk.
            new_path = newBook.mFile;
        }
        // Only an existing type 5 book whose file the layout core reports as a ZYEpub trial is
        // replaced. Its row is deleted and its shelf entry is swapped, using the old mID.
        if (FILE.isExist(new_path) && newBook != null && newBook.mType == 5) {
            Book_Property mBook_Property = LayoutCore.getFileBookProperty(new_path);
            if (mBook_Property != null) {
                if (mBook_Property.isZYEpubTrail()) {
                    long zid = newBook.mID;
                    BaseBook.deleteBook(newBook);
                    if (epubBookItem != null) {
                        epubBookItem.mID = DBAdapter.getInstance().insertBook(epubBookItem);
                        updateBookShelfItem(zid, epubBookItem.mID == -1 ? null : epubBookItem);
                    } else {
                        b = createEpubBookItem(book, newBook, bookPathName, bookID,
                                chapID);
                    }
                }
            }
        }

        int relBookID = 0;
        if (book != null) {
            relBookID = book.relBookId;
        }
        // Second replacement: a row whose ID equals relBookId and whose type is 9 or 10 is
        // deleted. The new book is inserted here only if the first branch had not already produced
        // true.
        if (book != null && relBookID > 0) { // 处理ebk3里ＩＤ
            newBook = DBAdapter.getInstance().queryBookID(relBookID);
            if (newBook != null) {
                if (newBook.mType == 9 || newBook.mType == 10) {
                    long zid = newBook.mID;
                    BaseBook.deleteBook(newBook);
                    if (b == false) {
                        if (epubBookItem != null) {
                            epubBookItem.mID = DBAdapter.getInstance().insertBook(epubBookItem);
                            updateBookShelfItem(zid, epubBookItem.mID == -1 ? null : epubBookItem);
                            return true;
                        } else {
                            b = createEpubBookItem(book, newBook, bookPathName, bookID,
                                    chapID);
                            return b;
                        }
                    }
                }
            }
            // 有关联书籍ID但未在上面返回时，结果为 false
            b = false;
        }

        return b;
    }

    /**
     * 创建串行包书籍并插入数据库，同时更新书架
     *
     * @param book 章节目录实体,里面有关于资源的信息
     */
    private static boolean createEpubBookItem(BookCatalog book, BookItem oldBook, String bookPathName,
                                              int bookId,
                                              int chapId) {

        // Any Throwable is caught and passed to CrashHandler, leaving the result false.
        boolean b = false;
        try {
            BookItem newBook = new BookItem();
            newBook.mFile = bookPathName;
            newBook.mName = FILE.getNameNoPostfix(bookPathName);
            newBook.mName = PATH.getBookNameNoQuotation(newBook.mName);
            newBook.mCoverPath = PATH.getCoverPathName(bookPathName);
            newBook.mBookID = bookId;
            // The download URL is the epub header URL plus the book ID, passed through
            // URL.appendURLParam.
            newBook.mDownUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bookId);
            newBook.mReadTime = System.currentTimeMillis();
            newBook.mType = 24;
            newBook.mDownStatus = 0;
            newBook.mDownTotalSize = 0;
            // The read position starts at chapter chapId - 1 when that is positive: chapId 3 gives
            // 2, and chapId 1 or 0 gives 0.
            newBook.mReadPosition = core.createPosition(chapId - 1 > 0 ? chapId - 1 : 0, 0, false);
            // Resource fields come from catalogResInfo, falling back to 0 or "" when there is no
            // catalog.
            newBook.mResourceId = book != null ? book.catalogResInfo.resourceId : 0;
            newBook.mResourceName = book != null ? book.catalogResInfo.resourceName : "";
            newBook.mResourceType = book != null ? book.catalogResInfo.resourceType : 0;
            newBook.mResourceVersion = book != null ? book.catalogResInfo.resourceVersion : 0;

            newBook.mID = DBAdapter.getInstance().insertBook(newBook);
            // The shelf is touched only when an old book is given. An insert returning -1 removes
            // the old entry without adding a new one.
            if (oldBook != null) {
                long oldID = oldBook.mID;
                updateBookShelfItem(oldID, newBook.mID == -1 ? null : newBook);
            }

            b = true;
        } catch (Throwable t) {
            if (t != null) {
                CrashHandler.throwCustomCrash(t);
                t.printStackTrace();
            }
        }
        return b;
    }

    /**
     * 移除书架上老的书，插入新的epub书
     *
     * @param oldID     书架上老的书籍ID
     * @param epubBook 准备插入书架的epub书籍
     */
    public static void updateBookShelfItem(long oldID, BookItem epubBook) {
        // Nothing changes unless the shelf already holds oldID; selectMode is set to true before
        // the removal.
        if (BookshelfItemManager.getInstance().containsBook(oldID)) {
            BookshelfItemManager.getInstance().selectMode = true;
            BookshelfItemManager.getInstance().removeBookById(oldID);
            if (epubBook != null) {
                ShelfBook sb = new ShelfBook();
                // The fields are copied as the code pairs them: addTime takes the row ID,
                // shortName the cover path, subTitle the read position and description the read
                // percent as text. isLocal is the inverse of mIsUserDefCover.
                sb.addTime = epubBook.mID;
                sb.bookName = epubBook.mName;
                sb.bookType = epubBook.mType;
                sb.isLocal = !epubBook.mIsUserDefCover;
                sb.shortName = epubBook.mCoverPath;
                sb.filePath = epubBook.mFile;
                sb.bookId = epubBook.mBookID;
                sb.isPriceRemind = epubBook.mNewChapCount > 0;
                sb.author = epubBook.mAuthor;
                sb.authorPinYin = epubBook.mReadSumary;
                sb.subTitle = epubBook.mReadPosition;
                sb.description = String.valueOf(epubBook.mReadPercent);
                BookshelfItemManager.getInstance().addBook(sb);
            }
        }
    }

    /**
     * 串行包执行 action
     *
     * @param action     命令标识
     * @param serlID     章节 ID
     * @param bookName   书名
     * @param bookId     书ID
     */
    public static boolean handlePackAction(int action, int serlID, String bookName, int bookId) {
        boolean sucess = false;
        // Returns false without acting when there is no current activity or the name is empty. It
        // does the same when the current activity is Activity_BookBrowser_TXT, or an ActivityFee
        // whose fee type is 1.
        if (APP.getCurrActivity() == null || StringUtil.isEmpty(bookName))
            return sucess;

        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)
            return sucess;

        if (APP.getCurrActivity() instanceof ActivityFee) {
            if (((ActivityFee) APP.getCurrActivity()).getFeeType() == 1) {
                return sucess;
            }
        }

        // 查找对应的 epub 书籍
        String name = FILE.getExt(bookName);
        // Uses the same name mapping as linkRelatedBook, looked up in the general book directory,
        // with the stored path preferred for a non-type-24 row.
        name = bookName.replace(name, "epub");
        String filePathName = PATH.getBookDir() + name;
        BookItem bi = DBAdapter.getInstance().queryBook(filePathName, String.valueOf(bookId));
        if (bi != null && bi.mType != 24
                && !TextUtils.equals(filePathName, bi.mFile)) {
            filePathName = bi.mFile;
        }

        // A path with no dot skips both branches and returns false.
        if (filePathName.contains(".")) {
            boolean isDownloaded = FILE.isExist(filePathName);
            if (isDownloaded) {
                Book_Property prop = LayoutCore.getFileBookProperty(filePathName);
                // Acts only on a full, non-trial epub; a trial file or a null property returns
                // false. Actions -1 and 3 open the book. Example: action -1 with serlID 7 stores
                // read position chapter 6, and openBook gets id 7, which becomes ChapID 6.
                if (prop != null && !prop.isZYEpubTrail()) {
                    if (action == -1 || action == 3) { // 开始阅读
                        FeeDispatcher.getInstance().setFeeCharged(true);
                        APP.sendEmptyMessage(607);
                        // 更新阅读位置到指定章节
                        if (null != bi && action == -1 && serlID > 0) {
                            bi.mReadPosition = core.createPosition(serlID - 1, 0, false);
                            DBAdapter.getInstance().updateBook(bi);
                        }
                        openBook(filePathName, serlID, true);
                        sucess = true;
                    } else if (bi != null) {
                        if (action == 4) {
                            APP.hideProgressDialog();
                            APP.showToast(APP.getString(R.string.bookshelf_exit_tip));
                        }
                        return true;
                    }
                }
            } else {
                // When the file is missing, a non-type-24 row with a download status other than 0
                // and 4 restarts its download through DownloadManager, and the method returns
                // true.
                if (bi != null && bi.mType != 24) {
                    if (bi.mDownStatus != 0 && bi.mDownStatus != 4) {
                        // 文件不存在
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.book_download_complete_tip));
                        DownloadManager.getInstance().startTask(filePathName);
                        sucess = true;
                    }
                }
            }
        }
        return sucess;
    }

    /**
     * SerializedEpub 是否有.zycp文件的书
     *
     * @param bookID bookID
     */
    public static boolean hasZycpFiles(int bookID) {
        // True when the serialized-book directory holds at least one entry whose name passes the
        // filter below.
        String bookPathName = PATH.getSerializedEpubBookDir(bookID);
        boolean b = false;
        File file = new File(bookPathName);
        if (FILE.isDirExist(bookPathName)) {
            File[] files = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Matches the suffix "zycp" without a dot, so a name such as "xzycp" also
                    // passes.
                    return filename.endsWith("zycp");
                }
            });
            if (files != null && files.length > 0) {
                b = true;
            }
        }
        return b;
    }
}
