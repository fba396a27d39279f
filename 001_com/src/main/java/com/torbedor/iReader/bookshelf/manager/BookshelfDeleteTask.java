/*
 * Runs on its own thread to remove every shelf entry in the holder map copied from
 * BookshelfItemManager from the shelf, the database and, when removeLocal is set, from disk. run()
 * sends progress codes to the Handler and walks the map inside one DBAdapter transaction, held
 * under the adapter's lock. For each book it stops downloads or playback and deletes files and
 * records according to the book's type. It also gathers ids, sources, names and content types into
 * comma lists; after the transaction these feed one analytics event, idea and relation table
 * cleanup, and a server request that turns off update notices for some books. cancel() sets a flag
 * the loop checks before each book.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookshelfItemManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.chapadv.ChapterAdvHelper;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.drm.DrmPaths;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;

import chapter.vote.VoteDbHelper;
import app.download3.BookDownloadManager;
import app.idea.ServerIdeaNumTable;
import app.idea.ServerIdeaTable;
import notebook.NotePageBitmapUtils;
import app.syvetia.ReadOrderTaskManager;
import app.relation.RelationDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// 在后台线程中删除书架上选中的书籍及其相关数据
public class BookshelfDeleteTask extends Thread {
    /**
     * Takes the progress messages and runs the playback change on its own thread; run() uses it
     * without a null check, so it must be set.
     */
    private Handler handler = null;
    /**
     * Read once per book at the top of the loop; books handled before a cancel stay deleted
     * because the transaction is still committed after the break.
     */
    private boolean cancelled = false;
    /**
     * When true, book files, covers, chapter caches, cartoon folders and note files are also
     * deleted from disk; when false the shelf and database records, download tasks, the .cache
     * file, recommendation and ad folders still go.
     */
    private boolean removeLocal = false;

    /**
     * @param isLocalRemove true/false 删除的时候是否删除本地资源
     */
    public BookshelfDeleteTask(Handler handler, boolean isLocalRemove) {
        super();
        this.handler = handler;
        removeLocal = isLocalRemove;
    }

    /**
     * Resets the cancel flag before starting, so a cancel() issued before this call does not stop
     * the run.
     */
    public void restart() {
        cancelled = false;
        this.start();
    }

    @Override
    public void run() {
        super.run();
        // 开始删除
        handler.sendEmptyMessage(201);

        // Entries are keyed by shelf id, which is used both to look up the book row and to remove
        // the item from the shelf manager.
        ConcurrentHashMap<Long, ShelfBook> temp = BookshelfItemManager.getInstance().copyBookHolders();
        if (temp != null && temp.size() > 0) {
            int delNum = 0;
            // These four lists are filled in parallel, one entry per book that has a row, in the
            // same order, and become the analytics fields bid, src, bookname and ct.
            StringBuffer sbDelBid = new StringBuffer();
            StringBuffer sbDelSrc = new StringBuffer();
            StringBuffer sbDelBn = new StringBuffer();
            StringBuffer sbDelCt = new StringBuffer();

            // Collects ids for the update-notify request: cartoon books whose over status is not
            // 1, and every type 24 book.
            StringBuffer sbUpdateNotifyBid = new StringBuffer();

            // Holding the adapter lock for the whole loop keeps other users of the singleton out
            // while the one transaction is open; setTransactionSuccessful still runs after a
            // cancel break, so the rows already deleted are committed.
            synchronized (DBAdapter.getInstance()) {
                DBAdapter.getInstance().beginTransaction();
                try {
                Iterator<Map.Entry<Long, ShelfBook>> itr = temp.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<Long, ShelfBook> entry = itr.next();
                    Long holder_key = entry.getKey();
                    ShelfBook holder = entry.getValue();
                    if (cancelled) {
                        break;
                    }

                    // 单本删除完成的消息
                    handler.removeMessages(204);

                    BookItem book = DBAdapter.getInstance().queryBook(holder_key);
                    // No book row for this shelf id, so it is a bare shelf item: only its shelf
                    // row is deleted, its class is passed to clearInvalidClass unless it is a
                    // folder type, and it leaves the manager.
                    if (book == null) {
                        String classname = DBAdapter.getInstance().queryShelfItemClassById(holder_key);

                        DBAdapter.getInstance().deleteShelfItemBookById(holder_key);
                        if (!DBAdapter.isFolderTypeBookShelf(classname)) {
                            LinkedList<String> list = new LinkedList<String>();
                            list.add(classname);
                            DBAdapter.getInstance().clearInvalidClass(list);
                        }
                        BookshelfItemManager.getInstance().removeBookById(holder_key);
                    } else {
                        sbDelBid.append(book.mBookID + ",");
                        sbDelSrc.append(book.mBookSrc + ",");
                        sbDelBn.append(book.mName + ",");
                        // Content type for analytics: "2" for type 26, "1" for every other type.
                        sbDelCt.append((book.mType == 26 ? "2" : "1") + ",");
                        delNum++;

                        FileDownloadManager.getInstance().removeRecommedData(holder);

                        String holder_path = book.mFile;

                        // The cartoon branch is chosen from the holder's totalSize, not from
                        // mType, so it is tested before any of the type checks below.
                        if (CartoonUtil.isCartoonType(holder.totalSize)) {// 漫画
                            CartoonDownloadManager.getInstance().stopCartoon(String.valueOf(holder.bookId));// 漫画id
                            String folderPath = PATH.getCartoonDir(String.valueOf(holder.bookId));// 漫画id
                            if (removeLocal) {
                                FILE.deleteDirectorySafe(new File(folderPath));

                                // Chapter files and then chapter caches are deleted one by one; a
                                // null list is treated as empty.
                                ArrayList<String> list = CartoonHelper.getChapterFilePaths(holder.bookId);
                                int size = list == null ? 0 : list.size();
                                for (int i = 0; i < size; i++) {
                                    FILE.deleteFileSafe(list.get(i));
                                }
                                list = CartoonHelper.getChapterCachePaths(holder.bookId);
                                size = list == null ? 0 : list.size();
                                for (int i = 0; i < size; i++) {
                                    FILE.deleteFileSafe(list.get(i));
                                }
                                FILE.deleteDirectorySafe(new File(DrmPaths.getBookNextDir(holder.bookId)));// 漫画
                            }

                            PaintHeadCache.getInstance().removeCartoon(String.valueOf(holder.bookId));
                            if (book.mBookOverStatus != 1) {
                                sbUpdateNotifyBid.append(book.mBookID + ",");
                            }
                        } else if (book.mType == 26
                                || book.mType == 27) {// 听书

                            // Removes the book from the download file manager that belongs to its
                            // type, 26 or 27.
                            VoiceDownloadManager.getInstance().getFileManager(book.mType).removeBook(String.valueOf(book.mBookID));
                            // 删除的书籍正在播放时，停止播放
                            ChapterBean chapter = VoicePlayManager.getInstance().getCurrentChapter();
                            // Only when the current chapter has this book's id and type; posting
                            // playPrevious moves the call from this background thread to the
                            // handler's thread.
                            if (chapter != null && book.mBookID == chapter.mBookId && chapter.mType == book.mType) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        VoicePlayManager.getInstance().playPrevious();
                                    }
                                });
                            }
                        } else if (book.mType == 24) {
                            SerializedEpubHelper.removeBookTasks(book.mBookID);
                            sbUpdateNotifyBid.append(book.mBookID + ",");
                        } else if (book.mType == 29) {
                            // Type 29 downloads are removed by file path and, with a non-zero
                            // download status, also paused.
                            BookDownloadManager.getInstance().removeTask(holder_path);
                            // 如果下载中就暂停掉
                            if (book.mDownStatus != 0) {
                                BookDownloadManager.getInstance().pauseTask(book.mFile);
                            }
                            if (removeLocal) {
                                NotePageBitmapUtils.deleteNoteFiles(holder_path, true);
                            }
                        }

                        // Runs for every book that has a row, whatever type branch was taken
                        // above.
                        DownloadManager.getInstance().removeTask(holder_path);

                        // 非网络书籍
                        if (!holder_path.equals("Net_Book_Path")) {
                            // The cache file name is the book's cache path plus ".cache"; it is
                            // removed even when removeLocal is false.
                            String bookCacheFile = PATH.getBookCachePathName(holder_path) + ".cache";
                            FILE.deleteFileSafe(bookCacheFile);
                            if (book.mDownStatus != 0) {
                                DownloadManager.getInstance().pauseTask(book.mFile);
                            }

                            if (removeLocal) {

                                if (book != null) {
                                    FILE.deleteFileSafe(PATH.getChapListPathName_New(book.mBookID));
                                    FILE.deleteFileSafe(book.mCoverPath);// 删除封面
                                    // Recycles a still valid cached bitmap for the deleted cover
                                    // at the shelf cover size.
                                    Bitmap bm = VolleyLoader.getInstance().getCachedBitmap(book.mCoverPath, BookImageView.coverWidth, BookImageView.coverHeight);
                                    if (!BitmapUtil.isInvalid(bm)) {
                                        bm.recycle();
                                    }
                                    // Type 24 books keep their content in a serialized directory,
                                    // so that directory and their order and serialization tasks
                                    // are cleared instead of the single book file.
                                    if (book.mType == 24) {
                                        ReadOrderTaskManager.getInstance().getCache().removeTask(book.mFile);// 清除完成的序列化任务记录
                                        // 清除序列化相关文件和任务
                                        SerializedEpubHelper.removeBookTasks(book.mBookID);
                                        String serializedFilePath = PATH.getSerializedEpubBookDir(book.mBookID);
                                        FILE.deleteDirectorySafe(new File(serializedFilePath));

                                    } else {
                                        // For other types the book file, its temporary download
                                        // file, both DRM paths and the chapter cache are deleted.
                                        FILE.deleteFileSafe(holder_path);
                                        // tmp drm
                                        FILE.deleteFileSafe(DOWNLOAD_INFO.createTmpPathName(holder_path));
                                        FILE.deleteFileSafe(DrmPaths.getBookPath(book.mBookID));
                                        FILE.deleteFileSafe(DrmPaths.getBookNextPath(book.mBookID));
                                        clearChapterCache(book.mBookID);
                                    }
                                }
                            }
                            // A failure deleting the row is printed and ignored so the rest of
                            // this book's cleanup still runs.
                            try {
                                DBAdapter.getInstance().deleteBook(book.mID);
                            } catch (Throwable th) {
                                if (th != null) {
                                    th.printStackTrace();
                                }
                            }
                            BookshelfItemManager.getInstance().removeBookById(holder_key);
                            File localFile = new File(PATH.getBookRecomendPath(book.mFile));
                            // The recommendation folder is removed only if it exists as a
                            // directory.
                            if (localFile != null && localFile.exists() && localFile.isDirectory()) {
                                FILE.deleteDirectorySafe(localFile);
                            }

                            ChapterAdvHelper.deleteBookAdvDirSafe(String.valueOf(book.mBookID));

                            VoteDbHelper.deleteBook(String.valueOf(book.mBookID));
                            if (removeLocal) {
                                // Also clears PaintHeadCache for books outside the cartoon branch
                                // when local data is removed.
                                PaintHeadCache.getInstance().removeCartoon(String.valueOf(book.mBookID));
                            }
                            DBAdapter.getInstance().deleteBookExtraInfoByBookId(book.mBookID);
                            DownloadManager.getInstance().pauseTask(holder_path);
                            // Sent once per book that reached the end of this branch.
                            handler.sendEmptyMessage(204);
                        }
                    }

                }
                DBAdapter.getInstance().setTransactionSuccessful();
                } finally {
                    DBAdapter.getInstance().endTransaction();
                }
            }

            // Each list ends with a trailing comma that deleteCharAt(lastIndexOf) strips, so
            // "12,34," becomes "12,34"; the four lists always get the same number of entries, so
            // checking sbDelBid is enough.
            if (sbDelBid.length() > 0) {
                sbDelBid.deleteCharAt(sbDelBid.lastIndexOf(","));
                sbDelSrc.deleteCharAt(sbDelSrc.lastIndexOf(","));
                sbDelBn.deleteCharAt(sbDelBn.lastIndexOf(","));
                sbDelCt.deleteCharAt(sbDelCt.lastIndexOf(","));
                ArrayMap<String, String> params = new ArrayMap<String, String>();
                params.put("num", String.valueOf(delNum));
                params.put("bid", sbDelBid.toString());
                params.put("src", sbDelSrc.toString());
                params.put("bookname", sbDelBn.toString());
                params.put("ct", sbDelCt.toString());
                // ti is the send time in milliseconds and uid the current account name.
                params.put("ti", String.valueOf(System.currentTimeMillis()));
                params.put("uid", Account.getInstance().getUserName());
                BEvent.event("ps05", params);

                // The same comma list of book ids is handed to the idea, idea-count and relation
                // tables to drop their rows for the deleted books.
                ServerIdeaTable.getInstance().deleteByBookIds(sbDelBid.toString());
                ServerIdeaNumTable.getInstance().deleteByBookIds(sbDelBid.toString());
                RelationDao.getInstance().deleteByBookIds(sbDelBid.toString());
            }

            // Stripped the same way before being sent, e.g. "12,34," becomes "12,34".
            if (sbUpdateNotifyBid.length() > 0) {
                sbUpdateNotifyBid.deleteCharAt(sbUpdateNotifyBid.lastIndexOf(","));
                notifyUpdateBookIds(sbUpdateNotifyBid);
            }
        }
        // Clears the local copy just before the final 202 message.
        temp.clear();
        // 全部删除完成
        handler.sendEmptyMessage(202);
    }

    // 关闭这些书籍的更新通知
    private void notifyUpdateBookIds(final StringBuffer bookIds) {
        // With ids "12,34" the query becomes "&bookId=12,34&set=0" after the base URL; set=0 is
        // the off value.
        String api = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId="
                + bookIds.toString()
                + "&set="
                + 0
                + "";
        PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event,
                                        Object msg,
                                        Object... Par) {
                String result = String.valueOf(msg);
                switch (event) {
                }
            }
        };

        // Common parameters are appended before the request is sent through PluginRely.
        api = PluginRely.appendURLParam(api);
        PluginRely.getUrlString(false, api, httpListener, null);
    }

    private void clearChapterCache(long bid) {
        // Delegates to FILE.clearChapCache for this book id.
        FILE.clearChapCache(bid);
    }

    // 用作控制这项任务取消
    public void cancel() {
        // Takes effect at the next book; a book already being cleaned up finishes first.
        cancelled = true;
    }
}
