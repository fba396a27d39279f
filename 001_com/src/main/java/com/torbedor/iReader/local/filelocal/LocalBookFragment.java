/*
 * Runs a two-page screen for bringing local books into the app. Page 0 lists book files found by a
 * background scan, page 1 browses storage one directory at a time, and a search overlay filters
 * the scanned items by file name or by the mPY field. The same screen also runs in a Wi-Fi send
 * mode, chosen by WifiSendBookPresenter.isWifiMode(). In that mode deleting, context menus and
 * directory browsing are off, and the bottom action sends the selected items. Scans, listings,
 * imports, deletes and renames report back through manager callbacks that post UI work to
 * getHandler(). The selection counts, import flags, indexItems/fileItems and the
 * pathState/rootPath pair are shared state, and those callbacks keep it in step.
 */
package com.torbedor.iReader.local.filelocal;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.ui.BookshelfDialogs;
import com.torbedor.iReader.bookshelf.ui.BookshelfUrlDispatcher;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.local.fileindex.FileIndexAdapter;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.local.fileindex.FileIndexListView;
import com.torbedor.iReader.local.fileindex.FileIndexManager;
import com.torbedor.iReader.local.fileindex.FileIndexScanner;
import com.torbedor.iReader.local.fileindex.FileIndexBar;
import com.torbedor.iReader.local.fileindex.SideIndexBase;
import com.torbedor.iReader.local.fileindex.LabelDialog;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.WifiSendBookPresenter;
import com.torbedor.iReader.ui.view.OverScrollListView;
import com.torbedor.iReader.ui.view.widget.base.ViewInflater;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.widget.BottomNavigationLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.bookshelf.OnFinishListener;
import app.ui.filepicker.FilePathPopup;

public class LocalBookFragment extends BaseFragment<WifiSendBookPresenter> {

    public static final String FROM_WIFI_SEND_BOOK_KEY = "IS_FROM_WIFISENDBOOK";
    public static final String WIFI_SERVER_URL_KEY = "WIFI_SERVER_URL";

    private ZYViewPager viewPager;
    private BottomNavigationLayout bottomLayout;
    private FileLocalListView fileLocalList;
    private FileIndexListView fileIndexList;
    private View indexListPage;
    private View fileListPage;
    private LinearLayout fastHeadLayout;
    private TextView pathText;
    private TextView backText;
    private TextView promptText;
    private TextView searchToBookCityButton;
    private EditText searchEdit;
    private View emptyView;
    private TextView titleView;
    private View wifiSendingView;

    /**
     * Readable storage roots from FileLocalUtils.getReadableStoragePaths(). showRootPaths turns
     * each one into a FileItem flagged mIsRoot, and these form the top level of the directory
     * page.
     */
    private String[] rootPaths;
    /**
     * 0 selects the index page and 1 the directory page. The bottom bar, the sort menu, the
     * context menu and countSelected all branch on it. switchTab changes it, and
     * onSaveInstanceState stores it under "tab".
     */
    private int tabIndex;

    /** 索引项 */
    private FileIndexItem selectedIndexItem;
    private FileListAdapter fileAdapter;
    private FileItem selectedFileItem;
    /**
     * Listing of the current directory, replaced by each loadFileList or showRootPaths. Import,
     * delete and rename callbacks search it by full path so that changes made from the index page
     * also show on the directory page.
     */
    private ArrayList<FileItem> fileItems;
    private FileIndexAdapter indexAdapter;
    /** 搜索后展示的列表 */
    private FileIndexAdapter searchIndexAdapter;
    private OverScrollListView searchListView;
    private View notResultView;
    private String[] supportTypes;
    private LabelDialog fileFastDialog;
    private LabelDialog indexFastDialog;

    private ProgressDialogHelper progressDialogHelper;

    private TextView loadingText;

    private String searchKeyword;

    /**
     * Set just before openBook from the index or search list. The next onResume reaches
     * syncImportState, which clears it and checks the database to mark selectedIndexItem as
     * imported.
     */
    private boolean pendingIndexImport = false;

    /**
     * Counterpart of pendingIndexImport for books opened from the directory page. openBook also
     * sets it for Office files, notebooks and the PDF branch that opens after the update dialog.
     */
    private boolean pendingFileImport = false;

    private InputMethodManager inputMethodManager;

    private View searchLayout;
    private View searchButton;
    private ImageView searchClearButton;
    private LocalSortMenu sortMenu;
    private ImportMenu titleMenuDialogHelper;
    private ZYDialog sortDialog;
    private ZYDialog titleMenuDialog;
    /**
     * Scanned book items, title rows included. It stays null until the scan callback delivers
     * them, and search(), countSelected and syncImportState all read it.
     */
    private ArrayList<FileIndexItem> indexItems;
    // UI状态量
    /** 是不是已经读取了缓存的书籍信息 */
    private boolean hasLoaded;
    /** 是不是在搜索状态 */
    private boolean isSearching;
    /** 索引列表选中的书籍数量，计算底栏“确定”按钮显示 */
    private int selectedIndexCount;
    /** 目录列表选中的书籍数量，计算底栏“确定”按钮显示 */
    private int selectedFileCount;
    /** 搜索到的书籍数据 */
    private ArrayList<FileIndexItem> searchResults;
    private ValueAnimator sendingAnimator;
    private String bookName;
    /**
     * Location of the directory page. path is the display path relative to rootPath, label is the
     * absolute path given to the file search and saved on destroy, and isDefault is true while the
     * page lists storage roots instead of a directory.
     */
    private StorageItem pathState;

    /**
     * Absolute storage root that the current directory belongs to, and empty while the root list
     * shows. Tapping a root entry sets it, getRelativePath measures display paths against it, and
     * navigateUp never climbs above it.
     */
    private String rootPath = "";

