/*
 * Coordinates the local file index. It starts a background scan, inserts group header rows into
 * sorted results, and runs delete, import, match and rename work on new threads. Results come back
 * through the callback interfaces, and each onFinish runs on the worker thread, not on the
 * caller's thread. The singleton's isDeleting and isImporting flags are shared with those workers:
 * each worker raises its flag when it starts and stops its loop once the flag is cleared. The
 * header helpers expect a list already sorted by the matching comparator.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.filelocal.FileLocalUtils;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.bookshelf.BookAnalyzer;
import app.bookshelf.FileUtils;
import app.bookshelf.ExtensionFileFilter;
import notebook.NotePageBitmapUtils;

import java.io.File;
import java.util.ArrayList;

public class FileIndexManager {

    private static FileIndexManager instance = null;

    public interface IndexCallback {
        public void onStart();

        public void onFinish(ArrayList<FileIndexItem> items);
    }

    public interface ImportCallback {
        public void onStart();

        public void onFinish(ArrayList<FileIndexItem> items, int count);
    }

    public interface DeleteCallback {
        public void onStart();

        public void onFinish(ArrayList<FileIndexItem> items, int count);
    }

    public interface RenameCallback {
        public void onRenamed(FileIndexItem indexItem, String dst);
    }

    /**
     * The delete loop reads this on every pass, so clearing it from another thread stops deletion
     * after the current entry.
     */
    public volatile boolean isDeleting = false;
    /**
     * The import loop checks this on every pass in the same way.
     */
    public volatile boolean isImporting = false;

    /**
     * Created lazily with double-checked locking on the class object, so concurrent first calls
     * still construct only one manager.
     */
    public static FileIndexManager getInstance() {
        if (instance == null) {
            synchronized (FileIndexManager.class) {
                if (instance == null) {
                    instance = new FileIndexManager();
                }
            }
        }
        return instance;
    }

    private FileIndexManager() {
    }

    /**
     * Wi-Fi sends that supply a type list search only those extensions; otherwise the supported
     * extension set is used. Results are not returned here: they reach FileIndexScanner's static
     * callback.
     */
    public void scanFiles(boolean isWifiSendBook, String[] fileTypes) {
        String[] path = FileLocalUtils.getReadableStoragePaths();
		String[] searchExt;
		if(isWifiSendBook && fileTypes != null){
			searchExt = fileTypes;
		}else{
			searchExt = ExtensionFileFilter.SUPPORTED_EXTENSIONS;
		}
        // Skips starting a thread while the scanner reports a scan as running.
        if (!FileIndexScanner.isScanning) {
            Thread thread = new Thread(new FileIndexScanner(path, searchExt,isWifiSendBook));
            thread.setName("Thread_Index_create");
            thread.start();
        }
    }

    public void reset() {
    }

    /**
     * Gives each entry its day-range title, and inserts a header entry (mUIType 1) before the
     * first entry of each run of equal titles, editing the list in place. Runs are only contiguous
     * if the list is already sorted by creation time.
     */
    public void addDateHeaders(ArrayList<FileIndexItem> fileIndexItems) {
        if (fileIndexItems != null && fileIndexItems.size() > 0) {
            FileIndexItem indexItemTmp = null;
            try {
                long daytimes[] = FileLocalUtils.getDayBoundaries();
                for (int i = 0; i < fileIndexItems.size(); i++) {
                    FileIndexItem indexItem = fileIndexItems.get(i);
                    indexItem.mTitle = FileLocalUtils.getTimeRange(daytimes, indexItem.mCreateTime);
                    if (indexItemTmp == null || indexItem.mTitle != indexItemTmp.mTitle) {
                        indexItemTmp = new FileIndexItem();
                        indexItemTmp.mTitle = indexItem.mTitle;
                        indexItemTmp.mUIType = 1;
                        // Inserting at i shifts the current entry to i+1, and the i++ plus the
                        // loop's own increment resume at the entry after it. For example, [a
                        // today, b today, c yesterday] becomes [H today, a, b, H yesterday, c].
                        fileIndexItems.add(i, indexItemTmp);
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same header scheme as addDateHeaders, keyed on the upper-cased first pinyin
     * character; empty pinyin or a first character outside A–Z falls under '#'. Returns the same
     * list after editing it in place, or null for a null or empty list.
     */
    public ArrayList<FileIndexItem> addPinyinHeaders(ArrayList<FileIndexItem> fileItems) {
        if (fileItems != null && fileItems.size() > 0) {
            FileIndexItem indexItemTmp = null;
            char tmpChar;
            try {
                for (int i = 0; i < fileItems.size(); i++) {
                    FileIndexItem indexItem = fileItems.get(i);
                    if (TextUtils.isEmpty(indexItem.mPY)) {
                        tmpChar = '#';
                    } else {
                        // For example, "zhang" gives 'Z', while "3d" gives '3', which the range
                        // check below turns into '#'.
                        tmpChar = Character.toUpperCase(indexItem.mPY.charAt(0));
                        LOG.E("devTest","tmpChar:"+tmpChar);
                        if (tmpChar < 'A' || tmpChar > 'Z') {
                            tmpChar = '#';
                        }
                    }
                    indexItem.mTitle = tmpChar;
                    if (indexItemTmp == null || indexItem.mTitle != indexItemTmp.mTitle) {
                        indexItemTmp = new FileIndexItem();
                        indexItemTmp.mTitle = indexItem.mTitle;
                        indexItemTmp.mUIType = 1;
                        fileItems.add(i, indexItemTmp);
                        i++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fileItems;
        }
        return null;
    }

    /**
     * Runs on a new thread. With isOne every entry is deleted but only selected ones are counted;
     * otherwise only selected entries are touched. An entry's database record is removed, and the
     * entry reported, only after its file deletion succeeds. Entries whose isHWN() is true go
     * through NotePageBitmapUtils and always count as deleted.
     */
    private void deleteItems(final ArrayList<FileIndexItem> items, final DeleteCallback callback, final boolean isOne) {
        if (items != null && items.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isDeleting = true;
                    if (callback != null) {
                        callback.onStart();
                    }
                    int count = 0;
                    ArrayList<FileIndexItem> fileIndexItems = new ArrayList<FileIndexItem>();
                    try {
                        FileUtils mFileUtils = new FileUtils();
                        DBAdapter dbAdapter = DBAdapter.getInstance();
                        // Checking isDeleting on each pass lets confirmDelete's event 1 stop the
                        // loop between entries.
                        for (int i = 0; i < items.size() && isDeleting; i++) {
                            FileIndexItem item = items.get(i);
                            if (isOne) {
                                boolean fileDeleteStata;
                                if (item.isHWN()) {
                                    NotePageBitmapUtils.deleteFiles(item.mFilePath);
                                    fileDeleteStata = true;
                                } else {
                                    fileDeleteStata = mFileUtils.deleteContents(new File(item.mFilePath));
                                }
                                if (fileDeleteStata) {
                                    dbAdapter.deleteBook(item.mFilePath);
                                    fileIndexItems.add(item);
                                    if (item.mSelect) {
                                        count++;
                                    }
                                }
                            } else {
                                if (item.mSelect) {
                                    boolean fileDeleteStata;
                                    if (item.isHWN()) {
                                        NotePageBitmapUtils.deleteFiles(item.mFilePath);
                                        fileDeleteStata = true;
                                    } else {
                                        fileDeleteStata = mFileUtils.deleteContents(new File(item.mFilePath));
                                    }
                                    if (fileDeleteStata) {
                                        dbAdapter.deleteBook(item.mFilePath);
                                        fileIndexItems.add(item);
                                        count++;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs in finally, so the caller gets the partial list and count even when
                        // an exception ended the loop.
                        if (callback != null) {
                            callback.onFinish(fileIndexItems, count);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Does nothing for a null or empty list. It registers a listener on the activity, which must
     * be an ActivityBase, and posts message 3100 carrying [title, content] to its handler.
     * Deletion only starts when that listener gets event 11; event 1 clears isDeleting instead.
     */
    public void confirmDelete(Activity activity,final ArrayList<FileIndexItem> items, final DeleteCallback callback, final boolean isOne) {
        if (items == null || items.size() == 0) {
            return;
        }
        String title = APP.getString(R.string.remove_book);
        String content = APP.getString(R.string.file_delete);
        ((ActivityBase)activity).setDialogEventListener(new IDefaultFooterListener() {

            @Override
            public void onEvent(int event, Object extInfo) {
                if (event == 1) {
                    isDeleting = false;
                } else if (event == 11) {
                    deleteItems(items, callback, isOne);
                }
            }
        }, null);
        String[] result = new String[]{title, content};
        Message msg =  ((ActivityBase)activity).getHandler().obtainMessage();
        msg.what =  3100;
        msg.obj = result;
        ((ActivityBase)activity).getHandler().sendMessage(msg);
    }

    /**
     * For each FileItem that is neither a label nor a directory, collects the first index entry
     * with the same full path, in FileItem order, and counts the selected ones. If either list is
     * null or empty it returns without calling the callback, and onStart is never called.
     */
    public void findMatchedItems(final ArrayList<FileIndexItem> items, final ArrayList<FileItem> fileItems, final DeleteCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (fileItems == null || fileItems.size() == 0 || items == null || items.size() == 0) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int count = 0;
                        ArrayList<FileIndexItem> fileIndexItemsTemp = new ArrayList<FileIndexItem>();
                        for (FileItem fileItem : fileItems) {
                            if (fileItem.isLabel() || fileItem.isDirectory()) {
                                continue;
                            }
                            for (FileIndexItem fileIndexItem : items) {
                                // The inner scan is linear, so matching costs items × fileItems
                                // comparisons; the break keeps at most one match per FileItem.
                                if (fileIndexItem.mFilePath.equals(fileItem.getFullPath())) {
                                    fileIndexItemsTemp.add(fileIndexItem);
                                    if (fileIndexItem.mSelect) {
                                        count++;
                                    }
                                    break;
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onFinish(fileIndexItemsTemp, count);
                        }
                    }
                }).start();
            }
        }).start();
    }

    /**
     * 导入
     *
     * @param indexItems
     * @param callback
     */
    public void importItems(final ArrayList<FileIndexItem> indexItems, final ImportCallback callback, final boolean isOne,final boolean isImportDir) {
        // Imports on a new thread, analysing each entry with BookAnalyzer: all entries with isOne,
        // otherwise only selected ones. A successful entry is deselected, marked imported and
        // reported. All work runs in one DBAdapter transaction while holding the adapter's
        // monitor, so other code synchronizing on it waits until onFinish returns.
        if (indexItems != null && indexItems.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                  long start = System.currentTimeMillis();
                  LOG.I("LOG", "---------Thread Local File Add 2 Shelf---------------");
                    isImporting = true;
                    if (callback != null) {
                        callback.onStart();
                    }
                    int itemSuccessCount = 0;
                    ArrayList<FileIndexItem> fileIndexItems = new ArrayList<FileIndexItem>();
                    synchronized (DBAdapter.getInstance()) {
                        DBAdapter.getInstance().beginTransaction();
                        try {
                        	BookAnalyzer localTryStream = new BookAnalyzer();
                        	int analyBookCount = indexItems.size();
							// The size is read once, so entries added to the list during import
							// are not visited; the loop also ends once isImporting is cleared.
							for (int i = 0; i < analyBookCount && isImporting; i++) {
								FileIndexItem fileItem = indexItems.get(i);
								if (isOne) {
									if (localTryStream.analyIndexItem(fileItem, true,isImportDir)) {
										fileItem.mSelect = false;
										fileItem.mIsImport = true;
										fileIndexItems.add(fileItem);
										itemSuccessCount++;
									}
								} else {
									if (fileItem.mSelect) {
										if (localTryStream.analyIndexItem(fileItem, false,isImportDir)) {
											fileItem.mSelect = false;
											fileItem.mIsImport = true;
											fileIndexItems.add(fileItem);
											itemSuccessCount++;
										}
									}
								}
							}
                            LOG.I("LOG", "---------Thread Local File Add 2 Shelf-  end --"
                                    + (System.currentTimeMillis() - start));
                        } catch (Exception e) {
							e.printStackTrace();
                        } finally {
                            // The transaction is marked successful in finally, so writes made
                            // before an exception are committed, not rolled back.
                            DBAdapter.getInstance().setTransactionSuccessful();
                            DBAdapter.getInstance().endTransaction();
                            if (callback != null) {
                                callback.onFinish(fileIndexItems, itemSuccessCount);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * 重命名
     *
     * @param fileIndexItem
     */
    public void renameFile(final Context context, final FileIndexItem fileIndexItem, final RenameCallback callback) {
        // Opens a FileRenameDialog, which shows itself from its constructor, prefilled with the
        // name without its extension. The dialog appends the new name straight to fileDir, so
        // getDirName's result must end with a separator. Only a successful rename reaches the
        // callback; the entry itself is not changed here (updateRenamedItem does that).
        if (fileIndexItem != null) {
            String fileDir = fileIndexItem.getDirName();
            final String filePath = fileIndexItem.mFilePath;
            final String showName = FILE.getNameNoPostfix(filePath);
            FileRenameDialog dialog = new FileRenameDialog(context, filePath, fileDir, showName, new FileRenameDialog.RenameListener() {
                @Override
                public void onRenamed(String dst) {
                    if (callback != null) {
                        callback.onRenamed(fileIndexItem, dst);
                    }
                }
            });
        }
    }

    /**
     * 更新重命名后的条目
     *
     * @param filePath
     * @param fileIndexItems
     * @param dst
     * @param callback
     */
    public void updateRenamedItem(final String filePath, final ArrayList<FileIndexItem> fileIndexItems, final String dst, final RenameCallback callback) {
        // On a new thread, points the first entry whose path equals filePath at dst and notifies
        // the callback from that thread. Nothing happens for an empty path, an empty list or no
        // match.
        if (!TextUtils.isEmpty(filePath) && fileIndexItems != null && fileIndexItems.size() != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (FileIndexItem fileIndexItem : fileIndexItems) {
                        if (!filePath.equals(fileIndexItem.mFilePath)) {
                            continue;
                        }
                        fileIndexItem.updateFile(new File(dst));
                        if (callback != null) {
                            callback.onRenamed(fileIndexItem, dst);
                        }
                        break;
                    }
                }
            }).start();
        }
    }

}
