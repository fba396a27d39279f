/*
 * Walks storage paths through the native ScanTool and turns each file it reports into a
 * FileIndexItem. When the scan ends, it sorts the list, adds group headers, marks entries already
 * in the book database and hands the list to the static scan callback. The static isScanning flag
 * is raised in onScanStart and lowered after the callback in onScanEnd; FileIndexManager reads it
 * so it does not start a second scan.
 */
package com.torbedor.iReader.local.fileindex;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.util.JNIScanDirCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileIndexScanner implements Runnable {

    public interface ScanCallback {
        public void onScanned(ArrayList<FileIndexItem> items);
    }

    /**
     * 10 * 1024 = 10240 bytes; only type-1 files below this size are dropped.
     */
    public final static long MIN_FILE_SIZE = 10 * 1024;
    public final static int SCAN_BATCH_SIZE = 4;
    public static boolean isScanning = false;

    private String[] scanPaths;
    private String[] searchExts;
    /**
     * Static, so one callback serves every scanner instance, and setScanCallback replaces it for
     * all later scans.
     */
    private static ScanCallback scanCallback;
    private boolean isWifiSendBook;

    public FileIndexScanner(String[] path, String[] searchExt,boolean isWifiSendBook) {
        scanPaths = path;
        searchExts = searchExt;
        this.isWifiSendBook = isWifiSendBook;
    }

    public static void setScanCallback(ScanCallback callback) {
        scanCallback = callback;
    }

    @Override
    public void run() {
        // A null or empty path list is reported as null, not as an empty list.
        if (!isScanning) {
            if (scanPaths == null || scanPaths.length == 0) {
                if (scanCallback != null) {
                    scanCallback.onScanned(null);
                }
            } else {
                for (int i = 0; i < scanPaths.length; i++) {
                    // Strips one trailing slash in place, so "/sdcard/" becomes "/sdcard"; this
                    // edits the array passed to the constructor.
                    if (scanPaths[i].endsWith("/")) {
                        scanPaths[i] = scanPaths[i].substring(0, scanPaths[i].length() - 1);
                    }
                }
                scanDirectories();
            }
        }
    }

    private synchronized void scanDirectories() {
        ScanTool tool = new ScanTool(new JNIScanDirCallback() {

            private FileIndexItem item;
            // Collects every accepted file for the whole scan; the list is only sorted and
            // delivered in onScanEnd.
            private ArrayList<FileIndexItem> items = new ArrayList<FileIndexItem>();

            @Override
            public void onScanStart() {
                isScanning = true;
            }

            @Override
            public void onScanEnd() {
                sortAndMarkImported(items);
                if (scanCallback != null) {
                    scanCallback.onScanned(items);
                }
                isScanning = false;
            }

            @Override
            public void onFind(String file, String fileName, String pinyin, int type, long createTime, long size) {
                LOG.E("devTest","file:"+file+"pinyin:"+pinyin+" fileName:"+fileName+" type:"+type +" size:"+size);
                if (type == 1 && size < MIN_FILE_SIZE) {
                    return;
                }
				if(isWifiSendBook && (size == 0 || type == 29)){
					return;
				}
                item = new FileIndexItem();
                item.mFilePath = file;
                item.mFileName = fileName;
                item.mPY = pinyin;
                item.mBookType = type;
                item.mFileSize = size;
                item.mIsImport = false;
                item.mUIType = 0;
                // Multiplied by 1000 before it is stored; the date comparator and addDateHeaders
                // work on this scaled value.
                item.mCreateTime = createTime * 1000;

                int index = file.lastIndexOf(File.separator);
                // For example, "/sdcard/books/a.txt" gives "a.txt"; a path with no separator is
                // used whole.
                item.mName = index < 0 ? file : file.substring(index + 1, file.length());
                items.add(item);
            }

        }, Util.getCpuCoreNum(), SCAN_BATCH_SIZE);
        // extType runs parallel to searchExts: entry i holds the book type of extension i.
        int[] extType = new int[searchExts.length];
        for (int i = 0; i < extType.length; i++) {
            extType[i] = FileItem.getBookType(searchExts[i]);
        }
        tool.scanPath(scanPaths, searchExts, extType, 0);
    }

    private void sortAndMarkImported(ArrayList<FileIndexItem> mFileIndexItems) {
        if (mFileIndexItems == null || mFileIndexItems.size() == 0) {
            return;
        }
		String key;
		if(isWifiSendBook){
			key = "fileSortTypeIndexWifi";
		}else{
			key = "fileSortTypeIndex";
		}
        // The sort mode comes from preferences and defaults to 1 (date); Wi-Fi scans keep their
        // own key.
        int sort = SPHelper.getInstance().getInt(key, 1);
        // Always reversed, which gives newest first, pinyin A to Z with null pinyin last, and
        // largest first.
        Comparator<FileIndexItem> comparator = FileIndexComparators.getComparator(sort, true);
        // A stored mode outside 1–3 gives a null comparator, which skips sorting, headers and
        // import marking alike.
        if (mFileIndexItems != null && !mFileIndexItems.isEmpty() && comparator != null) {
            Collections.sort(mFileIndexItems, comparator);
            switch (sort) {
                case 1: {
                    FileIndexManager.getInstance().addDateHeaders(mFileIndexItems);
                    break;
                }
                case 2: {
                    FileIndexManager.getInstance().addPinyinHeaders(mFileIndexItems);
                    break;
                }
            }
            // For each book with a stored path, marks at most one entry whose path matches it
            // exactly.
            ArrayList<BookItem> bookItems = DBAdapter.getInstance().queryALLBook();
            if (bookItems != null && bookItems.size() != 0) {
                for (BookItem bookItem : bookItems) {
                    if (TextUtils.isEmpty(bookItem.mFile)) {
                        continue;
                    }
                    for (FileIndexItem indexItem : mFileIndexItems) {
                        if (!TextUtils.isEmpty(indexItem.mFilePath) && indexItem.mFilePath.equals(bookItem.mFile)) {
                            indexItem.mIsImport = true;
                            break;
                        }
                    }
                }
            }
        }
    }
}
