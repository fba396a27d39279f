/*
 * Abstract activity for browsing local files: it scans a directory in the background and fills a
 * list adapter, shows a progress dialog and a breadcrumb path popup, and offers sort options and a
 * fast letter index. Scans start in startScan or the two batch-task methods. The tasks report back
 * as numbered messages that handleMessage turns into adapter, path and progress changes on the
 * handler thread. currentPath, fileAdapter and the two task fields are shared between the
 * navigation, scan and sort code. Subclasses supply the list view and the list index, and are
 * expected to call initViews after setting their layout.
 */
package com.torbedor.iReader.local.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.filelocal.FileLocalListView;
import com.torbedor.iReader.local.filelocal.FileOperationManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.WindowMenu;
import com.torbedor.iReader.ui.window.WindowUtil;

import app.bookshelf.FileListAdapter;
import app.bookshelf.OnFinishListener;
import app.bookshelf.OnItemListener;
import app.bookshelf.OnPathsListener;

import app.shelf.task.FileDeleteTask;
import app.shelf.task.FileLoadTask;
import app.shelf.task.FileScanTask;
import app.shelf.task.LocalFileAddTask;

import app.ui.filepicker.FilePathPopup;
import app.ui.filepicker.FilePathPopup.PathItem;
import app.ui.filepicker.ScanTypePopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件夹搜索页面
 * 
 */
public abstract class ActivityLocalBase extends ActivityBase implements OnFinishListener, OnPathsListener
{
    protected static final String BOOKSHELF_TAG = "ireader_torbedor_bookShelf";
    /**
     * Sort types used by the menu, sortFiles and the "fileSortType" preference: TYPE_ONE sorts by
     * time, TYPE_TWO by pinyin with section labels, TYPE_THREE by size. TYPE_TWO is the default
     * when no preference is stored.
     */
    protected static final int TYPE_ONE = 1;
    protected static final int TYPE_TWO = 2;
    protected static final int TYPE_THREE = 3;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;

    /**
     * Directory scanner started by startScan. It reports each found item through searchListener
     * and the handler, and a new scan stops observing the previous one.
     */
    protected FileScanTask fileScanner; // 扫描所有类型的目录
    /**
     * Batch task over the current adapter items, either a delete or an add-to-shelf task. On
     * message 806 its fileItems replace the adapter contents.
     */
    protected FileLoadTask folderScanner; // 扫描文件夹下的所有文件
    protected FileListAdapter fileAdapter = null;
    protected ZYDialog fastDialog;
    protected LocalFastIndexAdapter fastAdapter;
    protected LinearLayout headLayout;
    protected TextView pathView;
    protected TextView backView;

    protected FileLocalListView listView;
    /**
     * Replaced by the "openPath" extra in onCreate. After that, message 807 (outside image search)
     * and the path popup update it. navigateBack and getParentPath derive the parent from it.
     */
    protected String currentPath = ""; // 点击localList的条目（文件夹）,通过该变量读取文件
    protected FileItem selectedItem; // 点击localList的条目
    protected String[] extFilters;
    /**
     * Maps a directory path to a list index. showItems reads it to restore the selection and falls
     * back to index 0 when the path has no entry.
     */
    protected Map<String, Integer> positionMap;
    /**
     * Passed to the path and scan-type popups. Each startScan call receives its own recursion flag
     * rather than reading this field.
     */
    protected boolean recursive; // 是否递归扫描
    /**
     * Set by message 809 with arg1 == 1 and cleared by navigateBack. While it is set, message 807
     * does not change currentPath.
     */
    protected boolean imageSearchMode;

    /**
     * Uptime in milliseconds of the last progress update sent by searchListener, used for its 300
     * ms throttle.
     */
    protected long lastUpdateTime; // 最后一次更新时间
    private ZYDialog menuDialog;
    private ProgressDialogHelper progressHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before reading the intent so that showItems can always look up a saved position.
        positionMap = new HashMap<String, Integer>();
        Intent intent = getIntent();
        if (intent != null)
            currentPath = intent.getStringExtra("openPath");

        recursive = false;

