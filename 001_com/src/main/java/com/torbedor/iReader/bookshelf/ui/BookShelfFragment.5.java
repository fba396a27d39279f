package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import animation.AnimationHelper;
import shelf.FolderDismissListener;
import shelfdata.ShelfDataHolder;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.item.ShelfBookMeta;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchManager;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.ReadTimeListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.BSCircleTagTextView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeListener {
    /**
     * Computed once when the class loads, from the application context rather than any activity.
     */
    private static final int gridSpacing = Util.dipToPixel2(APP.getAppContext(), 5);
    private ShelfBookMeta dragInfo;

    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridShelf;
    private BookShelfFrameLayout dragBottomFrame;
    private BookImageView anchorBookView;
    private TextView countTextView;
    private View contentView;
    protected WindowControl windowControl;
    private ZYToolbar toolbar;

    private View emptyView;
    private BookShelfFrameLayout folderView;
    private LinearLayout contentLayout;

    private long animDuration2 = 150;

    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    private FolderDismissListener folderDismissListener;

    // 打开书籍动画
    private OpenBookView openBookView;

    private FolderViewPager folderPager;
    private LinearLayout bottomLayout2;
    private View bottomBarView;

    private ArrayList<MenuItem> sortMenuItems = null;

    protected ZYDialog mainDialog;
    protected ZYDialog subDialog;

    private View bookCityView;

    private ProgressDialogHelper progressDialogHelper;
    private TitleBar titleBar;
    private GuideManager guideHelper;
    private TextView selectAllText;
    private ShelfDataHolder shelfDataHolder;
    private String currentFolderId;
    private boolean folderAnimating;
    public ShelfMode shelfMode = ShelfMode.Normal;

    @Override
    public boolean onMenuOpened() {
        // While the drag frame, an open folder or the edit bottom bar is showing, the menu key is
        // consumed without opening the menu.
        if (((dragBottomFrame != null && dragBottomFrame.isShown())
                        || (folderView != null && folderView.isShown())
                        || (bottomLayout != null && bottomLayout.isShown()))) {
            return true;
        }
        if (guideHelper != null && guideHelper.isGuideShowing()) {
            return true;
        }
        // A fully pulled-down header sits at scrollY equal to -signLayoutHeight; it is scrolled
        // back before the menu is toggled.
        if (headParent.getScrollY() == -ViewShelfHeadParent.signLayoutHeight) {
            headParent.animateScrollTo(0);
        }
        if (mainDialog != null && mainDialog.isShowing()) {
            dismissMainMenu(null);
        } else {
            showMainMenu();
        }
        // True is returned on every path, so the menu key is always treated as handled here.
        return true;
    }

    interface AnimationCallback {
        void onStart();

        void onEnd();
    }

    private static final int gridPaddingMedium = Util.dipToPixel2(APP.getAppContext(), 10);

    private static final Object sLock = new Object();

    private BottomRelativeLayout bottomLayout;
    private TextView selectedCountView;
    private LinearLayout editBar;
    private long animDuration = 250;
    private TextView folderNameText;
    private EditText searchEditText;
    private View clearSearchView;

    private void hideSearchBar() {
        if (editBar != null && editBar.getVisibility() == View.VISIBLE) {
            contentLayout.setOnClickListener(null);
            // The watcher is removed before hiding so later text changes no longer drive the
            // search.
            searchEditText.removeTextChangedListener(searchWatcher);
            folderNameText.setVisibility(View.VISIBLE);
            editBar.setVisibility(View.INVISIBLE);
            AnimationHelper.startScale(editBar, 1.0f, 0.0f, 1.0f, 1.0f, 200, Boolean.valueOf(false), new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // Hiding the keyboard is posted after the scale-out ends so it runs once the
                    // bar is gone.
                    searchEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            UiUtil.hideVirtualKeyboard(getActivity(), searchEditText);
                        }
                    });
                }
            });
        }
    }

    private void exitFolderWithBook(final ShelfBook bookHolder, final BookDragView bookDragView,
            final boolean removeFolderView) {
        if (folderView != null && folderView.getVisibility() == View.VISIBLE) {
            hideSearchBar();
            bottomBarView.setVisibility(View.INVISIBLE);
            // The dragged book is handed to the shelf grid before the folder starts sliding away,
            // so the drag continues on the main shelf.
            prepareFolderDrag(bookHolder, bookDragView);
            AnimationHelper.startFade(bottomBarView, 1.0f, 0, animDuration, false, null);
            AnimationHelper.startTranslateWithTypes(contentLayout, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                    animDuration, new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                            folderAnimating = true;
                            BookshelfItemManager.getInstance().setShelfMode(shelfMode);
                            showBlurBackground(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            folderView.setVisibility(View.INVISIBLE);
                            folderAnimating = false;
                            removeEmptyFolder(bookHolder);

                            onFolderClosed();

                            // Removing the folder view is posted to the handler so it runs after
                            // this animation callback has returned rather than inside it.
                            if (removeFolderView) {
                                IreaderApplication.getInstance().getHandler()
                                        .post(new Runnable() {

                                            @Override
                                            public void run() {
                                                removeFolderView();
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    public void switchShelfMode(ShelfMode status, BookImageView bookView,
            AnimationCallback listener) {
        // The last-click time is reset before and after the switch so a click that arrives during
        // the mode change is not rejected as a repeat.
        Util.resetLastClickTime();
        if (status == ShelfMode.Normal) {
            resetToNormal(listener);
        } else if (status == ShelfMode.Eidt_Drag) {
            // From Edit_Normal only the mode changes and the selection is kept; from Normal the
            // pressed book is selected and the edit bar shown; when already in Eidt_Drag only the
            // header is refreshed.
            if (shelfMode == ShelfMode.Edit_Normal) {
                enterDragMode();
            } else if (shelfMode == ShelfMode.Normal) {
                startDragging(bookView);
            }
            refreshHeadParent();
        } else if (status == ShelfMode.Edit_Normal) {
            enterEditMode(bookView);
            if (shelfDataHolder != null && shelfAdapter != null) {
                shelfAdapter.notifyDataSetChanged();
            }
            refreshHeadParent();
        }
        Util.resetLastClickTime();
    }

    private void enterDragMode() {
        setShelfMode(ShelfMode.Eidt_Drag);
    }

    private void resetToNormal(AnimationCallback listener) {
        hideMoveToFolderView(true, listener);
        hideFolder(null, null);
        refreshShelf();
        // Edit bars are hidden here only when the shelf holds no books.
        if (BookshelfSyncManager.getInstance().getShelfCount() == 0) {
            hideEditBars(null, false);
        }
    }

    private void startDragging(BookImageView bookView) {
        if (bookView != null) {
            setShelfMode(ShelfMode.Eidt_Drag);
            selectBookView(bookView);
            enterEditBar();
        }
    }

    private void enterEditMode(BookImageView bookView) {
        // From Normal a null bookView leaves the mode unchanged and skips setting edit mode on the
        // grids; from Eidt_Drag the mode goes back without reselecting anything.
        if (shelfMode == ShelfMode.Normal) {
            if (bookView == null) {
                return;
            }
            setShelfMode(ShelfMode.Edit_Normal);
            selectBookView(bookView);
            enterEditBar();
        } else if (shelfMode == ShelfMode.Eidt_Drag) {
            setShelfMode(ShelfMode.Edit_Normal);
        }

        gridShelf.setEditMode(true);
        // The open folder page is put into edit mode too, so its books show selection state like
        // the main grid.
        if (folderPager != null && folderPager.getVisibility() == View.VISIBLE
                && folderPager.findViewById(folderPager.getCurrentItem()) != null) {
            ViewGridFolder viewGridFolder = (ViewGridFolder) folderPager
                    .findViewById(folderPager.getCurrentItem());
            viewGridFolder.setEditMode(true);
        }
    }

    private void updateSelectAllText() {
        if (selectAllText != null) {
            if (shelfMode == ShelfMode.Edit_Normal
                    || shelfMode == ShelfMode.Eidt_Drag) {
                selectAllText.setVisibility(View.VISIBLE);
                FolderBookAdapter adapter = getCurrentFolderAdapter();
                // Without a current folder adapter the label keeps its previous text and only its
                // visibility changes.
                if (adapter != null) {
                    if (adapter.isAllSelected()) {
                        selectAllText.setText(R.string.public_cancel_select_all);
                    } else {
                        selectAllText.setText(R.string.public_select_all);
                    }
                }
            } else {
                selectAllText.setVisibility(View.GONE);
            }
        }
    }

    private void refreshFolderSelection() {
        ViewGridFolder folderGrid = getCurrentFolderGrid();
        if (folderGrid == null) {
            return;
        }

        // Selection text and count are refreshed only while the folder grid is on screen.
        if (folderGrid != null && folderGrid.isShown()) {
            updateSelectAllText();
            refreshMoveSelectedCount(folderGrid.getSelectedCount());
        }
    }

    private void enterEditBar() {
        // This registration is paired with the removal in exitEditMode; it keeps the selected
        // count shown in the bottom bar current.
        BookshelfItemManager.getInstance().addListener(bookshelfListener);
        showBottomMenu();
        refreshEditTitle();
        refreshFolderSelection();
        refreshShelf();
    }

    private void markNewChapter(String filename, boolean isNew) {
        if (filename != null && !filename.equals("")) {
            if ((gridShelf != null) && gridShelf.isShown()) {
                int start = gridShelf.getFirstVisiblePosition();
                int end = gridShelf.getLastVisiblePosition();
                BookImageView bookView;
                // The loop covers every attached child, end - start + 1 of them; positions 12 to
                // 20 give nine children at indices 0 to 8.
                for (int i = 0; i <= end - start; i++) {
                    bookView = (BookImageView) gridShelf.getChildAt(i);
                    boolean refresh = markBookViewNewChapter(bookView, filename, isNew);
                    if (refresh) {
                        break;
                    }
                }
            }

            // The folder grid is scanned as well because the same book may be visible there while
            // the folder covers the shelf; with no current folder page the method returns.
            if ((folderView != null) && folderView.isShown()) {
                ViewGridFolder folderGrid = getCurrentFolderGrid();
                if (folderGrid == null) {
                    return;
                }
                int start = folderGrid.getFirstVisiblePosition();
                int end = folderGrid.getLastVisiblePosition();
                BookImageView bookView;
                for (int i = 0; i <= end - start; i++) {
                    bookView = (BookImageView) folderGrid.getChildAt(i);

                    boolean refresh = markBookViewNewChapter(bookView, filename, isNew);
                    if (refresh) {
                        break;
                    }
                }

            }
        }
    }

    private boolean markBookViewNewChapter(BookImageView bookView, String filename, boolean isNew) {
        if (bookView == null) {
            return false;
        }
        boolean refresh = false;
        if (bookView.isFolder) {
            // A folder checks at most its first four books; a folder of 7 scans indices 0 to 3 and
            // one of 2 scans 0 and 1, so a match past the fourth book is never marked.
            int end = 4;
            if (bookView.getBookCount() <= 4) {
                end = bookView.getBookCount();
            }
            for (int j = 0; j < end; j++) {
                refresh = markHolderNewChapter(bookView, filename, isNew, j);
                if (refresh) {
                    break;
                }
            }
        } else {
            refresh = markHolderNewChapter(bookView, filename, isNew, 0);
        }
        return refresh;
    }

    private boolean markHolderNewChapter(BookImageView bookView, String filename, boolean isNew,
            int j) {
        boolean refresh;
        ShelfBook holder = bookView.getBookHolder(j);
        if ((holder == null) || TextUtils.isEmpty(holder.uuid)) {
            return false;
        }
        // Returning true on the first uuid match lets every caller stop scanning, so only one view
        // per grid is updated for a given filename.
        if (holder.uuid.equals(filename)) {
            refresh = true;
            // The update and read status are reloaded from the database for this book only, so a
            // match refreshes its badge even when isNew is false.
            BookStatus bookStatus = DBAdapter.getInstance().initState(holder.uuid);
            holder.bookDetail.updateStatus = bookStatus.updateStatus;
            holder.bookDetail.readStatus = bookStatus.readStatus;
            BookCoverDrawable drawable = bookView.getCoverAt(j);
            // When slot j has no cover drawable, the cover at index 10 is tried instead, and the
            // online flag is set only when isNew is true.
            if (drawable == null) {
                drawable = bookView.getCoverAt(10);
            }
            if (drawable != null && isNew) {
                drawable.setOnline(true);
            }
            bookView.postInvalidate();
        } else {
            refresh = false;
        }
        return refresh;
    }

    /**
     * 书架是否被文件夹覆盖
     */
    public boolean isFolderShown() {
        return folderView != null && folderView.isShown();
    }

    /**
     * 书架文件夹的内容是否显示
     */
    public boolean isFolderGridShown() {
        ViewGridFolder folderGrid = getCurrentFolderGrid();
        return folderGrid != null && folderGrid.innerGrid != null
                && folderGrid.innerGrid.isShown();
    }

    /**
     * 搜索栏是否显示
     */
    public boolean isSearchBarShown() {
        return editBar != null && editBar.getVisibility() == View.VISIBLE;
    }

    public boolean isAnyGridShown() {
        if ((gridShelf != null) && (gridShelf.innerGrid != null)
                && gridShelf.innerGrid.isShown()) {
            return true;
        }
        ViewGridFolder folderGrid = getCurrentFolderGrid();
        if ((folderGrid != null) && (folderGrid.innerGrid != null)
                && folderGrid.innerGrid.isShown()) {
            return true;
        }
        return false;
    }

    public void setFolderDismissListener(FolderDismissListener listener) {
        folderDismissListener = listener;
    }

    private void setShelfMode(ShelfMode mode) {
        shelfMode = mode;
        BookshelfItemManager.getInstance().setShelfMode(shelfMode);
    }

    private BookshelfGridAdapter shelfAdapter;

    private void removeEmptyFolder(ShelfBook bookHolder) {
        if (bookHolder != null) {
            // The folder is deleted only when it no longer holds books, and the shelf is reloaded
            // so the grid reflects that.
            DBAdapter.getInstance().deleteFolderIfIsEmpty(bookHolder.fileSuffix);// 删除空文件夹
            refreshShelf();
            final ViewTreeObserver observer = gridShelf.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the folder-mode reset and dismiss
                    // callback run once, on the first draw after the reload.
                    observer.removeOnPreDrawListener(this);

                    // 把是否从文件夹的状态切换回来
                    gridShelf.folderMode = false;
                    if (folderDismissListener != null) {
                        folderDismissListener.onFolderDismiss(2);
                    }
                    return true;
                }
            });
        }
    }

    private void prepareFolderDrag(ShelfBook bookHolder, BookDragView bookDragView) {
        if (bookHolder != null && bookDragView != null) {
            // The shelf type is written for the record keyed by addTime before the drag view is
            // attached to the main grid.
            DBAdapter.getInstance().updateShelftype(bookHolder.addTime, 4);
            gridShelf.setFolderInfo(bookHolder, bookDragView);
            bookDragView.toGridShelf = true;
        }
    }

    private void selectBookView(BookImageView bookView) {
        if (bookView == null) {
            return;
        }
        int length;
        if (bookView.isFolder) {
            // Selecting a folder selects every book stored in it, not only the covers drawn on its
            // view; null entries are skipped.
            CopyOnWriteArrayList<ShelfBook> holders = BookshelfSyncManager.getInstance()
                    .getFolderBooks(bookView.folderName);
            length = (holders != null ? holders.size() : 0);
            for (int i = 0; i < length; i++) {
                ShelfBook bookholder = holders.get(i);// 循环遍历文件夹 中的书籍选中
                if (bookholder != null)
                    BookshelfItemManager.getInstance().addBook(bookholder);
            }
        } else {
            ShelfBook holder = bookView.getBookHolder(0);
            if (holder != null)
                BookshelfItemManager.getInstance().addBook(holder);
        }

    }

    private boolean allSelected = false;
    private BookshelfItemManager.BookCountListener bookshelfListener = new BookshelfItemManager.BookCountListener() {

        @Override
        public void onCountChanged(int count) {
            updateSelectedCount();
        }
    };

    private void exitEditMode(AnimationCallback listener) {
        allSelected = false;
        updateSelectAllTitle(allSelected);
        // The count listener is removed before clearBooks, so clearing the selection below does
        // not reach updateSelectedCount through it.
        BookshelfItemManager.getInstance().removeListener(bookshelfListener);
        if (bottomLayout != null) {
            BookSHUtil.removeFromParent(bottomLayout);
            bottomLayout = null;
        }
        removeFolderView();
        // The mode is set back to Normal before the refresh so the shelf redraws without edit
        // state.
        setShelfMode(ShelfMode.Normal);
        gridShelf.setEditMode(false);
        BookshelfItemManager.getInstance().clearBooks();
        refreshShelf();

        if (listener != null) {
            listener.onEnd();
        }
        refreshHeadParent();
    }

    private void showBottomMenu() {
        // The bottom bar is inflated once and added over the activity content at the bottom; later
        // calls only re-show it when INVISIBLE and do nothing when it is already VISIBLE.
        if (bottomLayout == null) {
            LayoutInflater inflater = (LayoutInflater) APP.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.bookshelf_bottom_linearlayout, null, false);
            bottomLayout = (BottomRelativeLayout) view.findViewById(R.id.bottom_ll);
            bottomLayout.setIBottomClickListener(menuClickListener);
            Resources resources = getResources();
            int height = resources
                    .getDimensionPixelSize(R.dimen.bookshelf_bottom_menu_height);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM);
            getActivity().addContentView(view, params);
            updateSelectedCount();
            // The bar slides up from one full height below its place to its resting position over
            // animDuration2.
            AnimationHelper.startTranslateWithTypes(bottomLayout, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    animDuration2, null);
        } else if (bottomLayout.getVisibility() == View.INVISIBLE) {
            bottomLayout.setVisibility(View.VISIBLE);
            AnimationHelper.startTranslateWithTypes(bottomLayout, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    animDuration2, null);
        }
    }

    private ViewGridFolder getCurrentFolderGrid() {
        if (folderPager == null) {
            return null;
        }
        // Folder pages are looked up by an id equal to the current item index; the fragment
        // reference is set on every lookup.
        ViewGridFolder folderGrid = (ViewGridFolder) folderPager.findViewById(folderPager
                .getCurrentItem());
        if (folderGrid != null) {
            folderGrid.setBookShelfFragment(this);
        }
        return folderGrid;
    }

    private FolderBookAdapter getCurrentFolderAdapter() {
        ViewGridFolder viewFolder = getCurrentFolderGrid();
        if (viewFolder != null) {
            return (FolderBookAdapter) viewFolder.getAdapter();
        }
        return null;
    }

    /**
     * 滚到最后一条Item
     */
    public void scrollToLastItem() {
        gridShelf.scrollToItem(gridShelf.getChildCount() - 1, 0);
    }

    /**
     * 获取头部各Item的高度
     */
    public int getShelfHeadOffset() {
        return headParent.getSignLayoutHeight();
    }

    /**
     * 书架头部是否在顶部，如果是，处于在顶部，是否完全显示
     */
    public boolean isShelfHeadAtTop() {
        boolean isShelfHeadHidden = false;
        // When the header is fully pulled down it starts scrolling back and false is returned;
        // true comes back only when scrollY is exactly 0.
        if (headParent.getScrollY() == -ViewShelfHeadParent.signLayoutHeight) {
            headParent.animateScrollTo(0);
        } else if (headParent.getScrollY() == 0) {
            isShelfHeadHidden = true;
        }
        return isShelfHeadHidden;
    }

    /**
     * 书架头部各Item是否在滚动中，是否显示出来
     */
    public boolean isShelfHeadScrolling() {
        int scrollY = headParent.getScrollY();
        // With a signLayoutHeight of 200, scrollY -120 is scrolling, while -200 (fully open) and 0
        // (closed) are not.
        return scrollY < 0 && scrollY != -ViewShelfHeadParent.signLayoutHeight;
    }

    private boolean sorting = false;


    private void endOpenBookAnim(final boolean isExitBook, final boolean isOverState) {
        if (openBookView == null) {
            return;
        }
        // Without a first point there is nothing to animate back, so the view is released at once.
        if (!openBookView.isFirstPointSetted()) {
            releaseOpenBookView();
        } else {
            openBookView.endAnim(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    releaseOpenBookView();
                    // The notification dialog is offered only when a book has just been closed,
                    // and only after the closing animation ends.
                    if (isExitBook) {
                        NotificationSwitchManager.tryShowDialog(getActivity(), isOverState);
                    }
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            }, dragInfo);
        }
    }

    private void showSortMenu() {
        if (sortMenuItems == null) {
            sortMenuItems = IMenu.initBookShelSortfMenu();
        }
        if (subDialog == null) {
            final View sortRootView = View.inflate(getActivity(), R.layout.bookshelf_menu_sort,
                    null);
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                sortRootView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
            } else {
                sortRootView.setBackgroundResource(R.drawable.pop_list_shadow);
            }
            BSCircleTagTextView sortByTime = (BSCircleTagTextView) sortRootView
                    .findViewById(R.id.bookshelf_sort_by_time);
            BSCircleTagTextView sortByName = (BSCircleTagTextView) sortRootView
                    .findViewById(R.id.bookshelf_sort_by_name);
            BSCircleTagTextView sortByFolder = (BSCircleTagTextView) sortRootView
                    .findViewById(R.id.bookshelf_sort_by_folder);
            BSCircleTagTextView sortByLocal = (BSCircleTagTextView) sortRootView
                    .findViewById(R.id.bookshelf_sort_by_local);
            // The tags are the sort-mode values each entry stands for, and each view compares its
            // tag with the saved mode through setSortMode.
            sortByTime.setTag(3);
            sortByName.setTag(1);
            sortByFolder.setTag(2);
            sortByLocal.setTag(4);
            int mode = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            int defaultColor = Util.getNightColor(ThemeManager.getInstance().getColor(R.color.color_A6222222));
            sortByTime.setTextColor(defaultColor);
            sortByName.setTextColor(defaultColor);
            sortByFolder.setTextColor(defaultColor);
            sortByLocal.setTextColor(defaultColor);
            sortByTime.setSortMode(mode);
            sortByName.setSortMode(mode);
            sortByFolder.setSortMode(mode);
            sortByLocal.setSortMode(mode);
            sortByTime.setOnClickListener(sortClickListener);
            sortByName.setOnClickListener(sortClickListener);
            sortByFolder.setOnClickListener(sortClickListener);
            sortByLocal.setOnClickListener(sortClickListener);
            subDialog = ZYDialog.newDialog(getActivity())
                    .setGravity(Gravity.CENTER)
                    .setWindowWidth(PluginRely.getDisplayWidth() - Util.dipToPixel(getResources(), 20) * 2)
                    .setRootView(sortRootView)
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                            // Only the key-up of the menu key closes the dialog, so the press that
                            // opened it does not immediately close it.
                            if (subDialog != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU && KeyEvent.ACTION_UP == event.getAction()) {
                                subDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    }).create();
            // Clearing subDialog on dismiss makes the next showSortMenu rebuild the view, so
            // colors and the marked mode follow the current night setting and saved sort mode.
            subDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    subDialog = null;
                }
            });
        }
        subDialog.show();
    }

    private void handleMenuItem(MenuItem item) {
        // The sorting flag drops repeat taps while a sort is in progress; it is set here and is
        // not cleared in this method.
        if (sorting) {
            return;
        }
        sorting = true;
        progressDialogHelper.showDialog(
                APP.getString(R.string.barcode_processing), false, null);
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        // Menu ids map to sort modes and event tags as 1 to 1 with tag 2, 2 to 2 with tag 3, 3 to
        // 4 with tag 4, and 4 to 3 with tag 1; the saved sort mode always equals the value passed
        // to sortBooks.
        switch (item.mId) {
            case 1:
                map.put("tg", "2");
                sortBooks(1);
                ConfigMgr.getInstance().getReadConfig()
                        .setBookShelfSortMode(1);
                break;
            case 2:
                map.put("tg", "3");
                sortBooks(2);
                ConfigMgr.getInstance().getReadConfig()
                        .setBookShelfSortMode(2);
                break;
            case 3:
                map.put("tg", "4");
                sortBooks(4);
                ConfigMgr.getInstance().getReadConfig()
                        .setBookShelfSortMode(4);
                break;
            case 4:
                map.put("tg", "1");
                sortBooks(3);
                ConfigMgr.getInstance().getReadConfig()
                        .setBookShelfSortMode(3);
                break;
            // An unknown id sorts nothing, yet the progress dialog is already showing and the
            // event is still sent with an empty map.
            default:
                break;
        }
        BEvent.event("mu04", map);
    }

    FolderPagerAdapter folderPagerAdapter;

}
