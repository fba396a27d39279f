package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.CloudNoteNavigator;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.BookImageView.ImageStatus;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.sign.ReadTimeListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookShelfRecommendWindow;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeListener
{
    private static final Object LOCK = new Object();

    private TitleBar titleBar;
    private EditText searchEditText;
    private View clearSearchView;
    private View contentView;
    protected WindowControl windowControl;
    private BookImageView anchorBookView;
    private BookShelfMenuHelper shelfMenuHelper;
    private ImageView blurView;
    private BookShelfRecommendWindow bookCityWindow;
    private View refreshView;
    private View emptyView;
    private TextView refreshResultText;
    private View dimView;
    private BookshelfGridAdapter shelfAdapter;
    private ProgressDialogHelper progressDialogHelper;

    // 当前书架模式
    public ShelfMode shelfMode = ShelfMode.Normal;
    private ShelfBook selectedHolder = null;
    // 是否正在添加书到文件夹
    private boolean addingBook = false;
    // 是否已全选
    private boolean allSelected = false;

    private boolean isSorting = false;
    // 被选中项的数量
    private int selectedCount = 0;

    private BookShelfFrameLayout folderView;
    // 书籍布局
    private ViewGridBookShelf gridShelf;
    // 书架头部
    private ViewShelfHeadParent headParent;
    // 编辑栏
    private LinearLayout editBar;
    // 全选
    private TextView selectAllText;
    // 文件夹Adapter
    FolderPagerAdapter folderPagerAdapter;
    // 根布局
    private FrameLayout rootLayout;
    protected ZYDialog mainDialog;
    protected ZYDialog subDialog;

    private ZYToolbar toolbar;

    /**
     * These pixel sizes are computed once, when the class loads, from the application context.
     */
    private static final int DIP_8 = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int DIP_10 = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int DIP_52 = Util.dipToPixel2(APP.getAppContext(), 52);

    @SuppressLint("RtlHardcoded")
    private void showAddMenu() {

        shelfMenuHelper = new BookShelfMenuHelper(getActivity());
        shelfMenuHelper.setIBottomClickListener(new ShelfMenuListeners.BottomClickListener() {
            @Override
            public void onClick(View v) {

                // Repeated quick taps are ignored.
                if (!Util.inQuickClick()) {

                    Runnable doRun = null;
                    // The view tag holds the menu item id. Ids 7 to 10 map to actions. Any other
                    // id leaves doRun null, so the tap only dismisses the menu.
                    int id = (Integer) v.getTag();

                    switch (id) {
                        case 10:

                            doRun = new Runnable() {
                                @Override
                                public void run() {

                                    PageEventReporter.clickBookshelfItem("button", "", "我的书籍", "add", "添加", "");
                                    CloudNoteNavigator.openCloudNotes(getActivity());
                                }
                            };

                            break;
                        case 9:

                            doRun = new Runnable() {
                                @Override
                                public void run() {

                                    PageEventReporter.clickBookshelfItem("button", "", "本机导入", "add", "添加", "");
                                    openLocalImport();
                                }
                            };

                            break;
                        case 8:

                            doRun = new Runnable() {
                                @Override
                                public void run() {

                                    PageEventReporter.clickBookshelfItem("button", "", "WLAN传书", "add", "添加", "");
                                    openWifiSend();
                                }
                            };

                            break;
                        case 7:
                            doRun = new Runnable() {
                                @Override
                                public void run() {

                                    BEvent.event("bkRec");
                                    String url = URL.appendURLParam(URL.URL_ONLINE_SPECIAL_BOOK) + "&pk=bkRec";
                                    WebNavigator.openWebPage(getActivity(), url, false);

                                }
                            };

                            break;

                    }

                    runMenuAction(doRun);
                }
            }
        });

        // The dialog is built only when none exists.
        if (mainDialog == null) {
            mainDialog = ZYDialog
                .newDialog(getActivity())
                .setTheme(R.style.search_Dialog)
                .setWindowFormat(PixelFormat.TRANSLUCENT)
                .setAnimationId(R.style.Animation_bookshelfAddAnim)
                .setGravity(Gravity.TOP | Gravity.RIGHT)
                .setTransparent(true)
                .setDimAmount(0)
                .setWindowWidth(WindowManager.LayoutParams.WRAP_CONTENT)
                .setRootView(shelfMenuHelper.getRootView()).setOffsetX(Util.dipToPixel2(getActivity(), 3))
                .setOffsetY(Util.dipToPixel2(getActivity(), 6))
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                    @Override
                    public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                        boolean flag = false;
                        // Action 1 is KeyEvent.ACTION_UP. Reacting only to the release closes the
                        // menu once per press, and returning true consumes that event.
                        if (mainDialog != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU && 1 == event.getAction()) {
                            mainDialog.dismiss();
                            flag = true;
                        }

                        return flag;
                    }
                }).create();
            // Clearing both fields on dismiss makes the next showAddMenu build a new dialog around
            // a new helper's root view.
            mainDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    shelfMenuHelper = null;
                    mainDialog = null;
                }
            });
        }

        mainDialog.show();

    }

    /**
     * The menu is dismissed before the action runs. Dismissing clears mainDialog and
     * shelfMenuHelper, so the action must not rely on them.
     */
    private void runMenuAction(Runnable doRun) {
        if (mainDialog != null) {
            mainDialog.dismiss();
        }
        if (doRun != null) {
            doRun.run();
        }
    }

    private void openLocalImport() {
        getCoverFragmentManager().startFragment(new LocalBookFragment());
    }

    private void openWifiSend() {
        Intent intent = new Intent(this.getActivity(), WifiSendActivity.class);
        startActivity(intent);
        Util.overridePendingTransition(this.getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    private void setupSearchListeners() {
        clearSearchView.setOnClickListener(selectAllClickListener);

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus while the edit bar is visible hides the keyboard, commits the
                // folder rename and refreshes the shelf. The folder's edit state follows focus
                // both ways.
                if (!hasFocus) {
                    if (editBar != null && editBar.isShown()) {
                        UiUtil.hideVirtualKeyboard(getActivity(), searchEditText);
                        renameFolder();
                        refreshShelf();
                    }
                }
                if (folderView != null) {
                    folderView.setEditState(hasFocus);
                }
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is the action id for the Enter key. Returning true consumes every
                // editor action, including ones that do nothing here.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    refreshEditMode();
                }
                return true;
            }
        });
    }

    public void updateShelfDecoration() {
        gridShelf.captureFirstItem();
        headParent.onHeadIdle();
        if (ThemeManager.getInstance().getBoolean(R.bool.has_shelf_decoration)) {
            // A decoration view is added only when the theme has one and there is no attached
            // view. When the theme has none, an attached view is removed and the field is cleared.
            if (dimView == null||dimView.getParent()==null) {
                dimView = new View(getContext());
                Drawable decorationDrawable = ThemeManager.getInstance().getDrawable(R.drawable.theme_shelf_header_decoration);
                dimView.setBackgroundDrawable(decorationDrawable);
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_width), ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_height));
                flp.gravity = Gravity.LEFT;
                flp.leftMargin = Util.dipToPixel(getResources(), 100);
                // The top margin leaves room for the status bar only when the status bar is
                // transparent.
                if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                    flp.topMargin = Util.getStatusBarHeight();
                }
                rootLayout.addView(dimView, flp);
                if (gridShelf != null) {
                    int topRaw = 0;
                    if (gridShelf.getChildAt(0) != null)
                        topRaw = -gridShelf.getChildAt(0).getTop();
                    // Approximates how far the grid has scrolled, so the decoration moves up with
                    // the content. For example, first visible position 2, bottomY 300, first child
                    // top -40 and top offset 0 give scrollY 640 and a translation of -640.
                    int scrollY = (gridShelf.getFirstVisiblePosition()) * (BookImageView.bottomY) + topRaw + gridShelf.getTopOffset();
                    // Clamping to 0 means the decoration never moves below its laid-out position.
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                    dimView.setTranslationY(-scrollY);
                }
            }

        } else {
            if (dimView != null&&dimView.getParent()!=null) {
                rootLayout.removeView(dimView);
                dimView = null;
            }

        }
    }

    /**
     * Checks BookshelfItemManager's mode, not this fragment's shelfMode field. A null holder or a
     * type 13 book is ignored.
     */
    private void onBookViewClickInEdit(int index, BookImageView bookView) {
        BookshelfItemManager manager = BookshelfItemManager.getInstance();
        if (manager.getShelfMode() == ShelfMode.Edit_Normal) {
            // Only the first holder of the view is examined.
            ShelfBook book = bookView.getBookHolder(0);
            if (book == null || (book.bookType == 13)) {
                return;
            }
            if (bookView.isFolder) {
                // 打开文件夹
                if (!Util.inQuickClick()) {
                    openFolder(bookView);
                }
            } else {
                if (bookView.isFolder) {
                    // 文件夹
                    toggleSelectAll();
                } else {
                    // 单本书
                    BookImageView.ImageStatus status = bookView.getImageStatus();
                    // Each tap on a single book toggles it between Selected and Edit. bid reports
                    // readerType when sourceType is 1 and bookId otherwise. tg is 0 on the move to
                    // Edit and 1 on the move to Selected.
                    if (status == ImageStatus.Selected) {
                        // 对书籍选中或取消选中
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        if (book.sourceType == 1) {
                            map.put("bid", String.valueOf(book.readerType));
                        }else {
                            map.put("bid", String.valueOf(book.bookId));
                        }
                        map.put("tg", "0");
                        BEvent.event("mu020101", map);
                        bookView.setmImageStatus(ImageStatus.Edit);
                        bookView.startScaleAnimation(0f, 1f, 0f, 1f, 255, 255,null);
                        // 将书籍添加到实际选中数据中
                        selectHolder(bookView.getBookHolder(0));
                    } else if (status == ImageStatus.Edit) {
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        if (book.sourceType == 1) {
                            map.put("bid", String.valueOf(book.readerType));
                        }else {
                            map.put("bid", String.valueOf(book.bookId));
                        }
                        map.put("tg", "1");
                        BEvent.event("mu020101", map);
                        bookView.setmImageStatus(ImageStatus.Selected);
                        bookView.startScaleAnimation(0f, 1f, 0f, 1f, 255, 255,null);
                        // 将书籍剔除出实际选中数据
                        unselectHolder(bookView.getBookHolder(0));
                    }
                }// 单本书
                updateSelectedCount();// 更新选中数目
                // The folder view found by this book's folder name has its selected count lowered
                // when the book is now in Edit status and raised otherwise. This keeps the folder
                // in step with the toggle just made.
                if (index == 1) {
                    BookImageView folderView = gridShelf.tryDropIntoFolder(bookView.getFolderName());
                    if (folderView != null) {
                        if (bookView.getImageStatus() == ImageStatus.Edit) {
                            folderView.decreaseSelectedCount();
                        } else {
                            folderView.increaseSelectedCount();
                        }
                        folderView.invalidate();
                    }
                    updateSelectAllText();
                    // 刷新文件夹内全选状态
                }
                if (index == 0) {
                    // 刷新全选状态
                    updateSelectAllState();
                }

            }// 这里不是文件item正常点击情况
        }
    }

    public void refreshShelf() {
        refreshShelfData(false);
    }

    /**
     * Any Throwable from the refresh is logged and swallowed, so a failed reload leaves the
     * current grid on screen instead of crashing.
     */
    public void refreshShelfData(boolean isFirstDisplay) {
        try {
            updateSelectAllState();
            notifyShelfAdapter(isFirstDisplay);
        } catch (Throwable e) {
            e.printStackTrace();
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    private void notifyShelfChanged() {
        notifyShelfAdapter(false);
    }

    /**
     * There are three paths. On first display the data loads on the calling thread before the
     * notify. Stale data reloads on a background thread and the notify is posted back through the
     * handler. Otherwise the adapter is only notified.
     */
    private void notifyShelfAdapter(boolean isFirstDisplay) {
        if (gridShelf != null) {
            if (isFirstDisplay) {
                BookshelfSyncManager.getInstance().loadIfNeeded();
                shelfAdapter.notifyDataSetChanged();
            } else if (BookshelfSyncManager.getInstance().isDataStale()) {
                // loadIfNeeded runs off the main thread here. Only notifyDataSetChanged is posted
                // back to it.
                new Thread() {

                    @Override
                    public void run() {
                        super.run();
                        BookshelfSyncManager.getInstance().loadIfNeeded();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                shelfAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }.start();
            } else {
                if (shelfAdapter != null) {
                    shelfAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void sortShelf(final int sortType) {
        try {
            updateSelectAllState();
            runSortTask(sortType);
        } catch (Exception e) {
            e.printStackTrace();
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    private void runSortTask(final int sortType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sortSql = "";
                // Every order value starts at 1000000. For sort type 4 this value is replaced by
                // what reorderLocalBooks returns, so the non-local items are numbered after the
                // local ones. For example, 3 local books take 1000000 to 1000002 and the next item
                // gets 1000003.
                int orderNum = 1000000;
                switch (sortType) {
                    case 1:
                        // Sort key sortpinyin comes from booklist.ext_txt3 for books (type 1) and
                        // from shelfitem.item_ext_txt1 for folders (type 2). The left join keeps
                        // folders, which have no booklist row matching their id.
                        sortSql =
                                " select shelfItemId , shelfItemType , shelfItemClass , id , name , " +
                                        " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin " +
                                        " from " +
                                        " (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                        " a  left join booklist b " +
                                        " on shelfItemId == id" +
                                        " order by " +
                                        " sortpinyin ";
                        break;
                    case 2:
                        // Descending shelfItemType puts folders (2) before books (1), then sorts
                        // each group by sortpinyin.
                        sortSql =
                                " select shelfItemId , shelfItemType , shelfItemClass , id , name , " +
                                        " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin " +
                                        " from " +
                                        " (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                        " a  left join booklist b " +
                                        " on shelfItemId == id" +
                                        " order by shelfItemType desc " +
                                        " , " +
                                        " sortpinyin ";
                        break;
                    case 3:
                        // A book's time is its own readlasttime. A folder's time is the newest
                        // readlasttime among books whose class equals the folder's class. Newest
                        // comes first and ties fall back to sortpinyin.
                        sortSql =
                                " select shelfItemId , shelfItemType , shelfItemClass , id , " +
                                        " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin ," +
                                        " case when shelfItemType = 1 then  b.readlasttime else ( select readlasttime from booklist where class = shelfItemClass order by readlasttime desc  limit 1 offset 0 ) end as time " +
                                        " from " +
                                        " (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                        " a  left join booklist b " +
                                        " on shelfItemId == id" +
                                        " order by " +
                                        " time desc" +
                                        " , sortpinyin";
                        break;
                    case 4:
                        orderNum = reorderLocalBooks();

                        // Books with bookid 0 were already numbered by reorderLocalBooks, so this
                        // query leaves them out. Folders are always kept.
                        sortSql =
                                " select shelfItemId , shelfItemType , shelfItemClass , id , name , " +
                                        " case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin " +
                                        " from " +
                                        " (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 ) " +
                                        " a  left join booklist b " +
                                        " on shelfItemId == id" +
                                        " where " +
                                        " case when shelfItemType = 1 then bookid != 0 else shelfItemType == 2 end " +
                                        " order by " +
                                        " sortpinyin ";
                        break;
                }

                // Holding the DBAdapter monitor while the shelf and folder order updates run in
                // one transaction means other blocks that lock the same instance cannot interleave
                // with them, and the order values are committed together.
                synchronized (DBAdapter.getInstance()) {
                    DBAdapter.getInstance().beginTransaction();

                    updateShelfOrder(sortSql, orderNum);

                    updateFolderOrder(sortType);

                    DBAdapter.getInstance().setTransactionSuccessful();
                    DBAdapter.getInstance().endTransaction();
                }

                // Adapter, dialog and scroll changes must run on the main thread. isSorting is
                // reset only here, after the shelf has been refreshed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyShelfChanged();
                        progressDialogHelper.dismissDialog();
                        gridShelf.smoothScrollToPosition(0);
                        isSorting = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Writes consecutive order values in cursor order. Books are updated by id and folders by
     * class. Every row uses up one number, even a row whose type matches neither branch.
     */
    private void updateShelfOrder(String sortSql, int orderNum) {
        Cursor cursor = DBAdapter.getInstance().execRawQuery(sortSql);
        // A null or empty cursor writes nothing, but it still goes to Util.close.
        if (cursor != null && cursor.getCount() > 0) {
            int shelfItemIdColumnIndex = -1;
            int shelfItemTypeColumnIndex = -1;
            int shelfItemClassColumnIndex = -1;
            int shelfItemId;
            int shelfItemType;
            String shelfItemClass;
            while (cursor.moveToNext()) {
                // Column indexes are looked up once, on the first row, and reused for the rest of
                // the rows.
                if (shelfItemIdColumnIndex == -1) {
                    shelfItemIdColumnIndex = cursor.getColumnIndex("shelfItemId");
                }
                if (shelfItemTypeColumnIndex == -1) {
                    shelfItemTypeColumnIndex = cursor.getColumnIndex("shelfItemType");
                }
                if (shelfItemClassColumnIndex == -1) {
                    shelfItemClassColumnIndex = cursor.getColumnIndex("shelfItemClass");
                }

                shelfItemId = cursor.getInt(shelfItemIdColumnIndex);
                shelfItemType = cursor.getInt(shelfItemTypeColumnIndex);
                shelfItemClass = cursor.getString(shelfItemClassColumnIndex);

                if (shelfItemType == 1) {
                    DBAdapter.getInstance().updateShelfOrderById(shelfItemId, orderNum);
                } else if (shelfItemType == 2) {
                    DBAdapter.getInstance().updateShelfOrderByClass(shelfItemClass, orderNum);
                }

                orderNum++;
            }
        }

        Util.close(cursor);
    }

    /**
     * Numbers books with bookid 0 by ext_txt3, starting at 1000000, and returns the next free
     * value. With no such books it returns 1000000 unchanged.
     */
    protected int reorderLocalBooks() {
        String reLocalSql =
                " select shelfItemId , shelfItemType , shelfItemClass , id , name , ext_txt3 from " +
                        " (select * from shelfitem where shelfItemType == 1 ) " +
                        " a  left join booklist b " +
                        " on shelfItemId == id where bookid == 0 order by ext_txt3";
        Cursor cursor = DBAdapter.getInstance().execRawQuery(reLocalSql);
        int orderNum = 1000000;
        if (cursor != null && cursor.getCount() > 0) {
            int shelfItemIdColumnIndex = -1;
            int shelfItemId;
            while (cursor.moveToNext()) {
                if (shelfItemIdColumnIndex == -1) {
                    shelfItemIdColumnIndex = cursor.getColumnIndex("shelfItemId");
                }

                shelfItemId = cursor.getInt(shelfItemIdColumnIndex);

                DBAdapter.getInstance().updateShelfOrderById(shelfItemId, orderNum);
                orderNum++;
            }
        }
        Util.close(cursor);
        return orderNum;

    }

    /**
     * Numbering restarts at 1000000 for each folder class, so order values only compare within one
     * folder. For sort type 4, local books are numbered first and the rest continue from the
     * returned value.
     */
    private void updateFolderOrder(int sortType) {

        String sortSql_local_first = "";
        String sortSql_no_local = "";
        ArrayList<String> classList = null;

        switch (sortType) {
            case 1:
            case 2:
                sortSql_local_first = "select id , name , ext_txt3 from booklist where class == ?  order by ext_txt3 , readlasttime desc ";
                break;
            case 3:
                sortSql_local_first = "select id , name , readlasttime from booklist where class == ?  order by readlasttime desc  , ext_txt3";
                break;
            case 4:
                // Books of type 13 with bookid 0 match neither type-4 query, so they keep their
                // current in-folder order.
                sortSql_local_first = "select id , name , bookid from booklist where class == ?  and bookid == 0  and type != 13 order by ext_txt3";
                sortSql_no_local = "select id , name , bookid from booklist where class == ?  and bookid != 0  order by ext_txt3";
                break;
        }
        classList = DBAdapter.getInstance().queryShelfItemAllClass();
        if (classList != null && !classList.isEmpty()) {
            for (String shelfItemClass : classList) {
                int orderNum = 1000000;
                orderNum = updateFolderBookOrder(sortSql_local_first, shelfItemClass, orderNum);
                if (sortType == 4) {
                    updateFolderBookOrder(sortSql_no_local, shelfItemClass, orderNum);
                }

            }
        }

    }

    /**
     * Returns the value after the last one written, so a second call can continue the same
     * sequence.
     */
    private int updateFolderBookOrder(String sortSql, String shelfItemClass, int orderNum) {
        Cursor cursor2 = DBAdapter.getInstance().queryShelfFolderBooks(sortSql, new String[]{shelfItemClass});
        int bookIdColumnIndex = -1;
        while (cursor2.moveToNext()) {
            if (bookIdColumnIndex == -1)
                bookIdColumnIndex = cursor2.getColumnIndex("id");
            int bookIdV = cursor2.getInt(bookIdColumnIndex);
            // 将排序信息更新
            DBAdapter.getInstance().updateShelfOrderInFolderById(bookIdV, orderNum);
            orderNum++;
        }
        Util.close(cursor2);
        return orderNum;
    }

    /**
     * Has no effect in Normal mode. The shelfCount != 0 check keeps an empty shelf from matching a
     * zero total and showing as all selected.
     */
    private void updateSelectAllState() {
        if (shelfMode == ShelfMode.Normal)
            return;
        if (titleBar != null) {
            int shelfCount = BookshelfSyncManager.getInstance().getItemCount();
            if (shelfCount == 0) {
                if (titleBar.getTitleView() != null) {
                    titleBar.getTitleView().setEnabled(false);
                }
            } else {
                if (titleBar.getTitleView() != null)
                    titleBar.getTitleView().setEnabled(true);
            }
            if (shelfCount != 0 && BookshelfItemManager.getInstance().getTotalBookCount() == shelfCount) {
                updateSelectAllTitle(true);
            } else {
                updateSelectAllTitle(false);
            }
        }
    }

    private void refreshFolderBooks(String className) {
        loadFolderBooks(className, false);
    }

    /**
     * With needDismiss, a null or empty folder leaves through enterDragMode(null, null) and the
     * list is not shown. Without it, even empty data is handed to the adapter.
     */
    private void loadFolderBooks(String className, boolean needDismiss) {
        FolderBookAdapter folderBookAdapter = getCurrentFolderAdapter();
        if (folderBookAdapter != null) {
            CopyOnWriteArrayList<ShelfBook> data = BookshelfSyncManager.getInstance().loadFolder(className);
            if (needDismiss && (data == null || data.size() == 0)) {
                enterDragMode(null, null);
            } else {
                folderBookAdapter.setBooks(data);
            }
        }
    }

    /**
     * Ignored while a grid is shown, while the shelf head is scrolling, or while books are being
     * added to a folder. It works only in Edit_Normal.
     */
    private void selectOrClearAll() {
        if (isAnyGridShown() || isShelfHeadScrolling() || addingBook) {
            return;
        }
        // 全选或全部取消选中
        if (shelfMode != ShelfMode.Edit_Normal) {// 如果不是处于编辑模式，则点击事件不执行
            return;
        }
        BookshelfSyncManager dataManager = BookshelfSyncManager.getInstance();

        // selectedCount is recounted from zero. Both branches count every loose book plus every
        // book in every folder, so it ends at the shelf's total book count.
        selectedCount = 0;

        if (allSelected)// 如果之前已经是全选，下一步就是取消全选，也就是进行 清空操作
        {

            ArrayMap<String, String> map = new ArrayMap<String, String>();
            // The reported tg is 0 on this branch and 1 on the other.
            map.put("tg", "0");
            BEvent.event("mu0201", map);

            for (int i = 0; i < dataManager.getShelfCount(); i++) {
                BookshelfSyncManager.ShelfBean item = dataManager.getShelfBean(i);
                if (item != null && item.shelfItem != null && item.book != null && item.shelfItem.itemType == 1) {
                    selectedCount++;
                    selectHolder(item.book);
                } else if (BookshelfSyncManager.isFolderBean(item)) {
                    // 文件夹
                    CopyOnWriteArrayList<ShelfBook> books = BookshelfSyncManager.getInstance().getFolderBooks(item.shelfItem.folderName);
                    // A folder whose book list is null counts as empty.
                    int count = books == null ? 0 : books.size();
                    for (int j = 0; j < count; j++) {
                        selectHolder(books.get(j));
                    }
                    selectedCount += count;
                }
            }
            updateSelectAllTitle(false);
        } else {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("tg", "1");
            BEvent.event("mu0201", map);

            for (int i = 0; i < dataManager.getShelfCount(); i++) {
                BookshelfSyncManager.ShelfBean item = dataManager.getShelfBean(i);
                if (item != null && item.shelfItem != null && item.book != null && item.shelfItem.itemType == 1) {
                    selectedCount++;
                    unselectHolder(item.book);
                } else if (BookshelfSyncManager.isFolderBean(item)) {
                    // 文件夹
                    CopyOnWriteArrayList<ShelfBook> books = BookshelfSyncManager.getInstance().getFolderBooks(item.shelfItem.folderName);
                    int count = books == null ? 0 : books.size();
                    for (int j = 0; j < count; j++) {
                        unselectHolder(books.get(j));
                    }
                    selectedCount += count;
                }
            }
            updateSelectAllTitle(true);
        }
        shelfAdapter.notifyDataSetChanged();
    }

    public enum ShelfMode {
        Normal, // 初始、正常状态
        Edit_Normal, // 点击一些文件进行状态编辑的状态
        Eidt_Drag ;// 拖动编辑状态
    }

}