        progressHelper = new ProgressDialogHelper(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the header views. It must run after the subclass has set its layout, because it looks
     * up views by id and shows currentPath straight away.
     */
    protected void initViews()
    {
        headLayout = (LinearLayout) findViewById(R.id.file_local_head_fast);
        pathView = (TextView) findViewById(R.id.local_path);
        pathView.setText(currentPath);
        backView = (TextView) findViewById(R.id.local_back);
        backView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                navigateBack();
            }
        });

        pathView.setOnClickListener(pathClickListener);
    }

    /**
     * Back behaviour. Leaving image search rescans currentPath without recursion. At the top
     * level, where the parent is missing, unreadable or the root "/", the activity closes.
     * Otherwise the parent directory is scanned. For example, "/sdcard/Books" leads to a scan of
     * "/sdcard".
     */
    protected void navigateBack()
    {
        String path = getParentPath();
        if (imageSearchMode)
        {
            startScan(currentPath, extFilters, false);
            imageSearchMode = false;
        }
        else if (path == null || path.equals("") || path.equals("/"))
        {
            this.finish();
        }
        else
        {
            startScan(path, extFilters, false);
        }

    }

    @Override
    public void finish()
    {
        // Drops pending messages with what 3 so they are not handled after the activity starts
        // closing.
        getHandler().removeMessages(3);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean action = true;
        switch (keyCode)
        {
        // The hardware back key closes the activity directly and does not walk up the directory
        // tree as navigateBack does.
        case KeyEvent.KEYCODE_BACK:
            finish();
            break;
        default:
            action = super.onKeyDown(keyCode, event);
            break;
        }
        return action;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The window controller sees every key event first. The default dispatch runs only when
        // the controller does not consume it.
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean handleMessage(android.os.Message msg)
    {
        boolean result = true;
        switch (msg.what)
        {

        // Progress count from a running scan: arg1 is the number found so far. The image subclass
        // uses its own text resource.
        case 798:
            if (this instanceof ActivityLocalImage)
            {
                showProgressText(Html.fromHtml(String.format(APP.getString(R.string.file_search_curr_image), msg.arg1)));
                break;
            }
            showProgressText(Html.fromHtml(String.format(APP.getString(R.string.file_search_curr), msg.arg1)));
            break;
        // One scanned item. The adapter refresh is posted rather than run inline, so it executes
        // after the messages already queued.
        case 799:
            FileItem item = (FileItem) msg.obj;
            fileAdapter.addItem(item);
            getHandler().post(updateAdapterRunnable);
            break;
        // Inserts an item for the given path, marked as not selected.
        case 803:
            String path2Delete = (String) msg.obj;
            FileItem fileItem = new FileItem(new File(path2Delete));
            fileItem.mSelected = false;
            if (fileAdapter != null)
            {
                fileAdapter.addItem(fileItem);
                fileAdapter.notifyDataSetChanged();
            }
            break;
        // List.remove depends on FileItem equality, so the removal only takes effect if a FileItem
        // built from the same path equals the stored one.
        case 804:
            String path2Del = (String) msg.obj;
            FileItem fileItem1 = new FileItem(new File(path2Del));
            if (fileAdapter != null)
            {
                if (fileAdapter.getItems() != null)
                {
                    fileAdapter.getItems().remove(fileItem1);
                }
                fileAdapter.notifyDataSetChanged();

            }
            break;
        // Batch add finished: arg1 is the number added to the shelf.
        case 805:
            APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.file_tip_add2shelf), msg.arg1)));
            progressHelper.dismissDialog();
            break;
        // Batch task finished: its result list replaces the adapter contents.
        case 806:
            fileAdapter.setItems(folderScanner.fileItems);
            fileAdapter.notifyDataSetChanged();
            progressHelper.dismissDialog();
            break;
        case 807:
            if (!imageSearchMode)
            {
                currentPath = (String) msg.obj;
                pathView.setText(currentPath);
                pathView.invalidate();
            }
            break;
        // Progress request. With arg1 == 1 it enters image search mode and shows a fixed tip
        // instead of msg.obj.
        case 809:
            String tipsText = (String) msg.obj;
            if (msg.arg1 == 1)
            {
                imageSearchMode = true;
                tipsText = getResources().getString(R.string.tip_serch_image);
                showProgressText(tipsText);
                break;
            }

            showProgress(tipsText);
            break;
        case 810:
            fileAdapter.notifyDataSetChanged();
            break;
        // Accepted and consumed with no action.
        case 813:
            break;
        default:
            result = false;
            break;
        }

        // The superclass handler only sees messages that no case above claimed.
        return result || super.handleMessage(msg);
    }

    /**
     * Pending 802 and 799 messages are removed first so that items from an earlier scan cannot
     * land in the new list. The checks come before clearAdapter, so an unreadable path keeps the
     * old list on screen and only shows a toast.
     */
    protected void startScan(String path, String[] extFilter, boolean recursive)
    {
        getHandler().removeMessages(802);
        getHandler().removeMessages(799);
        if (fileScanner != null)
            fileScanner.stopObserving();
        File scanPath = new File(path);
        if (!StorageUtil.isSdcardAvailable() || !scanPath.exists() || !scanPath.canRead())
        {
            APP.showToast(R.string.file_no_can_read_dir);
            return;
        }

        clearAdapter();

        folderScanner = null;
        fileScanner = null;
        fileScanner = new FileScanTask(path, getHandler(), extFilter, recursive);
        fileScanner.setItemListener(searchListener);
        // The scan starts with the stored sort type, defaulting to TYPE_TWO.
        fileScanner.start(SPHelper.getInstance().getInt("fileSortType", TYPE_TWO));

    }

    /**
     * Runs a delete task over every item now in the adapter. Its progress and result come back as
     * handler messages.
     */
    protected void startFolderScan()
    {
        getHandler().removeMessages(802);
        folderScanner = null;
        folderScanner = new FileDeleteTask(fileAdapter.getItems(), getHandler());
        folderScanner.start(SPHelper.getInstance().getInt("fileSortType", TYPE_TWO));
    }

    /**
     * Same flow as startFolderScan, but with the task that adds local files.
     */
    protected void startFileScan()
    {
        getHandler().removeMessages(802);
        folderScanner = null;
        folderScanner = new LocalFileAddTask(fileAdapter.getItems(), getHandler());
        folderScanner.start(SPHelper.getInstance().getInt("fileSortType", TYPE_TWO));
    }

    /**
     * Section titles are inserted only when the stored sort type is pinyin (TYPE_TWO). The
     * selection is then restored from positionMap for currentPath, or set to 0.
     */
    protected void showItems(ArrayList<FileItem> items)
    {
        setDialogParam(1);
        if (fileAdapter != null)
        {
            fileAdapter.setItems(items);
            if (SPHelper.getInstance().getInt("fileSortType", TYPE_TWO) == TYPE_TWO)
                FileOperationManager.getInstance().addSectionTitles(items);
            fileAdapter.notifyDataSetChanged();
        }
        Integer pos = positionMap.get(currentPath);
        setSelectedIndex(pos == null ? 0 : pos);

    }

    /**
     * Throttled scan callback. Both the count message and the item message are sent only when more
     * than 300 ms have passed since lastUpdateTime. For example, callbacks at uptime 1000, 1100
     * and 1400 ms send at 1000 and 1400, and the call at 1100 sends nothing.
     */
    protected OnItemListener searchListener = new OnItemListener()
    {

        @Override
        public void onItemSelected(FileItem mItem, int num)
        {
            long now = SystemClock.uptimeMillis();
            long dif = (now - lastUpdateTime);
            if (dif > 300)
            {
                setDialogParam(1);
                Message msg = getHandler().obtainMessage();
                msg.arg1 = num;
                msg.what = 798;
                getHandler().sendMessage(msg);
                lastUpdateTime = now;
                if (fileAdapter != null)
                {
                    msg = getHandler().obtainMessage();
                    msg.what = 799;
                    msg.obj = mItem;
                    msg.arg1 = num;
                    getHandler().sendMessage(msg);
                }
            }

        }
    };

    /**
     * Sets a null list rather than an empty one.
     */
    protected void clearAdapter()
    {
        if (fileAdapter != null)
            fileAdapter.setItems((ArrayList<FileItem>) null);
    }

    public void onScanCountChanged(int count)
    {

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void openOptionsMenu()
    {
        super.openOptionsMenu();
    }

    /**
     * Returns the absolute path of currentPath's parent, or null when there is no parent or it
     * does not exist or cannot be read. For "/" the parent is null, which navigateBack treats as
     * the top.
     */
    synchronized protected String getParentPath()
    {
        File cFile = new File(currentPath);
        File pFile = cFile.getParentFile();
        String parentPath = null;
        if (pFile != null && pFile.exists() && pFile.canRead())
            parentPath = pFile.getAbsolutePath();
        return parentPath;
    }

    /**
     * Builds a breadcrumb popup by walking up from currentPath. Each path is compared in its
     * slash-terminated form. The walk stops at "/", at the sdcard root path, or when no existing
     * parent remains.
     */
    protected View.OnClickListener pathClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String rootPath = StorageUtil.getSdcardPath();
            final FilePathPopup pathPopup = new FilePathPopup(com.torbedor.iReader.ui.view.widget.base.ViewInflater.inflate(getApplicationContext(),
                                                              R.layout.file_local_path_tree), null, getApplication(), recursive);

            File cFile = new File(currentPath);
            // distance gives each level its type: 1 for the current folder, 0 for its parent, -1
            // next, and so on. maxItems ends one below the last type. For example,
            // "/mnt/sdcard/Books" with root "/mnt/sdcard/" adds types 1 and 0, leaving maxItems at
            // -1.
            int distance = 1;
            int maxItems = 0;
            boolean hasParent = cFile.exists();
            while (hasParent)
            {
                String path = cFile.getAbsolutePath();

                PathItem pItem = new PathItem();

                pItem.isSdCard = false;

                int flag = path.endsWith("/") ? 0 : 1;
                if (flag == 1)
                    path += "/";

                if (path.equals("/"))
                    break;

                pItem.title = cFile.getName();

                pItem.type = distance--;
                maxItems = distance;
                pItem.path = path;
                pathPopup.addItem(pItem, true);
                cFile = cFile.getParentFile();
                hasParent = cFile != null && cFile.exists() ? true : false;
                if (path.equals(rootPath))
                    break;
            }

            pathPopup.setListener(new FilePathPopup.OnItemSelectListener()
            {
                @Override
                public void onItemSelected(PathItem item)
                {
                    pathPopup.dismiss();
                    String path = "";
                    // A chosen path that no longer exists falls back to the book directory. The
                    // scan of the new path is never recursive.
                    if (new File(item.path).exists())
                    {
                        path = item.path;
                    }
                    else
                    {
                        path = PATH.getBookDir();
                    }

                    currentPath = path;
                    pathView.setText(currentPath);
                    pathView.invalidate();
                    startScan(path, extFilters, false);

                }
            });

            pathPopup.loadItems();
            pathPopup.setMaxItems(maxItems);
            pathPopup.showAsDropDown(headLayout);
        }
    };

    /**
     * Runs when a progress dialog is dismissed. It cancels the batch task and detaches the scanner
     * from further updates.
     */
    private void stopTasks()
    {
        LOG.I("LOG", "------------clearThread----------------");
        if (folderScanner != null)
            folderScanner.cancel();
        if (fileScanner != null)
            fileScanner.stopObserving();
    }

    public abstract void setSelectedIndex(int index);

    public abstract void refreshContent();

    /**
     * Called by the scan-type popup. An empty or null extension list only closes the menu.
     * Otherwise a recursive scan of the whole sdcard runs with those extensions, and extFilters
     * keeps its earlier value for later navigation.
     */
    @Override
    public void onPathsSelected(String[] exts)
    {
        if (menuDialog != null && menuDialog.isShowing())
            menuDialog.dismiss();
        if (exts == null || exts.length == 0)
            return;
        String path = StorageUtil.getSdcardPath();
        startScan(path, exts, true);
    }

    /**
     * Rescans the current folder without recursion, using the current filters.
     */
    protected void reloadCurrentPath()
    {
        setDialogParam(1);
        startScan(currentPath, extFilters, false);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu)
    {
        // Shows the custom window menu in place of the system options menu.
        showMenu();
        return false;
    }

    private void showMenu()
    {
        // When the controller refuses a menu, any open window menu is closed instead.
        if (!mControl.canShowMenu())
        {
            mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
            return;
        }
        if (mControl.canOpenMenu())
        {
            WindowMenu winMenu = new WindowMenu(getApplicationContext());
            winMenu.setCol(4);
            winMenu.setMenus(IMenu.initLoaclMenu());
            winMenu.setIWindowMenu(new IWindowMenu()
            {

                @Override
                public void onLongClickItem(MenuItem mslectItem, View view)
                {

                }

                @Override
                public void onClickItem(MenuItem mslectItem, View view)
                {
                    if (mslectItem == null)
                    {
                        return;
                    }
                    // Menu item ids equal the sort type constants, so the list view and sortFiles
                    // get the same value.
                    switch (mslectItem.mId)
                    {
                    case TYPE_ONE:
                        listView.setSortType(TYPE_ONE);
                        sortFiles(TYPE_ONE);
                        break;
                    case TYPE_TWO:
                        listView.setSortType(TYPE_TWO);
                        sortFiles(TYPE_TWO);
                        break;
                    case TYPE_THREE:
                        listView.setSortType(TYPE_THREE);
                        sortFiles(TYPE_THREE);
                        break;
                    }
                }
            });
            mControl.show(WindowUtil.ID_WINDOW_MENU, winMenu);
        }
    }

    /**
     * TYPE_ONE and TYPE_THREE remove the section labels, then sort by time or size. TYPE_TWO sorts
     * by pinyin only when the stored type is different; if pinyin is already stored it returns
     * without refreshing or saving. This pinyin sort does not add section titles, which only
     * showItems does. The chosen type is persisted so that later scans and showItems use it.
     */
    synchronized protected void sortFiles(int type)
    {
        if (fileAdapter == null)
            return;
        switch (type)
        {
        case TYPE_ONE:
            {
                fileAdapter.removeLabels();
                ArrayList<FileItem> fileItems = fileAdapter.getItems();
                if (fileItems != null)
                    Collections.sort(fileItems, new FileItem.TimeComparator());
            }
            break;
        case TYPE_TWO:
            if (SPHelper.getInstance().getInt("fileSortType", TYPE_TWO) != TYPE_TWO)
            {
                ArrayList<FileItem> fileItems = fileAdapter.getItems();
                if (fileItems != null)
                    Collections.sort(fileItems, new FileItem.PinYinComparator());
            }
            else
                return;
            break;
        case TYPE_THREE:
            {
                fileAdapter.removeLabels();
                ArrayList<FileItem> fileItems = fileAdapter.getItems();
                if (fileItems != null)
                    Collections.sort(fileItems, new FileItem.SizeComparator());
            }
            break;
        }
        fileAdapter.notifyDataSetChanged();
        SPHelper.getInstance().setInt("fileSortType", type);
    }

    /**
     * Opens the fast index dialog when a scan finishes, unless one is already showing. The index
     * adapter reads labels from fileAdapter. Choosing a label jumps the list to that label's
     * position. Dismissing the dialog clears both fields, so the next call builds a fresh dialog.
     */
    @Override
    public void onFinished()
    {
        if (fastDialog != null && fastDialog.isShowing())
            return;
        if (fastDialog == null)
        {
            fastAdapter = new LocalFastIndexAdapter(APP.getAppContext());
            fastAdapter.setSourceAdapter(fileAdapter);
            final View view = createFastView(fastAdapter);
            fastDialog = ZYDialog.newDialog(this).setBackgroundResource(R.color.transparent).setGravity(Gravity.CENTER).setContent(view)
                    .setOnZYItemClickListener(new OnZYItemClickListener()
                    {

                        @Override
                        public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id)
                        {
                            String key = (String) fastAdapter.getItem(position);
                            final int selPos = fastAdapter.getPositionForLabel(key);

                            fastDialog.dismiss();
                            setSelectedIndex(selPos);

                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            fastDialog = null;
                            fastAdapter = null;
                        }
                    }).setCanceledOnTouchOutside(true).create();
            fastDialog.show();

        }
    }

    /**
     * Posted after each 799 message so that the adapter is notified from the handler queue after
     * the item has been added.
     */
    private Runnable updateAdapterRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            fileAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Label grid with 5 dp spacing: 7 columns in landscape, 4 in portrait, and the layout default
     * for any other orientation.
     */
    private View createFastView(LocalFastIndexAdapter adapterFast)
    {

        ViewGroup tab = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.file_grid_fast, null);
        int gritdSpacing = Util.dipToPixel(this, 5);
        GridView labelGridView = (GridView) tab.findViewById(R.id.gridview_label);
        labelGridView.setVerticalSpacing(gritdSpacing);
        labelGridView.setHorizontalSpacing(gritdSpacing);
        labelGridView.setGravity(Gravity.CENTER);
        labelGridView.setVerticalScrollBarEnabled(false);
        labelGridView.setAdapter(adapterFast);
        if (APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            labelGridView.setNumColumns(7);
        }
        else if (APP.getAppContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            labelGridView.setNumColumns(4);
        }

        ZYDialog.setTagOnZYItemClick(labelGridView);
        return tab;
    }

    /**
     * Dismissing either progress dialog stops the running tasks through stopTasks.
     */
    protected void showProgress(String info)
    {
        progressHelper.showDialog(info, new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                stopTasks();
            }
        });
    }

    protected void dismissProgress()
    {
        progressHelper.dismissDialog();
    }

    protected void showProgressText(CharSequence info)
    {
        progressHelper.showDialog(info.toString(), new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
                stopTasks();
            }
        });
    }

    protected void dismissProgressText()
    {
        progressHelper.dismissDialog();
    }

    /**
     * Ignored while Util reports a quick repeat click. Only the scan-type item is acted on, and
     * the event is reported as handled.
     */
    @Override
    public boolean onToolMenuItemClick(android.view.MenuItem item)
    {
        boolean handled = true;
        if (!Util.inQuickClick())
        {
            int type = 0;
            String[] exts = null;
            switch (item.getItemId())
            {
            case R.id.menu_local_image_scan_more_id:
                showScanDialog();// 显示扫描不同类型页面
                break;

            }
            if (type != 0 && exts.length != 0)
            {
                handled = super.onToolMenuItemClick(item);
            }
        }
        return handled;
    }

    @Override
    public void assembleToolbar()
    {
        mToolbar.setTitle(R.string.file_title_manager);

        mToolbar.inflateMenu(R.menu.menu_local_image);
    }

    @Override
    public void onNavigationClick(View v)
    {
        navigateBack();
    }

    // 弹出添加各不同类型选项
    private void showScanDialog()
    {
        // A new popup is made on every call, but it becomes the dialog content only when
        // menuDialog is null. An existing dialog keeps its original content. The popup reports its
        // choice to onPathsSelected.
        ScanTypePopup mScanViewHelper = new ScanTypePopup(getApplicationContext(), recursive);
        mScanViewHelper.setListener(this);

        if (menuDialog == null)
        {
            OnZYKeyListener ZYKeyListener = new OnZYKeyListener()
            {
                @Override
                public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event)
                {
                    boolean isConsume = false;
                    // Releasing the menu key closes the dialog and consumes the event.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction())
                    {
                        menuDialog.dismiss();
                        isConsume = true;
                    }
                    return isConsume;
                }
            };
            // The dialog is anchored at the top right, offset 8 dp from the edge and one title bar
            // height down.
            menuDialog = ZYDialog.newDialog(this).setTheme(R.style.search_Dialog).setWindowFormat(-3)
                    .setAnimationId(R.style.pop_top_in_animation).setGravity(Gravity.RIGHT | Gravity.TOP).setTransparent(true).setDimAmount(0.5f)
                    .setWindowWidth(WindowManager.LayoutParams.WRAP_CONTENT).setContent(mScanViewHelper.getContentView())
                    .setOffsetX(Util.dipToPixelRounded(this, 8)).setOffsetY(getResources().getDimensionPixelSize(R.dimen.general_titlebar_height))
                    .setOnZYKeyCallbackListener(ZYKeyListener).create();
            menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Clearing the field makes the next call build a new dialog around a fresh
                    // popup.
                    menuDialog = null;
                }
            });
        }
        menuDialog.show();

    }

}
