/*
 * Lists book files under a path on a background thread and sends the sorted result to a Handler.
 * The non-recursive scan lists only the given directory, falling back to the root when the path is
 * not a directory, counts the importable entries and starts a FileObserver that forwards create
 * and delete events. The recursive scan walks every subdirectory and keeps only importable files.
 * Both scans do their work inside ExtensionFileFilter.accept callbacks during File.listFiles,
 * adding items to a list and notifying the optional OnItemListener. The cancel flag is checked for
 * each entry, so a scan stopped midway still sorts and sends what it gathered.
 */
package app.shelf.task;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;

import app.bookshelf.ExtensionFileFilter;
import app.bookshelf.OnItemListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;

public class FileScanTask extends FileLoadTask {
    /**
     * Reset at the start of each run, and again by scanCurrentDirectory. It is sent as arg2 of the
     * final message.
     */
    public int importableCount;
    protected Matcher matcher;
    protected FileChangeObserver observer;
    private String path = "";
    private String[] searchExts;
    private boolean recursive; // 是否递归搜索多有子目录
    private OnItemListener listener; // 每找到一个图书Item时通知监听者

    public FileScanTask(String pathInput, Handler handleInput, String[] exts, boolean recursive) {
        super(handleInput);
        path = pathInput;
        this.recursive = recursive;
        this.searchExts = exts;
        // The sort order comes from the stored fileSortType preference, defaulting to 2; start
        // later overrides it with its own argument.
        setSortType(SPHelper.getInstance().getInt("fileSortType", 2));
    }

    public void setItemListener(OnItemListener itemListener) {
        this.listener = itemListener;
    }

    @Override
    public void run() {
        importableCount = 0;
        ArrayList<FileItem> fileList;
        if (!stopped) {

            Message msg = handler.obtainMessage();
            msg.what = 809;
            // arg1 is 1 for a recursive scan and 0 otherwise.
            msg.arg1 = recursive == true ? 1 : 0;
            msg.obj = APP.getString(R.string.file_come_frist);
            handler.sendMessage(msg);
            // A trailing slash is stripped, except for the root path "/" itself.
            if (path.endsWith("/") && path.length() > 1) {
                path = path.substring(0, path.length() - 1);
            }

            // Sent after trimming, so the receiver sees the same path form that the scan uses.
            sendPathMessage();

            fileList = new ArrayList<FileItem>();
            if (recursive) {
                File root = new File(path);
                scanDirectory(root, fileList);
            } else {
                // Returns null when "/" is not a listable directory or when listing throws. A null
                // list is still sent in the final message.
                fileList = scanCurrentDirectory();
            }

            // 更新完毕，按照规定排序方式，对动态添加到的媒体信息进行排序
            if (fileList != null && !fileList.isEmpty() && sortComparator != null) {
                try {
                    Collections.sort(fileList, sortComparator); // 排序
                } catch (Throwable e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }

            }

            // Any queued start message is dropped, so it cannot arrive after the result.
            handler.removeMessages(809);
            msg = handler.obtainMessage();
            msg.what = 802;
            msg.obj = fileList;
            // arg1 carries the sort type that was applied, and arg2 carries the importable count.
            msg.arg1 = sortType;
            msg.arg2 = importableCount;
            handler.sendMessage(msg);
        }
    }

    private void sendPathMessage() {
        Message msg = handler.obtainMessage();
        msg.what = 807;
        msg.obj = path;
        handler.sendMessage(msg);
    }

    /**
     * Each entry is examined inside the filter, and directories are recursed into from within
     * accept. The walk is therefore depth-first in listing order, and the arrays that listFiles
     * returns are discarded.
     */
    private void scanDirectory(File file, final ArrayList<FileItem> addList) {
        if (stopped) {
            return;
        }
        try {
            file.listFiles(new ExtensionFileFilter(searchExts, false) {

                @Override
                public boolean accept(File dir, String filename) {
                    if (stopped) {
                        return false;
                    }
                    boolean flag = super.accept(dir, filename);
                    if (flag) {
                        // file is set by the parent filter's accept before this point.
                        FileItem item = new FileItem(this.file);
                        // Only importable files are added here, and each one is marked unselected.
                        if (item.canImport()) {
                            if (stopped) {
                                return false;
                            }
                            importableCount++;
                            item.mSelected = false;
                            addList.add(item);
                            if (listener != null)
                                listener.onItemSelected(item, importableCount);
                        }
                    } else if (this.file.isDirectory()) {
                        // Entries the extension filter rejects are recursed into when they are
                        // directories; a rejected plain file is ignored.
                        scanDirectory(this.file, addList);
                    }
                    return flag;
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private ArrayList<FileItem> scanCurrentDirectory() {
        try {
            importableCount = 0;
            File f = new File(path);
            // A missing or non-directory path falls back to "/". If "/" itself fails, null is
            // returned and no observer is started.
            if (!f.exists() || !f.isDirectory()) {
                if (path.equals("/")) {
                    return null;
                } else {
                    path = "/";
                    f = new File(path);
                }
            }
            // Stops the previous observer before watching the new path, so at most one directory
            // is observed at a time; the mask 3008 is passed straight to FileObserver.
            stopObserving();
            observer = new FileChangeObserver(path, 3008);
            observer.startWatching();
            final ArrayList<FileItem> items = new ArrayList<FileItem>();
            f.listFiles(new ExtensionFileFilter(searchExts, true) {
                @Override
                public boolean accept(File dir, String filename) {
                    if (stopped) {
                        return false;
                    }
                    boolean flag = super.accept(dir, filename);
                    if (flag) {
                        if (stopped) {
                            return false;
                        }
                        // 跳过无法读取的文件
                        if (this.file.canRead() == false) {
                            return false;
                        }
                        FileItem item = new FileItem(this.file);
                        if (item.canImport()) {
                            importableCount++;
                        }
                        // Unlike the recursive scan, every accepted entry is listed; importableCount
                        // counts only importable ones.
                        items.add(item);
                        if (listener != null)
                            listener.onItemSelected(item, importableCount);
                    }
                    return flag;
                }
            });

            return items;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing if no observer has been created yet.
     */
    public final void stopObserving() {
        if (observer != null) {
            observer.stopWatching();
        }
    }

    protected class FileChangeObserver extends FileObserver {
        String watchedPath;

        public FileChangeObserver(String path) {
            super(path);
            watchedPath = path;
        }

        public FileChangeObserver(String path, int mask) {
            super(path, mask);
            watchedPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            final Message msg = new Message();
            if (null == path) {
                return;
            }
            // 高4位只有目录标志时才处理
            if ((event & 0xf0000000) == 0x40000000) {
                // The low 28 bits are compared with CREATE and DELETE, and every other event type
                // is dropped. The path is the entry name relative to the watched directory, as
                // FileObserver reports it.
                switch (event & 0x0fffffff) {
                    case FileObserver.CREATE:
                        msg.what = 803;
                        msg.obj = path;
                        // Posted from the observer's own thread, so the handler processes it on
                        // its looper.
                        handler.sendMessage(msg);
                        break;
                    case FileObserver.DELETE:
                        msg.what = 804;
                        msg.obj = path;
                        handler.sendMessage(msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