    /**
     * The presenter is attached in the constructor so that isWifiMode() and getSortType() already
     * work when onCreateView and initViews configure the views.
     */
    public LocalBookFragment() {
        setPresenter(new WifiSendBookPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // 初始化界面
        View content = inflater.inflate(R.layout.file_browser_list_search, null);

        // 初始化参数
        Bundle bundle = getArguments();
        if (bundle != null) {
            tabIndex = bundle.getInt("tab", 0);
            
            // A non-empty Path argument overwrites the saved LastlocalNewPath, and initData later
            // reads that preference, so the directory page opens there. This local variable
            // shadows the rootPath field, which is left unchanged.
            String rootPath = bundle.getString("Path");
            if(!TextUtils.isEmpty(rootPath)){
            	SPHelper.getInstance().setString("LastlocalNewPath", rootPath);
            }

            // bookName names a file to scroll to once the directory listing finishes. A missing
            // argument becomes "", so the later StringUtil.isEmpty check simply skips the scroll.
            bookName = bundle.getString("BookName");
            if (TextUtils.isEmpty(bookName)) {
                bookName = "";
            }
        }

        progressDialogHelper = new ProgressDialogHelper(getActivity());
        // 初始化组件
        initViews(content);
        return content;
    }
    
    /**
     * Entry point once the view and toolbar exist. It builds the data and listeners first, because
     * the scan callback registered in bindListeners must be in place before startScan. While a
     * scan started elsewhere is still running, it only shows the loading text and lets that scan's
     * result arrive through the same callback. hasLoaded is set here, and the search menu item
     * stays blocked until it is true.
     */
    public void initWithTypes(String[] supportType) {
        // 首次建立会话，初始化参数
        hasLoaded = true;
        initData(supportType);
        bindListeners();
        if (FileIndexScanner.isScanning) {
            loadingText.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            fileIndexList.setVisibility(View.INVISIBLE);
            
        } else {
            startScan(supportType);
        }
        // The directory page is filled only outside Wi-Fi mode. It shows the root list when
        // initData fell back to the default location, and otherwise the saved directory, loaded
        // with false so that no progress dialog appears.
        if (!mPresenter.isWifiMode()) {
            if (pathState.isDefault) {

                showRootPaths();
            } else {

                loadFileList(false);

            }
        }
    }

    /**
     * Looks up the views and inflates both pager pages. The pages become pager content only later,
     * in initData, so initViews alone leaves the ViewPager without an adapter.
     */
    private void initViews(View root) {

        viewPager = (ZYViewPager) root.findViewById(R.id.viewpager);
        bottomLayout = (BottomNavigationLayout) root.findViewById(R.id.llBottom);

        // 索引列表页
        indexListPage = View.inflate(getActivity(), R.layout.file_browser_one, null);

        // 目录选择页
        fileListPage = View.inflate(getActivity(), R.layout.file_browser_two, null);

        fileLocalList = (FileLocalListView) fileListPage.findViewById(R.id.file_browser_list_id);
        fileLocalList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        emptyView = indexListPage.findViewById(R.id.llNotResult);
        emptyView.setVisibility(View.INVISIBLE);

        fastHeadLayout = (LinearLayout) fileListPage.findViewById(R.id.file_local_head_fast);

        pathText = (TextView) fileListPage.findViewById(R.id.local_path);
        backText = (TextView) fileListPage.findViewById(R.id.local_back);

        fileIndexList = (FileIndexListView) indexListPage.findViewById(R.id.file_browser_list_id);
        // The index list's scroll mode depends on the mode: 0 in Wi-Fi mode, and 2 in local mode,
        // the same value the search list gets.
        if (mPresenter.isWifiMode()) {
            fileIndexList.setScrollMode(0);
        } else {
            fileIndexList.setScrollMode(2);
        }
        fileIndexList.setOverScrollBackground(new ColorDrawable(Color.parseColor("#F5F5F5")));
        fileIndexList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The sort type comes from the presenter (argument 1). The scan callback sets it again
        // whenever new items arrive.
        fileIndexList.setSortType(mPresenter.getSortType(1));

        loadingText = (TextView) indexListPage.findViewById(R.id.tvLoading);
        promptText = (TextView) root.findViewById(R.id.tv_prompt);
        searchToBookCityButton = (TextView) root.findViewById(R.id.bt_search_to_bookcity);
        searchLayout = root.findViewById(R.id.search_layout);
        // Without the gradient window background, the search bar copies the title bar drawable.
        // With the gradient it stays transparent so the gradient shows through.
        if (!ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            searchLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        } else {
            searchLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        // Below API 16 the search layout starts invisible, and showSearchBar sets it VISIBLE again
        // when the search item is used.
        if (Build.VERSION.SDK_INT < 16) {
            searchLayout.setVisibility(View.INVISIBLE);
        }

        searchListView = (OverScrollListView) root.findViewById(R.id.lv_search_books);
        searchListView.setScrollMode(2);

        wifiSendingView = root.findViewById(R.id.wifi_sending);

        ZYToolbar titlebar = (ZYToolbar) root.findViewById(R.id.titlebar_stub);
        titlebar.setImmersive(getIsImmersive());
        // 初始化底部UI
        notResultView = root.findViewById(R.id.llNotResult);
        // Wi-Fi mode keeps only the add button, relabels it for sending, and turns off the cover
        // fragment's swipe gesture. Context menus are registered only in local mode, and the
        // long-click listeners in bindListeners are bound only in that mode too.
        if (mPresenter.isWifiMode()) { // WIFI传书模式
            // 只显示一个传输按钮
            bottomLayout.getDeleteView().setVisibility(View.GONE);
            bottomLayout.getAddBookView().setText(R.string.wifi_client_send_book);
            getCoverFragmentManager().setGuestureEnable(false);
        } else { // 本地管理模式
            searchToBookCityButton.setVisibility(View.VISIBLE);

            registerForContextMenu(fileLocalList);
            registerForContextMenu(fileIndexList);
        }

    }

    /**
     * 使用toolbar
     */
    @Override
    protected boolean isUseToolbar() {
        return true;
    }

    /**
     * 初始化toolbar
     */
    @Override
    public void assembleToolbar() {
        mToolbar.inflateMenu(R.menu.menu_local);

        titleView = (TextView) mToolbar.findViewById(R.id.toolbar_title_id);
        titleView.setVisibility(View.VISIBLE);
        searchEdit = (EditText) findViewById(R.id.search_edit_id);
        // Setting the cursor color is wrapped in a catch, so any Throwable from
        // Util.setCursorColor only prints a trace and the rest of the toolbar setup still runs.
        try {
            Util.setCursorColor(searchEdit, ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        searchClearButton = (ImageView) findViewById(R.id.search_clear_btn);
        searchClearButton.setVisibility(View.GONE);
        searchClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires the TextWatcher, which calls search(""), so the pager
                // comes back and the result views hide.
                searchEdit.setText("");
            }
        });
        searchButton = findViewById(R.id.search_tv);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In Wi-Fi mode a tap passes page-type, page-name and element parameters to
                // BEvent.clickEvent. Both modes then run search on the current text and close the
                // keyboard.
                if (mPresenter.isWifiMode()) { // 搜索文件名称列表
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("page_type", "directory"); // 页面类型 directory
                    params.put("page_name", "文件目录"); //页面名称 文件目录
                    params.put("cli_res_type", "search"); //元素类型 search
                    BEvent.clickEvent(params, true, null);
                }
                search(searchEdit.getText().toString());
                hideSoftInput();
            }
        });

        // In Wi-Fi mode the title is fixed text with no drawables. In local mode it shows the
        // current tab's name and opens the page-switch menu.
        if (mPresenter.isWifiMode()) {
            titleView.setText("文件目录");
            titleView.setCompoundDrawables(null, null, null, null);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(getTabTitle(tabIndex));
            titleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showTitleMenu(titleView);
                }
            });
        }
    }

    @Override
    public void onNavigationClick(View view) {
        if (isSearching) {
            hideSearchBar();
        } else {
            if (mPresenter.isWifiMode()) {
                showExitDialog();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_local_sort_id:
                if (mPresenter.isWifiMode()) {
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("page_type", "directory"); // 页面类型 directory
                    params.put("page_name", "文件目录"); //页面名称 文件目录
                    params.put("cli_res_type", "sort"); //元素类型 sort
                    params.put("cli_res_name", "排序icon"); //元素名称 排序icon
                    BEvent.clickEvent(params, true, null);
                }
                onMenuOpened();
                break;
            case R.id.menu_local_search_id:
                // Search only opens after a scan has finished and initWithTypes has run, because
                // search() walks indexItems. Otherwise a scanning toast appears. Util.inQuickClick
                // drops a repeat tap that comes too soon.
                if (!FileIndexScanner.isScanning && hasLoaded) {
                    if (Util.inQuickClick()) {
                        break;
                    }
                    if (mPresenter.isWifiMode()) {
                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("page_type", "directory"); // 页面类型 directory
                        params.put("page_name", "文件目录"); //页面名称 文件目录
                        params.put("cli_res_type", "search"); //元素类型 search
                        BEvent.clickEvent(params, true, null);
                    }
                    showSearchBar();
                } else {
                    APP.showToast(APP.getString(R.string.file_scaning));
                }
                break;
            default:
                result = super.onToolMenuItemClick(item);
        }

        return result;
    }

    /** 绑定扫描回调及各列表、按钮的事件 */
    private void bindListeners() {
        // The scanner calls this with the finished list. All view work is posted to getHandler(),
        // so it runs on the handler's thread. The list goes to the presenter, to indexItems and to
        // indexAdapter, which is how send, search and selection counts all see the same item
        // objects.
        FileIndexScanner.setScanCallback(new FileIndexScanner.ScanCallback() {
            @Override
            public void onScanned(final ArrayList<FileIndexItem> items) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mPresenter.startSending(items);
                        indexItems = items;
                        indexAdapter.setItems(indexItems);
                        if (indexItems != null && indexItems.size() != 0) {
                            emptyView.setVisibility(View.INVISIBLE);
                            fileIndexList.setVisibility(View.VISIBLE);
                            // In Wi-Fi mode a footer with the number of selectable items is added.
                            // countSelectable is read after setItems, so the count reflects the
                            // new list. getActivity() is checked because the post can run after
                            // the fragment is detached.
                            if (mPresenter.isWifiMode() && getActivity() != null) {
                                View footerView = LayoutInflater.from(getActivity())
                                        .inflate(R.layout.file_browser_list_footer, null);
                                ((TextView) footerView.findViewById(R.id.wifi_client_search_num))
                                        .setText(String.format("共%s项", countSelectable()));
                                fileIndexList.addFooterView(footerView);
                            }
                        } else {
                            showEmptyView();
                            fileIndexList.setVisibility(View.INVISIBLE);
                        }
                        loadingText.setVisibility(View.INVISIBLE);
                        // The bottom bar and tab refresh happen only when the index page is
                        // current, because on page 1 the bar reflects the directory page's counts.
                        if (tabIndex == 0) {
                            updateSelectionState();
                        }
                        // The list jumps back to the top, and the presenter's sort type is applied
                        // again to the fresh items.
                        fileIndexList.setSelection(0);
                        int sort = mPresenter.getSortType(1);
                        fileIndexList.setSortType(sort);
                        if (tabIndex == 0) {
                            refreshTab();
                        }
                    }
                });
            }
        });
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                navigateUp();
            }
        });
        pathText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                // Any Throwable from building the path popup is caught and printed, so a tap on
                // the path label can never end the screen.
                try {
                    showPathTree();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        if (!mPresenter.isWifiMode()) {
            // Tapping a root entry first stores its path as rootPath, so the relative display path
            // is computed against the chosen storage. Label rows open the quick-jump dialog.
            // Directories reload the list only when FileLocalUtils.isAccessiblePath passes, and
            // show a toast otherwise. Files are opened, and pendingFileImport lets syncImportState
            // pick up the import on return.
            fileLocalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideSoftInput();
                    FileListAdapter adapter = (FileListAdapter) fileLocalList.getAdapter();
                    selectedFileItem = adapter.getItemAt(position);
                    if (selectedFileItem.mIsRoot) {
                        rootPath = selectedFileItem.mFile.getAbsolutePath();
                    }
                    if (selectedFileItem.isLabel()) {
                        if (fileLocalList.labelListener != null) {
                            fileLocalList.labelListener.onFinished();
                        }
                    } else if (selectedFileItem.isDirectory()) {
                        boolean isLegal = FileLocalUtils.isAccessiblePath(selectedFileItem.getFullPath());
                        if (!isLegal) {
                            APP.showToast(APP.getString(R.string.file_no_can_read_dir));
                        } else {
                            String showPath = FileLocalUtils.getRelativePath(rootPath, selectedFileItem.getFullPath());
                            pathState.path = showPath;
                            pathState.label = selectedFileItem.getFullPath();
                            pathState.isDefault = false;
                            loadFileList(true);
                        }
                    } else if (selectedFileItem.isFile()) {
                        pendingFileImport = true;
                        openBook(selectedFileItem);
                    }
                }
            });
        }
        if (!mPresenter.isWifiMode()) {
            // Ignored while the quick-jump dialog is open. A long press on a directory hands it to
            // FileOperationManager.setLocalSettingPath. A long press on a file opens the popup
            // menu at the list's recorded touch point, and the item's mImport flag picks the menu
            // entries.
            fileLocalList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    hideSoftInput();
                    if (fileFastDialog == null || !fileFastDialog.isShowing()) {
                        FileListAdapter adapter = (FileListAdapter) fileLocalList.getAdapter();
                        selectedFileItem = adapter.getItemAt(position);
                        if (selectedFileItem != null && !selectedFileItem.isLabel()
                                && !selectedFileItem.isLabel()) {
                            if (selectedFileItem.isDirectory()) {
                                FileOperationManager.getInstance().setLocalSettingPath(getActivity(), selectedFileItem.getFullPath());
                            } else {
                                showItemMenu(view, fileLocalList.getDownX(), fileLocalList.getRawY(), false,
                                        selectedFileItem.mImport);
                            }
                        }
                    }
                    return true;
                }
            });
        }
        // The label dialog is built once and reused while the field is non-null. Its dismiss
        // listener clears the field, so the next call builds a new one. A fresh FileLocalIndexer
        // wraps fileAdapter on every show, so the labels match the current listing.
        fileLocalList.setListenerLabelCall(new OnFinishListener() {
            @Override
            public void onFinished() {
                if (fileFastDialog == null || !fileFastDialog.isShowing()) {
                    if (fileFastDialog == null) {
                        fileFastDialog = new LabelDialog(getActivity(), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                SideIndexBase adapterFast = fileFastDialog.getAdapter();
                                String item = (String) adapterFast.getItem(position);
                                // The tapped label text is mapped through getPositionForLabel to
                                // that section's adapter position, and the list scrolls there
                                // before the dialog closes.
                                int index = adapterFast.getPositionForLabel(item);
                                fileLocalList.setSelection(index);
                                fileFastDialog.dismiss();
                            }
                        });
                        fileFastDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                fileFastDialog = null;
                            }
                        });
                    }
                    FileLocalIndexer fastAdapter = new FileLocalIndexer(APP.getAppContext());
                    fastAdapter.setAdapter(fileAdapter);
                    fileFastDialog.setAdapter(fastAdapter);
                    fileFastDialog.show();
                }
            }
        });
        // Title rows work as section headers. Only when the list is sorted by name (sort type 2,
        // the type that adds section titles in showRootPaths) do they open the quick-jump dialog,
        // and in Wi-Fi mode the event is also reported. Book rows open the book in local mode. In
        // Wi-Fi mode, taps on book rows do nothing here.
        fileIndexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideSoftInput();
                FileIndexAdapter adapter = (FileIndexAdapter) fileIndexList.getListAdapter();
                FileIndexItem item = adapter.getItemAt(position);
                if (item != null) {
                    selectedIndexItem = adapter.getItemAt(position);
                    if (selectedIndexItem.isTitle()) {
                        if (fileIndexList.labelCall != null && fileIndexList.getSortType() == 2) {
                            fileIndexList.labelCall.onFinished();
                            if (mPresenter.isWifiMode()) {
                                ArrayMap<String, String> params = new ArrayMap<String, String>();
                                params.put("page_type", "directory");
                                params.put("page_name", "文件目录");
                                params.put("cli_res_type", "letter");
                                params.put("block_type", "sort");
                                params.put("block_name", "按名称");
                                BEvent.clickEvent(params, true, null);
                            }
                        }
                    } else if (!mPresenter.isWifiMode()) {
                        pendingIndexImport = true;
                        openBook(selectedIndexItem);
                    }
                }
            }
        });
        // Each of the three lists hides the keyboard as soon as it starts to scroll or fling, so
        // the keyboard never covers rows the user is reaching for.
        fileIndexList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideSoftInput();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        fileLocalList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideSoftInput();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        if (!mPresenter.isWifiMode()) {
            // While a scan runs, a long press only shows a toast, because the item list is about
            // to be replaced. Title rows never get the popup.
            fileIndexList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    hideSoftInput();
                    if (FileIndexScanner.isScanning) {
                        APP.showToast(APP.getString(R.string.file_scaning));
                    } else if (indexFastDialog == null || !indexFastDialog.isShowing()) {
                        FileIndexAdapter adapter = (FileIndexAdapter) fileIndexList.getAdapter();
                        selectedIndexItem = adapter.getItemAt(position);
                        if (selectedIndexItem != null && !selectedIndexItem.isTitle()) {
                            showItemMenu(view, fileIndexList.getDownX(), fileIndexList.getRawDownY(),
                                    true, selectedIndexItem.mIsImport);
                        }
                    }
                    return true;
                }
            });
        }
        // Same build-once, clear-on-dismiss pattern as the directory dialog, blocked during a
        // scan. A fresh FileIndexBar wraps indexAdapter on every show.
        fileIndexList.setListenerLabelCall(new OnFinishListener() {
            @Override
            public void onFinished() {
                if (FileIndexScanner.isScanning) {
                    APP.showToast(APP.getString(R.string.file_scaning));
                } else if (indexFastDialog == null || !indexFastDialog.isShowing()) {
                    if (indexFastDialog == null) {
                        indexFastDialog = new LabelDialog(getActivity(), new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                SideIndexBase adapterFast = indexFastDialog.getAdapter();
                                String item = (String) adapterFast.getItem(position);
                                int index = adapterFast.getPositionForLabel(item);
                                indexFastDialog.dismiss();
                                fileIndexList.setSelection(index);
                            }
                        });
                        indexFastDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                indexFastDialog = null;
                            }
                        });
                    }
                    FileIndexBar fastAdapter = new FileIndexBar(IreaderApplication.getInstance());
                    fastAdapter.setAdapter(indexAdapter);
                    indexFastDialog.setAdapter(fastAdapter);
                    indexFastDialog.show();
                }
            }
        });
        // The tag of the clicked view picks the action: 2 imports or sends, 1 toggles select-all,
        // and 3 deletes. For import and delete, search results take priority when the pager is
        // hidden and the search list shows matches. Otherwise the current tab's whole item list
        // goes to the confirm method with one=false. A tab with a selected count of zero does
        // nothing.
        bottomLayout.setBottomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewTag = (Integer) v.getTag();
                if (viewTag == 2) { // 导入或传书
                    if (mPresenter.isWifiMode()) {
                        mPresenter.sendSelectedBooks(indexAdapter.getSelectedItems(), true);
                        // After a send starts, the add button is disabled and the bottom bar is
                        // recounted, so a second tap cannot send the same selection again.
                        bottomLayout.getAddBookView().setEnabled(false);
                        updateSelectionState();
                    } else if (viewPager.getVisibility() != View.VISIBLE
                            && searchListView.getVisibility() == View.VISIBLE && searchResults != null
                            && searchResults.size() > 0) {
                        confirmImportIndex(searchResults, false);
                    } else if (tabIndex == 0 && selectedIndexCount != 0) {
                        confirmImportIndex(indexAdapter.getItems(), false);
                    } else if (tabIndex == 1 && selectedFileCount != 0) {
                        confirmImportFiles(fileAdapter.getItems(), false);
                    }
                } else if (viewTag == 1) { // 全选或全不选
                    int tag;
                    if (tabIndex == 0) {
                        // The toggle methods return 1 after selecting all and 0 after clearing.
                        // Local mode reports that value as a BEvent event, and Wi-Fi mode reports
                        // a click with the current sort name.
                        tag = toggleIndexSelectAll();
                    } else {
                        tag = toggleFileSelectAll();
                    }
                    if (mPresenter.isWifiMode()) {
                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("page_type", "directory");
                        params.put("page_name", "文件目录");
                        params.put("cli_res_type", "select_all");
                        params.put("block_type", "sort");
                        params.put("block_name", fileIndexList.getSortName());
                        BEvent.clickEvent(params, true, null);
                    } else {
                        BEvent.event("mu0103", String.valueOf(tag));
                    }
                } else if (viewTag == 3) { // 删除
                    if (viewPager.getVisibility() != View.VISIBLE && searchListView.getVisibility() == View.VISIBLE
                            && searchResults != null && searchResults.size() > 0) {
                        confirmDeleteIndex(searchResults, false);
                    } else if (tabIndex == 0 && selectedIndexCount != 0) {
                        confirmDeleteIndex(indexAdapter.getItems(), false);
                    } else if (tabIndex == 1 && selectedFileCount != 0) {
                        confirmDeleteFiles(fileAdapter.getItems(), false);
                    }
                }
            }
        });
        // Hands the trimmed text of the search field to the presenter's startSearch.
        searchToBookCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.startSearch(searchEdit.getText().toString().trim());
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // The clear button appears only while there is text, and every edit runs search again,
            // so the results follow the typing. An empty field puts the pager back.
            @Override
            public void afterTextChanged(Editable data) {
                if (data.toString().length() != 0) {
                    searchClearButton.setVisibility(View.VISIBLE);
                } else {
                    searchClearButton.setVisibility(View.INVISIBLE);
                }
                search(data.toString());
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled;
                // The IME search action and IME_NULL (hardware enter) only hide the keyboard and
                // count as handled. Any other action returns false, so the editor's default
                // handling still runs.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_NULL) {
                    handled = false;
                } else {
                    hideSoftInput();
                    handled = true;
                }
                return handled;
            }
        });
        if (!mPresenter.isWifiMode()) {
            // Only in local mode does a tap on a search result open the book. Like a tap on the
            // index page, it sets pendingIndexImport so the import state syncs on resume.
            searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hideSoftInput();
                    FileIndexAdapter adapter = (FileIndexAdapter) searchListView.getAdapter();
                    selectedIndexItem = adapter.getItemAt(position);
                    pendingIndexImport = true;
                    openBook(selectedIndexItem);
                }
            });
        }
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    hideSoftInput();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });
        // The Wi-Fi sending banner opens the presenter's send list.
        wifiSendingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.openSendList();
            }
        });
    }

    /**
     * Maps tab 0 to the index page title, 1 to the directory page title, and any other value to
     * "". showTitleMenu compares this text with the index title to decide which entry ImportMenu
     * starts on.
     */
    public CharSequence getTabTitle(int position) {
        String name;
        switch (position) {
            case 0:
                name = APP.getString(R.string.local_book_bar_menu_right);
                break;
            case 1:
                name = APP.getString(R.string.local_book_bar_menu_left);
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        super.onThemeChanged(refreshAll);
    }

    /** 初始化模型 */
    private void initData(String[] supportType) {
        rootPaths = FileLocalUtils.getReadableStoragePaths();
        pathState = new StorageItem();
        final String mCurrSearchPath = SPHelper.getInstance().getString("LastlocalNewPath", PATH.getBookDir());
        rootPath = SPHelper.getInstance().getString("LastlocalRootPath", Environment.getExternalStorageDirectory().toString());
        String rootPathNoFile = mCurrSearchPath;
        if (mPresenter.isWifiMode()) {
            rootPathNoFile = rootPath;
        }
        boolean isLegal = FileLocalUtils.isAccessiblePath(rootPathNoFile);
        if (isLegal) {
            // If the saved root preference is empty, external storage becomes the root again, so
            // getRelativePath never receives an empty base here.
            if (TextUtils.isEmpty(rootPath)) {

                rootPath = Environment.getExternalStorageDirectory().toString();

            }

            try {
                String path = FileLocalUtils.getRelativePath(rootPath, rootPathNoFile);
                pathState.path = path;

                pathState.isDefault = false;
                pathState.label = rootPathNoFile;
            } catch (Throwable ie) {

                pathState.path = File.separator;

                pathState.isDefault = true;
                pathState.label = "";
                rootPath = "";
            }
        } else {
            pathState.path = File.separator;

            pathState.isDefault = true;
            pathState.label = "";
            rootPath = "";
        }

        // The path label is the storage card name in grey #666666 followed by the relative path,
        // rendered through Html.fromHtml. The same expression is repeated wherever pathState
        // changes.
        pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + StorageItem.STORAGE_CARD_NAME + "</font>") + pathState.path));

        supportTypes = supportType;

        ArrayList<View> mViewPagerList = new ArrayList<View>(); // 标签集合
        // 添加第一个标签
        mViewPagerList.add(indexListPage);
        // 添加第二个标签
        mViewPagerList.add(fileListPage);

        // 定义viewpager适配器
        LocalBookAdapterViewPager pagerAdapter = new LocalBookAdapterViewPager(mViewPagerList);
        viewPager.setAdapter(pagerAdapter);// 加载标签
        // Both pages stay alive off screen, so switching tabs keeps list state.
        // setCanScroll(false) turns off swiping, which leaves switchTab as the only way the user
        // changes pages.
        viewPager.setOffscreenPageLimit(2);// 设置当前界面的左右预加载view数量
        viewPager.setCanScroll(false);
        viewPager.setCurrentItem(tabIndex);
        viewPager.setScrollIndex(tabIndex);

        // Both adapters start without items and get getHandler(), which is how they reach
        // handleMessage. Scan results fill indexAdapter, and loadFileList or showRootPaths fill
        // fileAdapter.
        fileAdapter = new FileListAdapter(getActivity(), getHandler(), null, bookName);
        fileLocalList.setAdapter(fileAdapter);
        indexAdapter = new FileIndexAdapter(getActivity(), null, getHandler(), 0, mPresenter);
        fileIndexList.setAdapter(indexAdapter);

    }

    // 刷新底栏选中数量及全选按钮
    private void updateSelectionState() {

        // 当前选中的文件
        int selectNum = countSelected();

        if (selectNum == 0) {// 未选中任何文件,“确定”，“删除”禁用
            bottomLayout.setCountText(String.valueOf(0));
            bottomLayout.getAddBookView().setEnabled(false);
            bottomLayout.getDeleteView().setEnabled(false);
        } else {
            if (selectNum > 999) {
                bottomLayout.setCountText(String.valueOf(999));
            } else {
                bottomLayout.setCountText(String.valueOf(selectNum));
            }
            bottomLayout.getAddBookView().setEnabled(true);
            bottomLayout.getDeleteView().setEnabled(true);
        }

        int count = countSelectable();
        if (count > 0) {// 全选和全不选按钮切换
            boolean isTrue = (selectNum == count) ? true : false;
            if (isTrue) {
                bottomLayout.setSelectText(APP.getString(R.string.public_cancel_select_all));
            } else {
                bottomLayout.setSelectText(APP.getString(R.string.public_select_all));
            }
        } else {
            bottomLayout.setSelectText(APP.getString(R.string.public_select_all));
        }

    }

    private void refreshTab() {

        switch (tabIndex) {
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOnResume();
    }

    /** 恢复绘制时要刷新索引状态 */
    private void refreshOnResume() {
        // 刷新目录树数据
        refreshLists();
    }

    /** 刷新列表 */
    private void refreshLists() {
        // The two storage checks use different helpers and run independently. A missing SD card
        // empties both adapters, and an unavailable one zeroes the cached counts and refreshes the
        // bar.
        if (!Util.getSDCardState()) {// sdcard是否存在

            fileAdapter.resetItems((ArrayList<FileItem>) null);
            fileAdapter.notifyDataSetChanged();
            indexAdapter.setItems(null);
        }
        if (!StorageUtil.isSdcardAvailable()) {
            selectedIndexCount = 0;
            selectedFileCount = 0;
            updateSelectionState();
        }

        // Runs each time the fragment resumes, so a book opened from the list and added to the
        // shelf by the reader shows as imported.
        syncImportState();

        // Counts in the search list are recalculated only while that list is on screen.
        if (searchIndexAdapter != null && searchListView.getVisibility() == View.VISIBLE) {
            searchIndexAdapter.recountSelected();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        switch (tabIndex) {

            case 0: // 索引列表

                if (selectedIndexItem != null && !selectedIndexItem.isTitle()) {

                    showItemMenu(v, fileIndexList.getDownX(), fileIndexList.getRawDownY(), true, selectedIndexItem.mIsImport);
                }
                break;
            case 1: // 文件列表
                if (selectedFileItem != null && !selectedFileItem.isLabel()) {
                    if (selectedFileItem.isDirectory()) {
                        FileOperationManager.getInstance().setLocalSettingPath(getActivity(), selectedFileItem.getFullPath());
                    } else {
                        showItemMenu(v, fileLocalList.getDownX(), fileLocalList.getRawY(), false, selectedFileItem.mImport);
                    }
                }
                break;
        }

    }

    /**
     * 显示本地文件长按后的菜单
     * 
     * @param v
     * @param isIndex 是不是索引模式
     */
    private void showItemMenu(View v, int ddownX, int rawDownY, final boolean isIndex, boolean isImport) {
        ZYMenuPopWindow pop = new ZYMenuPopWindow(null, Util.dipToPixelRounded(getActivity(), 120), ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setMenuItems(IMenu.initLocalBookMenu(isImport));
        pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch ((int) id) {
                    case 1: // 导入书架
                        if (isIndex) {
                            if (selectedIndexItem != null) {
                                ArrayList<FileIndexItem> items = new ArrayList<FileIndexItem>();
                                items.add(selectedIndexItem);
                                confirmImportIndex(items, true);
                            }
                        } else {
                            if (selectedFileItem != null) {

                                ArrayList<FileItem> items = new ArrayList<FileItem>();

                                items.add(selectedFileItem);
                                confirmImportFiles(items, true);
                            }
                        }
                        break;

                    case 2: // 重命名
                        if (isIndex) {
                            if (selectedIndexItem != null) {
                                renameIndexItem();
                            }
                        } else {
                            if (selectedFileItem != null) {

                                transferFileItem();
                            }
                        }
                        break;

                    case 3: // 删除本地文件
                        if (isIndex) {
                            if (selectedIndexItem != null) {
                                ArrayList<FileIndexItem> items = new ArrayList<FileIndexItem>();
                                items.add(selectedIndexItem);
                                confirmDeleteIndex(items, true);
                            }
                        } else {
                            if (selectedFileItem != null) {
                                ArrayList<FileItem> items = new ArrayList<FileItem>();
                                items.add(selectedFileItem);
                                confirmDeleteFiles(items, true);
                            }
                        }
                        break;
                }
            }
        });

        pop.showAtPosition(v, Gravity.TOP | Gravity.LEFT, ddownX, rawDownY);

    }

    @Override
    public boolean handleMessage(Message msg) {
        // 捕获选择文件消息
        boolean isHandled = true;
        switch (msg.what) {

            case 803:
            case 804:
            case 8161:
                break;
            case 808:
                // 选择项数量变化,更新列表上的状态
                int count = msg.arg1;
                selectedFileCount = count;
                updateSelectionState();
                break;
            case 8160:
                // 全选/全不选,更新列表上的状态
                countSelected();
                int source = msg.arg2;
                if (source == 0) {
                    updateSelectionState();
                } else if (source == 1) {
                    isHandled = false;
                }
                hideSoftInput();
                break;

            default:
                isHandled = false;
        }

        // 如果本类不处理会将消息返回给Activity进一步处理
        return (!isHandled && !super.handleMessage(msg)) ? false : true;
    }

    // -------------------------文件目录列表-----------------------------
    /** 显示文件目录列表 */
    private void loadFileList(boolean i_isForwardTo) {
        if (!mPresenter.isWifiMode()) {
            selectedFileCount = 0;
            updateSelectionState();
            pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + StorageItem.STORAGE_CARD_NAME + "</font>") + pathState.path));
            FileOperationManager.getInstance().searchFiles(pathState.label, getHandler(), new FileSearchTask.FileSearchListener() {
                @Override
                public void onFileFound(FileItem item, int matches) {
                }

                @Override
                public void onScanStarted(final boolean i_isForwardTo) {

                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // 获取目录列表事件，要求展示进度
                            if (i_isForwardTo) {
                                String text = APP.getString(R.string.tip_serch_book);
                                showProgress(text);
                            }
                        }
                    });
                }

                @Override
                public void onScanFinished(final ArrayList<FileItem> items, final boolean i_isForwardTo) {

                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // 扫描结束
                            progressDialogHelper.dismissDialog();
                            // 更新数据源，通知ListView
                            fileItems = items;
                            fileAdapter.setItems(fileItems);
                            int sort = SPHelper.getInstance().getInt("fileSortType", 2);
                            fileLocalList.setSortType(sort);//为了显示快速跳转栏

                            refreshTab();
                            // When a file name equals bookName, the list scrolls to one row before
                            // the match, so a match at position 5 calls setSelection(4) and leaves
                            // a row of context above it. Without bookName the list goes to the
                            // top.
                            if (!StringUtil.isEmpty(bookName)) {
                                int n = (fileItems == null ? 0 : fileItems.size());
                                for (int i = 0; i < n; i++) {
                                    FileItem fi = fileItems.get(i);
                                    if (fi.mFile != null
                                            && fi.mFile.getName().equals(bookName)) {
                                        fileLocalList.setSelection(i - 1);
                                        break;
                                    }
                                }
                            } else {
                                fileLocalList.setSelection(0);
                            }

                            updateSelectionState();

                        }
                    });

                }
            },
                    i_isForwardTo);
        }

    }

    /**
     * Fills the directory page with the storage roots, each flagged mIsRoot so a tap sets
     * rootPath. The saved fileSortType picks a comparator. With type 2, addSectionTitles inserts
     * section rows, which the name-sorted quick-jump dialog relies on. Sorting is skipped when the
     * list is empty or no comparator exists for that type, and a null rootPaths leaves the adapter
     * untouched.
     */
    private void showRootPaths() {
        if (!mPresenter.isWifiMode()) {
            selectedFileCount = 0;

            pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + StorageItem.STORAGE_CARD_NAME + "</font>") + pathState.path));

            ArrayList<FileItem> items = new ArrayList<FileItem>();
            if (rootPaths != null) {
                for (int i = 0; i < rootPaths.length; i++) {
                    FileItem fItem = new FileItem(new File(rootPaths[i]));
                    fItem.mIsRoot = true;

                    items.add(fItem);
                }
                this.fileItems = items;
                int sort = SPHelper.getInstance()
                        .getInt("fileSortType", 2);
                Comparator<FileItem> comparator = FileComparators
                        .createComparator(sort, false);
                if (fileItems == null || fileItems.isEmpty() || comparator == null) {
                } else {
                    Collections.sort(items, comparator);
                    switch (sort) {
                        case 2:
                            FileOperationManager.getInstance()
                                    .addSectionTitles(fileItems);
                            break;
                        default:
                            break;
                    }
                }
                fileAdapter.setItems(fileItems);
                fileLocalList.setSortType(sort);//为了显示快速跳转栏

                refreshTab();

                updateSelectionState();
            }

        }
    }

    /**
     * 查找手机或SD卡目录 <br>
     * 列表显示，用以构建文件索引数据
     */
    private void startScan(String[] supportTypes) {
        // 显示加载界面
        loadingText.setVisibility(View.VISIBLE);
        fileIndexList.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        indexItems = null;
        indexAdapter.setItems(indexItems);
        updateSelectionState();
        selectedIndexCount = 0;
        updateSelectionState();
        FileIndexManager.getInstance().scanFiles(mPresenter.isWifiMode(), supportTypes);
    }

    /** 确认导入文件，防止默认将家目录子文件夹添加到书架的问题 */
    private void confirmImportFiles(final ArrayList<FileItem> items, final boolean one) {
        BookshelfDialogs.showConfirmDialog(getActivity(), APP.getString(R.string.tanks_tip), APP.getString(R.string.local_book_import_dir_content), new IDefaultFooterListener() {

            @Override
            public void onEvent(int actionID, Object parama) {
                if (actionID == 11) {
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("pos", "1");
                    StringBuilder builder = new StringBuilder();
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            FileItem bookShelfItem = items.get(i);
                            builder.append(i == 0 ? bookShelfItem.mFileName : ("," + bookShelfItem.mFileName));
                        }
                    }
                    params.put("bid", builder.toString());
                    BEvent.event("addBkshelf", params);
                    importFiles(items, one, (Boolean) parama);

                }
            }
        });
    }

    /** 导入书籍 */
    private void importFiles(ArrayList<FileItem> items, boolean one, boolean isImportDir) {
        FileOperationManager.getInstance().importFiles(items, new FileOperationManager.ImportCallback() {

            @Override
            public void onImportStart() {

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String text = APP.getString(R.string.tip_add_book);
                        showProgress(text);
                    }
                });
            }

            @Override
            public void onImportItem(FileItem item) {
            }

            @Override
            public void onImportFinish(final ArrayList<FileItem> items, final int count) {
                if (indexItems != null && items != null) {
                    for (FileItem item : items) {
                        if (!item.isLabel() && !item.isDirectory() && item.getFullPath() != null) {
                            for (FileIndexItem indexItem : indexItems) {
                                String itemPath = indexItem.mFilePath;
                                if (!indexItem.isTitle()) {
                                    if (itemPath != null) {
                                        if (item.getFullPath().equals(itemPath)) {
                                            indexItem.mIsImport = true;
                                            indexItem.mSelect = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Closes the progress dialog and toasts the imported count. It then recounts all
                // three adapters, since matches on the other page were just deselected.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogHelper.dismissDialog();
                        APP.showToast(Html.fromHtml(
                                String.format(APP.getString(R.string.file_tip_add2shelf),
                                        count)
                                ));
                        if (fileAdapter != null) {
                            fileAdapter.recountSelected();
                        }
                        if (indexAdapter != null) {
                            indexAdapter.recountSelected();
                        }
                        if (searchIndexAdapter != null) {
                            searchIndexAdapter.recountSelected();
                        }

                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("set", String.valueOf(count));//导入书籍总数量
                        params.put("tg", String.valueOf(1));
                        BEvent.event("mu0104", params);
                    }
                });

            }
        }, one, isImportDir);
    }

    /** 确认导入书籍，防止默认将家目录子文件夹添加到书架的问题 */
    private void confirmImportIndex(final ArrayList<FileIndexItem> items, final boolean one) {
        BookshelfDialogs.showConfirmDialog(getActivity(), APP.getString(R.string.tanks_tip), APP.getString(R.string.local_book_import_dir_content), new IDefaultFooterListener() {

            @Override
            public void onEvent(int actionID, Object parama) {
                if (actionID == 11) {
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("pos", "0");
                    StringBuilder builder = new StringBuilder();
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            FileIndexItem bookShelfItem = items.get(i);
                            builder.append(i == 0 ? bookShelfItem.mFileName : ("," + bookShelfItem.mFileName));
                        }
                    }
                    params.put("bid", builder.toString());
                    BEvent.event("addBkshelf", params);
                    importIndexItems(items, one, (Boolean) parama);

                }
            }
        });
    }

    /** 导入索引项目 */
    private void importIndexItems(ArrayList<FileIndexItem> items, boolean one, boolean isImportDir) {
        FileIndexManager.getInstance().importItems(items, new FileIndexManager.ImportCallback() {
            @Override
            public void onStart() {

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String text = APP.getString(R.string.tip_add_book);
                        showProgress(text);
                    }
                });
            }

            @Override
            public void onFinish(final ArrayList<FileIndexItem> items, final int count) {
                if (items != null && fileItems != null) {
                    for (FileIndexItem item : items) {
                        for (FileItem fitem : fileItems) {
                            if (!fitem.isLabel() && !fitem.isDirectory() && fitem.getFullPath() != null) {
                                String itemPath = item.mFilePath;
                                if (fitem.getFullPath().equals(itemPath)) {
                                    fitem.mImport = true;
                                    fitem.mSelected = false;

                                    break;
                                }
                            }
                        }
                    }
                }

                getHandler().post(new Runnable() {
                    @Override
                    public void run() { // 刷新界面
                        progressDialogHelper.dismissDialog();
                        APP.showToast(Html.fromHtml(
                                String.format(APP.getString(R.string.file_tip_add2shelf),
                                        count)
                                ));
                        if (indexAdapter != null) {
                            indexAdapter.recountSelected();
                        }
                        if (fileAdapter != null) {
                            fileAdapter.recountSelected();
                        }
                        if (searchIndexAdapter != null) {
                            searchIndexAdapter.recountSelected();
                        }
                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("set", String.valueOf(count));//导入书籍总数量
                        params.put("tg", String.valueOf(0));
                        BEvent.event("mu0104", params);
                    }
                });
            }
        }, one, isImportDir);
    }

    /** 确认删除索引中的文件 */
    private void confirmDeleteIndex(ArrayList<FileIndexItem> items, final boolean one) {
        FileIndexManager.getInstance().confirmDelete(getActivity(), items, new FileIndexManager.DeleteCallback() {
            @Override
            public void onStart() {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String text = APP.getString(R.string.tip_bookshelf_removeAll_book);
                        showProgress(text);
                    }
                });
            }

            @Override
            public void onFinish(final ArrayList<FileIndexItem> items, final int count) {

                getHandler().post(new Runnable() { // 刷新界面
                    @Override
                    public void run() {
                        if (items != null && items.size() > 0) {
                            for (FileIndexItem item : items) {
                                indexAdapter.removeItemAndTitle(item);
                                if (searchIndexAdapter != null) {
                                    searchIndexAdapter.removeItemAndTitle(item);
                                }
                            }
                        }

                        progressDialogHelper.dismissDialog();
                        APP.showToast(APP.getString(R.string.file_tip_delete));
                        indexAdapter.decreaseSelected(count);
                        indexAdapter.notifyDataSetChanged();
                        if (indexItems == null || indexItems.size() == 0) {
                            showEmptyView();
                            fileIndexList.setVisibility(View.INVISIBLE);
                        } else {
                            emptyView.setVisibility(View.INVISIBLE);
                            fileIndexList.setVisibility(View.VISIBLE);
                        }

                        removeFileItemsForIndex(items);
                        if (searchIndexAdapter != null && searchListView.getVisibility() == View.VISIBLE) {
                            searchIndexAdapter.recountSelected();
                            updateSearchResult();
                        }
                    }
                });

            }

        }, one);
    }

    /** 删除选中磁盘文件 */
    private void confirmDeleteFiles(final ArrayList<FileItem> items, final boolean one) {
        FileOperationManager.getInstance().confirmDelete(getActivity(), items, new FileOperationManager.DeleteCallback() {

            @Override
            public void onDeleteStart() {

                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String text = APP.getString(R.string.tip_bookshelf_removeAll_book);
                        showProgress(text);
                    }
                });
            }

            @Override
            public void onDeleteFinish(final ArrayList<FileItem> items, final int selectedCount) {
                getHandler().post(new Runnable() { // 刷新界面
                    @Override
                    public void run() {
                        if (items != null && items.size() > 0) {
                            for (FileItem item : items) {
                                fileAdapter.removeItemAndLabel(item);
                            }
                        }

                        progressDialogHelper.dismissDialog();
                        APP.showToast(APP.getString(R.string.file_tip_delete));
                        fileAdapter.decreaseSelected(selectedCount);
                        fileAdapter.notifyDataSetChanged();
                        removeIndexItemsForFiles(items); // 刷新搜索列表及选中项目数量
                    }
                });

            }
        }, one);
    }

    /**
     * matchIndexedFiles looks up the entries of fileItems that match the deleted index items and
     * reports them through onDeleteFinish. Those rows and their labels leave fileAdapter, and the
     * selected count falls by the reported count.
     */
    private void removeFileItemsForIndex(ArrayList<FileIndexItem> items) {
        FileOperationManager.getInstance().matchIndexedFiles(fileItems, items, new FileOperationManager.DeleteCallback() {

            @Override
            public void onDeleteStart() {

            }

            @Override
            public void onDeleteFinish(final ArrayList<FileItem> items, final int count) {
                getHandler().post(new Runnable() { // 刷新界面
                    @Override
                    public void run() {
                        if (items != null && items.size() > 0) {
                            for (FileItem item : items) {
                                fileAdapter.removeItemAndLabel(item);
                            }
                        }
                        fileAdapter.decreaseSelected(count);
                        fileAdapter.notifyDataSetChanged();
                    }
                });

            }
        });
    }

    /**
     * Reverse of removeFileItemsForIndex. findMatchedItems reports the index entries that match
     * deleted files. These are removed from both index adapters, the empty view shows when
     * indexItems is empty, and search results are refreshed if visible.
     */
    private void removeIndexItemsForFiles(
            ArrayList<FileItem> items) {
        FileIndexManager.getInstance().findMatchedItems(indexItems, items, new FileIndexManager.DeleteCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(final ArrayList<FileIndexItem> items, final int total) {
                getHandler().post(new Runnable() { // 刷新界面
                    @Override
                    public void run() {
                        if (items != null && items.size() > 0) {
                            for (FileIndexItem item : items) {
                                indexAdapter.removeItemAndTitle(item);

                                if (searchIndexAdapter != null) {
                                    searchIndexAdapter.removeItemAndTitle(item);
                                }
                            }
                        }
                        indexAdapter.decreaseSelected(total);

                        indexAdapter.notifyDataSetChanged();
                        if (indexItems == null || indexItems.size() == 0) {
                            showEmptyView();
                            fileIndexList.setVisibility(View.INVISIBLE);
                        } else {
                            emptyView.setVisibility(View.INVISIBLE);
                            fileIndexList.setVisibility(View.VISIBLE);
                        }

                        if (searchIndexAdapter != null && searchListView.getVisibility() == View.VISIBLE) {
                            searchIndexAdapter.recountSelected();
                            updateSearchResult();
                        }
                    }
                });

            }

        });
    }

    /**
     * 重命名选中的索引文件
     */
    private void renameIndexItem() {
        FileIndexManager.getInstance().renameFile(getActivity(), selectedIndexItem, new FileIndexManager.RenameCallback() {
            @Override
            public void onRenamed(FileIndexItem item, String dst) {
                if (item != null) {
                    updateFilePath(item.mFilePath, dst);
                }
                if (indexAdapter != null) {
                    indexAdapter.updateItemPath(item, dst);
                }
            }
        });
    }

    /** 转移文件或目录 */
    private void transferFileItem() {
        FileOperationManager.getInstance().transferFile(getActivity(), selectedFileItem, new FileOperationManager.FileTransferCallback() {
            @Override
            public void onFileTransferred(FileItem item, String dst) {
                if (item != null && item.mFile != null) {
                    updateIndexPath(item.mFile.getAbsolutePath(), dst);
                }
                if (fileAdapter != null) {
                    fileAdapter.updateItemFile(item, dst);
                }
            }
        });
    }

    /**
     * 刷新索引
     */
    private void updateIndexPath(String src, String dst) {
        FileIndexManager.getInstance().updateRenamedItem(src, indexItems, dst, new FileIndexManager.RenameCallback() {

            @Override
            public void onRenamed(FileIndexItem item, String dstPath) {
                getHandler().post(new Runnable() { // 刷新界面
                    @Override
                    public void run() {
                        if (indexAdapter != null) {
                            indexAdapter.notifyDataSetInvalidated();
                        }
                    }
                });
            }
        });
    }

    /** 更新列表里已经存在的文件 */
    private void updateFilePath(String src, String dst) {

        FileOperationManager.getInstance().updateFileItemPath(src, fileItems, dst, new FileOperationManager.FileTransferCallback() {
            @Override
            public void onFileTransferred(FileItem item, String dst) {
                getHandler().post(new Runnable() { // 刷新界面
                    @Override
                    public void run() {
                        if (fileAdapter != null) {
                            fileAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mControl.dispathKey(event) || super.dispatchKeyEvent(event);
    }

    /**
     * The dismiss listener clears the importing and deleting flags on both managers. This happens
     * whether the dialog closes at the end of a task or by user cancel, so a cancelled task does
     * not block later ones.
     */
    private void showProgress(String text) {
        progressDialogHelper.showDialog(text, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                FileOperationManager.getInstance().isImporting = false;
                FileOperationManager.getInstance().isDeleting = false;
                FileIndexManager.getInstance().isImporting = false;
                FileIndexManager.getInstance().isDeleting = false;
            }
        });
    }

    /**
     * Moves the directory page up one level without going above rootPath. With rootPath
     * /storage/emulated/0 and label /storage/emulated/0/Books, it lists the root directory. A
     * second call sees label equal to rootPath and shows the root list with rootPath cleared. An
     * unreadable or missing parent also leads to the root list. The root list itself, an empty
     * label or "/" close the screen. bookName is cleared so the parent listing does not scroll to
     * the earlier book.
     */
    private void navigateUp() {
        if (pathState == null || pathState.isDefault) {
            finish();
        } else {

            bookName = null;
            fileAdapter.setBookName(bookName);
            String currentPath = pathState.label;
            if (!TextUtils.isEmpty(currentPath)) {
                if (currentPath.equals("/")) {
                    finish();
                } else {
                    File current = new File(currentPath);
                    File parent = current.getParentFile();
                    if (parent != null && parent.exists() && parent.canRead() && !currentPath.equals(rootPath)) {
                        String path = null;
                        try {
                            path = FileLocalUtils.getRelativePath(rootPath, parent.getAbsolutePath());
                        } catch (Exception e) {
                            finish();
                            return;
                        }
                        pathState.path = path;
                        pathState.label = parent.getAbsolutePath();

                        pathState.isDefault = false;
                        loadFileList(true);
                    } else {
                        pathState.path = File.separator;
                        pathState.label = "";

                        pathState.isDefault = true;

                        rootPath = "";

                        showRootPaths();
                    }
                }
            } else {

                finish();
            }
        }

    }

    /**
     * Builds the breadcrumb popup by walking up from pathState.label. Each directory is added with
     * levels 1, 0, -1 and so on, until the walk reaches rootPath, "/", an inaccessible path or a
     * missing parent. rootPath itself is not added. For label root/A/B it adds B at 1 and A at 0,
     * then stops at root, leaving max at -1. For a label equal to rootPath nothing is added and
     * max stays 0.
     */
    private void showPathTree() {
        final FilePathPopup pop = new FilePathPopup(ViewInflater.inflate(getActivity(), R.layout.file_local_path_tree), null, getActivity()
                .getApplication(), false);
        File file = new File(pathState.label);
        boolean flag = file.exists();
        int lever = 1;
        int max = 0;

        while (flag) {
            String currPath = file.getAbsolutePath();
            boolean isLegal = FileLocalUtils.isAccessiblePath(currPath);
            if (currPath.equals("/") || !isLegal) {
                break;
            }
            if (currPath.equals(rootPath)) {
                break;
            }
            FilePathPopup.PathItem item = new FilePathPopup.PathItem();
            item.isSdCard = false;
            item.title = file.getName();
            item.type = lever;
            item.path = currPath;
            pop.addItem(item, true);
            file = file.getParentFile();
            flag = false;
            if (file != null && file.exists()) {
                flag = true;
            }
            lever--;
            max = lever;
        }

        pop.setListener(new FilePathPopup.OnItemSelectListener() {

            @Override
            public void onItemSelected(FilePathPopup.PathItem pathitem) {
                // A path that no longer exists falls back to PATH.getBookDir(), and choosing that
                // directory resets rootPath to external storage. An inaccessible path, or an empty
                // rootPath, leads to the root list. Otherwise the relative path is computed and
                // the directory is listed with a progress dialog.
                pop.dismiss();

                String path;
                File f = new File(pathitem.path);
                if (f.exists()) {
                    path = pathitem.path;
                } else {
                    path = PATH.getBookDir();
                }

                pathState.label = path;
                if (path.equals(PATH.getBookDir())) {
                    rootPath = Environment.getExternalStorageDirectory().toString();
                }

                boolean isLegal = FileLocalUtils.isAccessiblePath(path);

                if (!isLegal) {

                    pathState.path = File.separator;
                    pathState.label = "";

                    pathState.isDefault = true;

                    rootPath = "";

                    pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + StorageItem.STORAGE_CARD_NAME + "</font>") + pathState.path));

                    showRootPaths();
                } else {
                    if ("".equalsIgnoreCase(rootPath)) {
                        pathState.path = File.separator;
                        pathState.label = "";

                        pathState.isDefault = true;

                        rootPath = "";

                        pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + StorageItem.STORAGE_CARD_NAME + "</font>") + pathState.path));
                        showRootPaths();
                    } else {

                        String realPath = FileLocalUtils.getRelativePath(rootPath, path);

                        pathState.path = realPath;
                        pathState.label = path;

                        pathState.isDefault = false;

                        pathText.setText(Html.fromHtml(String.format("<font color=#666666>" + StorageItem.STORAGE_CARD_NAME + "</font>") + pathState.path));

                        loadFileList(true);
                    }
                }
            }
        });

        pop.loadItems();
        pop.setMaxItems(max);
        pop.showAsDropDown(fastHeadLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        String filePath = pathState.label;
        if (!mPresenter.isWifiMode()) {
            SPHelper.getInstance().setString("LastlocalNewPath", filePath);
            SPHelper.getInstance().setString("LastlocalRootPath", rootPath);
        }
        FileIndexScanner.setScanCallback(null);
        if (sendingAnimator != null) {
            sendingAnimator.cancel();
            sendingAnimator = null;
        }
    }

    /** 从本地列表上打开书籍后，设置相应文件或子项目的导入状态 */
    private void syncImportState() {
        if (pendingIndexImport == true) {
            pendingIndexImport = false;
            BookItem bookItem = null;
            if (selectedIndexItem != null) {
                bookItem = DBAdapter.getInstance().queryBook(selectedIndexItem.mFilePath);
            }
            if (bookItem != null) {
                selectedIndexItem.mIsImport = true;
                int decrease = 0;
                if (selectedIndexItem.mSelect) {
                    decrease++;
                }
                selectedIndexItem.mSelect = false;
                if (indexAdapter != null) {
                    indexAdapter.decreaseSelected(decrease);
                    indexAdapter.notifyDataSetChanged();
                }
                decrease = 0;
                if (fileItems != null && fileItems.size() > 0) {
                    for (FileItem item : fileItems) {
                        if (item.isLabel() || item.isDirectory() || item.getFullPath() == null) {
                            continue;
                        }
                        if (item.getFullPath().equals(bookItem.mFile)) {
                            item.mImport = true;
                            if (item.mSelected) {
                                decrease++;
                            }
                            item.mSelected = false;
                            if (fileAdapter != null) {
                                fileAdapter.decreaseSelected(decrease);
                                fileAdapter.notifyDataSetChanged();
                            }
                            break;
                        }

                    }

                }
            }
        } else if (pendingFileImport) {
            pendingFileImport = false;
            BookItem bookItem = null;
            if (selectedFileItem != null) {
                bookItem = DBAdapter.getInstance().queryBook(selectedFileItem.getFullPath());
            }
            if (bookItem != null) {
                selectedFileItem.mImport = true;
                int decrease = 0;
                if (selectedFileItem.mSelected) {
                    decrease++;
                }
                selectedFileItem.mSelected = false;
                if (fileAdapter != null) {
                    fileAdapter.decreaseSelected(decrease);
                    fileAdapter.notifyDataSetChanged();
                }
                decrease = 0;
                if (indexItems != null && indexItems.size() > 0) {
                    for (FileIndexItem item : indexItems) {
                        if (item.isTitle() || item.mFilePath == null) {
                            continue;
                        }
                        if (item.mFilePath.equals(bookItem.mFile)) {
                            item.mIsImport = true;
                            if (item.mSelect) {
                                decrease++;
                            }
                            item.mSelect = false;
                            if (indexAdapter != null) {
                                indexAdapter.decreaseSelected(decrease);
                                indexAdapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putInt("tab", tabIndex);
        }
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    /**
     * The title acts as a page switcher. ImportMenu gets 0 when the title is the index page's, and
     * 1 otherwise. switchTab closes the dialog, changes tabIndex, recounts the bar, retitles and
     * jumps the pager without animation. The dialog is created once and cleared on dismiss
     * together with the helper, and the menu key closes it.
     */
    private void showTitleMenu(final TextView titleView) {
        if (APP.getString(R.string.local_book_bar_menu_right).equals(getTabTitle(tabIndex))) {
            titleMenuDialogHelper = new ImportMenu(getActivity(), 0);
        } else {
            titleMenuDialogHelper = new ImportMenu(getActivity(), 1);
        }

        titleMenuDialogHelper.setListener(new ImportMenu.MenuListener() {
            @Override
            public void onImportClick() {
                switchTab(0);
            }

            @Override
            public void onPhoneClick() {
                switchTab(1);
            }

            private void switchTab(int tabIndexMe) {
                titleMenuDialog.dismiss();
                tabIndex = tabIndexMe;
                updateSelectionState();
                refreshTab();
                titleView.setText(getTabTitle(tabIndex));
                viewPager.setCurrentItem(tabIndex, false);
            }
        });

        if (titleMenuDialog == null) {
            titleMenuDialog = ZYDialog.newDialog(getActivity()).setTheme(R.style.search_Dialog).setWindowFormat(-3).setAnimationId(R.style.Animation_bookshelfAddAnim).setGravity(Gravity.TOP | Gravity.LEFT).setTransparent(true).setDimAmount(0).setWindowWidth(-2)
                    .setRootView(titleMenuDialogHelper.createView()).setOffsetX(Util.dipToPixelRounded(getActivity(), 3)).setOffsetY(Util.dipToPixelRounded(getActivity(), 6)).setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int KeyCode, KeyEvent event) {
                            boolean consum = false;
                            if (titleMenuDialog != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction()) {
                                consum = true;
                                titleMenuDialog.dismiss();
                            }

                            return consum;
                        }
                    }).create();
            titleMenuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    titleMenuDialogHelper = null;
                    titleMenuDialog = null;
                }
            });
        }
        titleMenuDialog.show();
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public boolean onMenuOpened() {
        if (sortDialog != null && sortDialog.isShowing()){
            sortDialog.dismiss();
        } else {
            if (tabIndex == 1) {
                sortMenu = new LocalSortMenu(getActivity(), fileLocalList.getSortType() - 1);
            } else {
                sortMenu = new LocalSortMenu(getActivity(), fileIndexList.getSortType() - 1);
            }
            sortMenu.setListener(new LocalSortMenu.LocalSortMenuListener() {

                @Override
                public void onTimeClick() {
                    if (tabIndex == 1) {
                        fileLocalList.setSortType(1);
                        if (fileAdapter != null) {
                            fileAdapter.sortItems(1);
                            fileLocalList.setSelection(0);
                        }
                    } else if (tabIndex == 0) {

                        fileIndexList.setSortType(1);
                        if (indexAdapter != null) {
                            indexAdapter.sortItems(1);
                            fileIndexList.setSelection(0);
                        }
                    }

                    dismissSortDialog();
                    if (mPresenter.isWifiMode()) {
                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("page_type", "directory"); // 页面类型 directory
                        params.put("page_name", "文件目录"); //页面名称 文件目录
                        params.put("cli_res_type", "sort"); //元素类型 sort
                        params.put("cli_res_name", "按时间"); //元素名称 按时间
                        BEvent.clickEvent(params, true, null);
                    }
                }

                @Override
                public void onNameClick() {
                    if (tabIndex == 1) {
                        fileLocalList.setSortType(2);
                        if (fileAdapter != null) {
                            fileAdapter.sortItems(2);
                            fileLocalList.setSelection(0);
                        }
                    } else if (tabIndex == 0) {
                        fileIndexList.setSortType(2);
                        if (indexAdapter != null) {
                            indexAdapter.sortItems(2);
                            fileIndexList.setSelection(0);
                        }
                    }

                    dismissSortDialog();
                    if (mPresenter.isWifiMode()) {
                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("page_type", "directory"); // 页面类型 directory
                        params.put("page_name", "文件目录"); //页面名称 文件目录
                        params.put("cli_res_type", "sort"); //元素类型 sort
                        params.put("cli_res_name", "按名称"); //元素名称 按名称
                        BEvent.clickEvent(params, true, null);
                    }
                }

                @Override
                public void onSizeClick() {
                    if (tabIndex == 1) {
                        fileLocalList.setSortType(3);
                        if (fileAdapter != null) {
                            fileAdapter.sortItems(3);
                            fileLocalList.setSelection(0);
                        }
                    } else if (tabIndex == 0) {
                        fileIndexList.setSortType(3);
                        if (indexAdapter != null) {
                            indexAdapter.sortItems(3);
                            fileIndexList.setSelection(0);
                        }
                    }

                    dismissSortDialog();
                    if (mPresenter.isWifiMode()) {
                        ArrayMap<String, String> params = new ArrayMap<String, String>();
                        params.put("page_type", "directory"); // 页面类型 directory
                        params.put("page_name", "文件目录"); //页面名称 文件目录
                        params.put("cli_res_type", "sort"); //元素类型 sort
                        params.put("cli_res_name", "按大小"); //元素名称 按大小
                        BEvent.clickEvent(params, true, null);
                    }
                }
            });

            // The dialog is created with the menu view of the moment. Its dismiss listener clears
            // both sortDialog and sortMenu, so the next open builds a fresh pair with the current
            // sort type.
            if (sortDialog == null) {
                sortDialog = ZYDialog.newDialog(getActivity()).setTheme(R.style.search_Dialog).setWindowFormat(-3).setAnimationId(R.style.Animation_bookshelfAddAnim).setGravity(Gravity.TOP | Gravity.RIGHT).setRootView(sortMenu.createMenuView()).setTransparent(true).setDimAmount(0).setOffsetX(Util.dipToPixelRounded(getActivity(), 3)).setOffsetY(Util.dipToPixelRounded(getActivity(), 6))
                        .setWindowWidth(WindowManager.LayoutParams.WRAP_CONTENT).setOnZYKeyCallbackListener(new OnZYKeyListener() {
                            @Override
                            public boolean onKeyCallback(ZYDialog dialog, int KeyCode, KeyEvent event) {
                                boolean consum = false;
                                if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction()) {
                                    consum = true;
                                    dismissSortDialog();
                                }
                                return consum;
                            }
                        }).create();
                sortDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        sortDialog = null;
                        sortMenu = null;
                    }
                });
            }

            if (!sortDialog.isShowing()) {
                sortDialog.show();
            }

        }
        return true;
    }

    private void dismissSortDialog() {
        if (sortDialog != null) {
            sortDialog.dismiss();
        }
    }

    // 以下为搜索相关代码
    private void search(final String out) {
        this.searchKeyword = out;

        // While the Wi-Fi sending banner is showing, the search list and no-result view are pushed
        // down 39dp, the banner's space, so results are not hidden under it.
        if (wifiSendingView.getVisibility() == View.VISIBLE) {
            int marginTop = Util.dipToPixel(getActivity(), 39);
            if (searchListView != null) {
                searchListView.setPaddingTop(marginTop);
                searchListView.setTranslationY(marginTop);
            }
            if (notResultView != null) {
                notResultView.setPadding(notResultView.getPaddingLeft(), marginTop, notResultView.getPaddingRight(),
                        notResultView.getPaddingBottom());
            }
        }
        if (TextUtils.isEmpty(out)) {
            viewPager.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.GONE);
            notResultView.setVisibility(View.GONE);
            updateSelectionState();
            if (tabIndex == 0) {
                if (indexAdapter != null) {
                    indexAdapter.notifyDataSetChanged();
                }
            }

        } else {
            viewPager.setVisibility(View.INVISIBLE);
            searchListView.setVisibility(View.GONE);
            notResultView.setVisibility(View.GONE);
            if (searchResults == null) {
                searchResults = new ArrayList<FileIndexItem>();
            } else {
                searchResults.clear();
            }
            for (FileIndexItem item : indexItems) {
                if (item.isTitle() || TextUtils.isEmpty(item.mFileName)) {
                    continue;
                }
                if (item.mFileName.contains(out) ||
                        (!TextUtils.isEmpty(item.mPY) && item.mPY
                                .contains(out.toUpperCase()))) {
                    searchResults.add(item);

                }
            }

            if (searchIndexAdapter == null) {
                searchIndexAdapter = new FileIndexAdapter(getActivity(), searchResults, getHandler(), 0, mPresenter);
                searchIndexAdapter.setSearchKeyword(out);
                searchListView.setAdapter(searchIndexAdapter);

            } else {
                searchIndexAdapter.setSearchKeyword(out);
                searchIndexAdapter.setItems(searchResults);

            }
            if (!TextUtils.isEmpty(out)) {
                updateSearchResult();
            } else {
                searchListView.setVisibility(View.VISIBLE);
                notResultView.setVisibility(View.GONE);
            }
            updateSelectionState();
        }

    }

    /**
     * Shows the result list when there are matches. Otherwise it shows the no-result view with the
     * keyword formatted into search_no_data. The empty click listener makes that view clickable,
     * so taps on it go nowhere.
     */
    private void updateSearchResult() {
        if (searchResults != null && searchResults.size() > 0) { // 显示搜索结果
            searchListView.setVisibility(View.VISIBLE);
            notResultView.setVisibility(View.GONE);
        } else {
            // 搜索内容为空
            searchListView.setVisibility(View.GONE);
            notResultView.setVisibility(View.VISIBLE);
            notResultView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            String prompt = String.format(APP
                    .getString(R.string.search_no_data), searchKeyword);
            promptText.setText(prompt);
        }
    }

    // 打开书籍
    private void openBook(final BookItem2 bookItem) {
        if (Util.toastSdcard()) {
            return;
        }
        Class bookClass;
        if (bookItem.isCHM() || bookItem.isHTML()) {
            bookClass = Activity_BookBrowser_HTML.class;
        } else if (bookItem.isPDF()) {
            // Without the PDF plugin installed, the user is prompted to install it and nothing
            // opens.
            if (!PluginManager.isInstall("pluginwebdiff_pdf")) { // 没有安装插件
                FileOperationManager.getInstance().promptPdfPluginInstall(getActivity());
                return; // 不需要往下走
            } else {
                // When the plugin needs an update, a dialog decides and the method returns right
                // away. Action 11 starts the plugin update. Any action other than 1 loads the
                // installed plugin version and opens the PDF.
                if (SlideManager.getInstance().isPdfNeedUpdate()) { // 如果有插件也检测是否需要更新
                    final ArrayMap<String, String> map = new ArrayMap<String, String>();
                    String msg = APP.getString(R.string.tip_confirm_update_pdf);
                    APP.showDialog(APP.getString(R.string.update_tip), msg, R.array.alert_btn_d, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int actionID, Object parama) {
                            if (actionID != 1) {
                                if (actionID == 11) {
                                    map.put("tg", "1");
                                    Plugin.startPluginPDF(APP.getCurrActivity());
                                } else {
                                    map.put("tg", "0");
                                    try {
                                        PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                                        Class pdfClass = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                                        FileOperationManager.getInstance().openBook(getActivity(), bookItem.getBookType(), bookItem.getAbsolutePath(), pdfClass);
                                        pendingFileImport = true;
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, null);
                    return; // 这里需要return
                } else {
                    try {
                        PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                        bookClass = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                    } catch (Throwable e) {
                        e.printStackTrace();

                        return;
                    }
                }
            }
        } else if (bookItem.isOffice()) {
            // If the Office plugin is not installed, its dialog appears. Otherwise the file opens
            // through OfficeManager with mode 4 and is marked for the import check on resume.
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                BookshelfUrlDispatcher.showOfficePluginDialog();
            } else {
                OfficeManager.openFile(bookItem.getAbsolutePath(), 4);
                pendingFileImport = true;
            }
            return;
        } else if (bookItem.isHWN()) {
            String path = bookItem.getAbsolutePath();
            NoteInfo info = NoteEngine.loadNoteInfo(path);
            // A notebook with unreadable info, or a version above 1, gets the failure dialog
            // instead of opening.
            if (info == null || info.version > 1) {
                BookshelfDialogs.showOpenNotebookFailDialog(((ActivityBase) getActivity()), path,
                        info == null ? null : info.noteName, info == null ? null : info.noteName);
            } else {
                ActivityBookBrowserNotebook.start(getActivity(), path);
                pendingFileImport = true;
            }
            return;
        } else {
            bookClass = Activity_BookBrowser_TXT.class;
        }
        FileOperationManager.getInstance().openBook(getActivity(), bookItem.getBookType(), bookItem.getAbsolutePath(), bookClass);
    }

    /**
     * Animates the search field in from its right edge (scaleX 0 to 1, pivoted at its width),
     * slides the sort icon 60dp right, and fades in the layout and button. After 200 ms the search
     * icon hides. After 300 ms the sort icon and title hide, the keyboard opens and the bar is
     * recounted. Before layout, width is 0, so the screen width minus 106dp stands in as the
     * pivot.
     */
    private void showSearchBar() {
        final View viewSearch = mToolbar.findViewById(R.id.menu_local_search_id);
        searchEdit.setText("");
        searchLayout.setVisibility(View.VISIBLE);
        isSearching = true;
        int width = searchEdit.getWidth();
        if (width <= 0) {
            width = DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 106);
        }

        ObjectAnimator oa = ObjectAnimator.ofFloat(searchEdit, "scaleX", 0.0F, 1.0F);
        searchEdit.setPivotX(width);
        searchEdit.setPivotY(0);
        oa.setDuration(300);
        oa.setInterpolator(new DecelerateInterpolator());
        oa.start();
        final View viewSort = mToolbar.findViewById(R.id.menu_local_sort_id);
        ObjectAnimator oas = ObjectAnimator.ofFloat(viewSort, "translationX", 0.0F, Util.dipToPixel(getContext(), 60));
        oas.setDuration(330);
        oas.start();
        ObjectAnimator oaSearch = ObjectAnimator.ofFloat(searchLayout, "alpha", 0.0F, 1.0F);
        oaSearch.setDuration(300);
        oaSearch.start();
        ObjectAnimator tv = ObjectAnimator.ofFloat(searchButton, "alpha", 0.0F, 1.0F);
        tv.setDuration(300);
        tv.start();
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                viewSearch.setVisibility(View.INVISIBLE);
            }
        }, 200);
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                viewSort.setVisibility(View.INVISIBLE);
                titleView.setVisibility(View.INVISIBLE);
                showSoftInput();
                updateSelectionState();
            }
        }, 300);
    }

    /**
     * Runs only while the search layout is shown. Toolbar views, the pager and the hidden result
     * views are restored at once while the reverse animations play. 300 ms later the text is
     * cleared, which runs search("") through the watcher, and the layout is set GONE.
     */
    private void hideSearchBar() {
        if (searchLayout != null && searchLayout.isShown()) {
            ObjectAnimator oa = ObjectAnimator.ofFloat(searchEdit, "scaleX", 1.0F, 0.0F);
            searchEdit.setPivotX(searchEdit.getWidth());
            searchEdit.setPivotY(0);
            oa.setDuration(300);
            oa.setInterpolator(new DecelerateInterpolator());
            oa.start();
            View viewSort = mToolbar.findViewById(R.id.menu_local_sort_id);
            ObjectAnimator oas = ObjectAnimator.ofFloat(viewSort, "translationX", Util.dipToPixel(getContext(), 50), 0.0F);
            oas.setDuration(240);
            oas.start();
            ObjectAnimator oaSearch = ObjectAnimator.ofFloat(searchLayout, "alpha", 1.0F, 0.0F);
            oaSearch.setDuration(300);
            oaSearch.start();
            getHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!TextUtils.isEmpty(searchEdit.getText())) {
                        searchEdit.setText("");
                    }
                    searchLayout.setVisibility(View.GONE);
                }
            }, 300);
            viewSort.setVisibility(View.VISIBLE);
            View viewSearch = mToolbar.findViewById(R.id.menu_local_search_id);
            viewSearch.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            indexAdapter.notifyDataSetChanged();
            notResultView.setVisibility(View.GONE);
            searchListView.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
            isSearching = false;
            hideSoftInput();
            updateSelectionState();
        }
    }

    /**
     * Also stores the InputMethodManager. hideSoftInput does nothing until this has run once.
     */
    private void showSoftInput() {
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        inputMethodManager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEdit, 0);

    }

    private void hideSoftInput() {
        if (inputMethodManager != null && searchEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            if (searchEdit.getVisibility() == View.VISIBLE && searchEdit.isFocused()) {
                searchEdit.clearFocus();
            }

        }
    }

    /**
     * The empty view is shared with search. This shows its no-scan-results part and hides the
     * search part.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        emptyView.findViewById(R.id.llNotResult_search).setVisibility(View.GONE);
        emptyView.findViewById(R.id.llNotResult_init).setVisibility(View.VISIBLE);

    }

    @Override
    public boolean onBackPress() {
        if (isSearching) {
            hideSearchBar();
        } else if (mPresenter.isWifiMode()) {
            showExitDialog();
        } else {
            return false;
        }
        return true;
    }

    /**
     * On the directory page (pager visible, tab 1) it reads fileAdapter.selectedCount. Otherwise
     * it counts the non-title, named items that are selected and have mUploadStatus 0 or 4, in
     * indexItems when the pager shows or in searchResults during search. Three selected items with
     * statuses 0, 4 and 2 give 2. The cached count for the list used is updated as a side effect,
     * which the toggle methods and bottom bar rely on.
     */
    private int countSelected() {
        int selected;
        if (viewPager.getVisibility() == View.VISIBLE && tabIndex == 1 && fileAdapter != null) {
            selectedFileCount = fileAdapter.selectedCount;
            selected = selectedFileCount;
        } else {
            ArrayList<FileIndexItem> items =
                    viewPager.getVisibility() == View.VISIBLE ? indexItems : searchResults;
            if (items == null) {
                selected = 0;
            } else {
                int count = 0;
                for (FileIndexItem item : items) {
                    if (item.isTitle() || TextUtils.isEmpty(item.mFileName)) {
                        continue;
                    }
                    if (item.mSelect && (item.mUploadStatus == 0 || item.mUploadStatus == 4)) {
                        count++;
                    }
                }
                selectedIndexCount = count;
                selected = selectedIndexCount;
            }
        }
        return selected;
    }

    /**
     * 统计能够添加到书架的文件
     * 
     * @return
     */
    private int countSelectable() {
        int count = 0;
        if (viewPager.getVisibility() == View.VISIBLE) {
            if (tabIndex == 0) {
                if (indexAdapter != null) {
                    count = indexAdapter.countSelectable();
                }
            } else {
                if (fileAdapter != null) {
                    count = fileAdapter.countFiles();
                }
            }
        } else {
            if (searchResults != null) {
                for (int i = 0, n = searchResults.size(); i < n; i++) {

                    FileIndexItem item = searchResults.get(i);

                    if (item.isTitle()) {
                        continue;
                    }
                    if (mPresenter.isWifiMode()) {
                        if(item.mUploadStatus!=0&&item.mUploadStatus!=4){
                            continue;
                        }
                    } else if(item.isImport()){
                        continue;
                    }
                    
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The first call slides the banner down by the toolbar's height over 400 ms and pads every
     * list by 39dp. The title shadow moves with the banner once the banner's bottom passes the
     * toolbar. current > total means finished: it shows the error count if any, shows the done
     * icon and stops the icon loop. Otherwise it shows current/total and starts the looping upload
     * icon once.
     */
    public void showSendingProgress(int current, int total, int errorCount) {

        if (wifiSendingView.getVisibility() != View.VISIBLE) {
            int marginTop = Util.dipToPixel(getActivity(), 39);
            fileIndexList.setPaddingTop(marginTop);
            if (searchListView != null) {
                searchListView.setPaddingTop(marginTop);
            }
            if (notResultView != null) {
                notResultView.setPadding(notResultView.getPaddingLeft(), marginTop, notResultView.getPaddingRight(),
                        notResultView.getPaddingBottom());
            }
            final View titleShader = findViewById(R.id.title_shader);
            final int top = titleShader.getTop();
            wifiSendingView.setVisibility(View.VISIBLE);

            ValueAnimator va = ValueAnimator.ofFloat(0, mToolbar.getBottom());
            va.setDuration(400);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float transY = ((Float) animation.getAnimatedValue()).floatValue();
                    float realBottom = transY + wifiSendingView.getBottom();
                    wifiSendingView.setTranslationY(transY);
                    if (realBottom > mToolbar.getBottom()) {
                        titleShader.setTranslationY(realBottom - top);
                    }
                }
            });
            va.start();
            va.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {}

                @Override
                public void onAnimationCancel(Animator animation) {}
            });
        }

        TextView sendTv = (TextView) wifiSendingView.findViewById(R.id.wifi_sending_text);
        TextView sendResoultTv = (TextView) wifiSendingView.findViewById(R.id.wifi_sending_resoult);
        final ImageView sendIv = (ImageView) wifiSendingView.findViewById(R.id.wifi_sending_icon);
        if (current > total) {
            sendTv.setText("传输结束");
            if (errorCount == 0) {
                sendResoultTv.setVisibility(View.GONE);
            } else {
                sendResoultTv.setVisibility(View.VISIBLE);
                sendResoultTv.setText(String.format("%s项传书失败", errorCount));
            }
            sendIv.setImageResource(R.drawable.wifi_sending_ok);
            // 传输完成
            sendIv.setTranslationY(0);
            if (sendingAnimator != null) {
                sendingAnimator.cancel();
                sendingAnimator = null;
            }
        } else {
            sendTv.setText(String.format("正在传输(%s/%s)", current, total));
            sendResoultTv.setVisibility(View.GONE);
            sendIv.setImageResource(R.drawable.wifi_sending_up);
            final int iconHeight = Util.dipToPixel(getResources(), 9);
            final int cicleHeight = Util.dipToPixel(getResources(), 20);
            final int minTranY = -iconHeight;
            final int maxTranY = cicleHeight;
            if (sendingAnimator == null) {

                // Each 800 ms pass runs from 0 to minTranY - maxTranY, i.e. -9dp - 20dp = -29dp.
                // Down to -9dp the icon moves up directly. Past that it is drawn at maxTranY -
                // (minTranY - transY), so -10dp places it 19dp lower and -29dp brings it back to
                // 0: the arrow leaves at the top and comes back in from below.
                sendingAnimator = ValueAnimator.ofFloat(0, minTranY - maxTranY);
                sendingAnimator.setDuration(800);
                sendingAnimator.setInterpolator(new LinearInterpolator());
                sendingAnimator.setRepeatCount(ValueAnimator.INFINITE);
                sendingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float transY = ((Float) animation.getAnimatedValue()).floatValue();
                        if (transY >= minTranY) {
                            sendIv.setTranslationY(transY);
                        } else {
                            sendIv.setTranslationY(maxTranY - (minTranY - transY));
                        }
                    }
                });
                sendingAnimator.start();
            }
        }
    }

    /**
     * Redraws the search and index adapters so changed item states, such as upload status, show on
     * whichever list is visible.
     */
    public void refreshAdapters(List<FileIndexItem> items) {
        if (searchIndexAdapter != null) {
            searchIndexAdapter.notifyDataSetChanged();
        }
        if (indexAdapter != null) {
            indexAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only actionID 11 confirms and closes the screen. Any other answer keeps the Wi-Fi session
     * open.
     */
    public void showExitDialog() {
        String title = getResources().getString(R.string.wifi_client_exit);
        String message = getResources().getString(R.string.wifi_client_exit_content);
        APP.showDialog(title, message, R.array.alert_btn_d, new IDefaultFooterListener() {
            @Override
            public void onEvent(int actionID, Object parama) {
                if (actionID == 11) {
                    finish();
                }
            }
        }, null);
    }

    /**
     * Shown only when the host activity has an AlertDialogController. Action 11 asks the presenter
     * to stop the Wi-Fi server.
     */
    public void showSyncDialog(String message) {
        String title = getResources().getString(R.string.ask_tital);
        AlertDialogController controller = ((ActivityBase) getActivity()).getAlertDialogController();
        if (controller != null) {
            controller.showDialog(getActivity(), message, title, R.array.shelf_sync_tip, false);
            controller.setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int actionID, Object parama) {
                    if (actionID == 11) {
                        mPresenter.stopWifiServer();
                    }
                }
            });
        }
    }

    /**
     * Action 11 sends the list as given. Any other answer deselects every item in dumList, resets
     * its upload status to 0 and removes it from list, then sends the rest, or just redraws if
     * nothing remains. A list of 5 with 2 in dumList sends 3.
     */
    public void showWifiConfirm(String message, final ArrayList<FileIndexItem> list, final ArrayList<FileIndexItem> dumList) {
        String title = getResources().getString(R.string.ask_tital);
        APP.showDialog(title, message, R.array.wifi_btns, new IDefaultFooterListener() {
            @Override
            public void onEvent(int actionID, Object parama) {
                if (actionID == 11) {
                    mPresenter.sendSelectedBooks(list, false);
                } else {
                    for (FileIndexItem item : dumList) {
                        item.mSelect = false;
                        item.mUploadStatus = 0;
                        list.remove(item);
                    }
                    if (list.size() > 0) {
                        mPresenter.sendSelectedBooks(list, false);
                    } else {
                        indexAdapter.notifyDataSetChanged();
                    }
                }
                updateSelectionState();
            }
        }, null);
    }

    // 返回 0 表示已取消全选, 1 表示已全选
    private int toggleIndexSelectAll() {
        int mode = 1;
        if (viewPager.getVisibility() == View.VISIBLE) {
            int selectCount = countSelectable();
            if (selectCount == selectedIndexCount) {
                indexAdapter.clearSelection();
                mode = 0;
            } else {
                indexAdapter.selectAll();
            }
        } else {

            if (searchIndexAdapter != null) {
                int selectCount = countSelectable();
                int selectedCount = countSelected();
                if (selectCount == selectedCount) {
                    searchIndexAdapter.clearSelection();
                    mode = 0;
                } else {

                    searchIndexAdapter.selectAll();
                }
            }

        }
        return mode;
    }

    /**
     * Directory-page counterpart: it compares fileAdapter.countFiles with the cached
     * selectedFileCount, which handleMessage keeps current. During search it acts on the search
     * adapter like toggleIndexSelectAll.
     */
    private int toggleFileSelectAll() {
        int mode = 1;
        if (viewPager.getVisibility() == View.VISIBLE) {
            int selectCount = fileAdapter.countFiles();
            if (selectCount == selectedFileCount) {
                fileAdapter.deselectAll();
                mode = 0;
            } else {
                fileAdapter.selectAll();
            }
        } else {
            if (searchIndexAdapter != null) {
                int selectCount = countSelectable();
                int selectedCount = countSelected();
                if (selectCount == selectedCount) {
                    searchIndexAdapter.clearSelection();
                    mode = 0;
                } else {

                    searchIndexAdapter.selectAll();
                }
            }
        }
        return mode;
    }
}
