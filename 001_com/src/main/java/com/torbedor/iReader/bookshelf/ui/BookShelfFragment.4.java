package com.torbedor.iReader.bookshelf.ui;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.sign.ReadTimeListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import animation.AnimationHelper;
import listener.FolderCallback;
import listener.StartupIntentHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter>
        implements ReadTimeListener {
    FolderPagerAdapter folderPagerAdapter;

    /**
     * These are computed once when the class loads, from the application context.
     */
    private static final int gridPaddingSmall = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int gridPaddingMedium = Util.dipToPixel2(APP.getAppContext(), 10);


    private RelativeLayout dragLayout;
    private OpenBookView openBookView;
    private BookShelfFrameLayout folderView;
    private BookShelfFrameLayout dragBottomFrame;
    private TextView countTextView;
    private TextView selectAllText;
    private TextView folderNameText;
    private EditText searchEditText;
    private View clearSearchView;
    private ArrayList<String> classNameList;
    private TextView titleText;
    private String currentFolderId;
    private LinearLayout editBar;
    private LinearLayout contentLayout;
    private View contentView;
    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridShelf;

    private boolean skipAddFolderDialog;
    private boolean isHidingMoveToFolder;

    private View bottomBarView;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout bottomLayout2;

    private GuideManager guideHelper;

    private StartupIntentHelper decorProvider;

    private int editBarHeight;

    private FolderViewPager folderPager;


    private ZYToolbar toolbar;
    private LinearLayout editBarLayout;

    protected ZYDialog mainDialog;
    protected ZYDialog subDialog;

    private FrameLayout bgLayout;
    private FrameLayout rootLayout;

    private ImageView blurView;
    private View dimView;

    private long animDuration = 250L;
    private long animDuration2 = 150L;

    /**
     * Normal hides the selection count. Any other mode shows it.
     */
    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag;
    }

    public ShelfMode shelfMode = ShelfMode.Normal;

    private ProgressDialogHelper progressDialogHelper;

    private boolean isFolderShown = false;
    private int dragOffsetX;
    private PlayTrendsView playTrendsView;
    private boolean isBarAnimating = false;

    private android.view.MenuItem editMenuItem;
    private android.view.MenuItem sortMenuItem;
    private ArrayList<MenuItem> sortMenuItems = null;
    protected WindowControl windowControl;

    private TitleBar titleBar;

    private FolderCallback folderCallback = new FolderCallback() {
        @Override
        public void onClassSelected(String className) {
            switchFolderClass(className);
        }
    };

    private FolderBookAdapter.SelectionListener adapterListener = new FolderBookAdapter.SelectionListener() {
        @Override
        public void onItemSelected(int index, boolean selected) {
            onFolderBookSelected(index, selected);
        }
    };

    /**
     * In Normal mode the count is hidden. Otherwise a count of zero or less shows the plain label,
     * and a positive count shows the numbered one.
     */
    private void refreshSelectedCount(int fs) {
        if (countTextView != null) {
            if (shelfMode == ShelfMode.Normal) {
                countTextView.setVisibility(View.GONE);
            } else {
                countTextView.setVisibility(View.VISIBLE);
                countTextView.setText(fs <= 0 ? getResources().getString(R.string.selected_book) : getResources().getString(R.string.fold_selected_num, fs));
            }

        }

        updateSelectAllText();

    }

    /**
     * The move panel title is updated only while that panel is visible.
     */
    private void refreshMoveSelectedCount(int fs) {
        if (dragBottomFrame != null && dragBottomFrame.getVisibility() == View.VISIBLE) {
            if (null != titleText) {
                titleText.setText(fs <= 0 ? getResources().getString(R.string.selected_book) : getResources().getString(R.string.fold_selected_num, fs));
            }
        }

    }

    /**
     * onEnd is called once the move panel has been removed, from hideMoveToFolderView.
     */
    interface AnimationCallback {
        void onStart2();

        void onEnd();

    }

    public void showFolder(String className) {

        bottomBarView = folderView.findViewById(R.id.view_bg);

        gridShelf.setIGridFolderDismissListener();
        gridShelf.currentIndex = -1;
        gridShelf.resetDragState();
        classNameList = DBAdapter.getInstance().queryShelfItemAllClass();
        int position = 0;
        // A null className opens the first class in the list.
        if (className == null) {
            this.currentFolderId = classNameList.get(0);
        } else {
            currentFolderId = className;
            position = classNameList.indexOf(currentFolderId);
        }
        folderNameText.setText(currentFolderId);

        folderPager = (FolderViewPager) folderView.findViewById(R.id.folder_view_pager);
        folderPager.setBookShelfFragment(BookShelfFragment.this);
        if (folderPagerAdapter == null) {
            folderPagerAdapter = new FolderPagerAdapter(getActivity(), classNameList);
        } else {
            folderPagerAdapter.updateFolderNames(classNameList);
        }
        folderPager.setAdapter(folderPagerAdapter);
        // Page 0 is refreshed directly because selecting the page the pager already shows raises
        // no page-selected callback. The listener is also attached only after setCurrentItem.
        if (position == 0) {
            refreshFolderView();
        }
        folderPager.setCurrentItem(position);
        folderPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                folderNameText.setText(classNameList.get(position));
                refreshFolderView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Under time sort an open folder is rebuilt from the first class, since showFolder with null
     * selects index 0.
     */
    private void refreshTimeSortFolder() {
        if (BookSHUtil.isTimeSort() && folderView != null && folderView.getVisibility() == View.VISIBLE) {
            showFolder((String) null);
        }
    }

    private void renameFolder() {
        String className = searchEditText.getText().toString().trim();
        // An empty or unchanged name is ignored without notice. A duplicate is also ignored, after
        // the check has shown its toast.
        if (TextUtils.isEmpty(className) || className.equals(currentFolderId) || checkFolderNameDuplicate(className)) {
            return;
        }
        // The list, the label and both tables are updated while currentFolderId still holds the
        // old name. Both DB updates look rows up by that old name, so it is reassigned only
        // afterwards.
        int index = classNameList.indexOf(currentFolderId);
        classNameList.set(index, className);
        folderNameText.setText(className);
        DBAdapter.getInstance().updateShelfClassByClass(currentFolderId, className);
        DBAdapter.getInstance().updateClass(currentFolderId, className);
        currentFolderId = className;
        ViewGridFolder foldView = getCurrentFolderGrid();
        foldView.setmClassName(className);
        switchFolderClass(currentFolderId);

    }

    /**
     * Returns true and shows a toast when the name belongs to a shelf-type folder, equals the
     * "without category" label, or equals any stored class. The comparison is exact and
     * case-sensitive.
     */
    private boolean checkFolderNameDuplicate(String className) {
        String withOutCategory = getResources().getString(R.string.bookshelf__general__without_category);
        if (DBAdapter.isFolderTypeBookShelf(className) || className.equals(withOutCategory)) {
            APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
            return true;
        }

        LinkedList<String> classify = DBAdapter.getInstance().queryAllClassfy();
        for (int i = 0; i < classify.size(); i++) {
            if (className.equals(classify.get(i))) {
                APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
                return true;
            }
        }
        return false;
    }

    /**
     * The main grid is scrolled to the top only under time sort. The current folder grid is
     * scrolled whenever it exists.
     */
    private void scheduleScrollToTop(long delayMillis) {
        Handler handler = getHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BookSHUtil.isTimeSort()) {
                    gridShelf.smoothScrollToPosition(0);
                }

                ViewGridFolder foldView = getCurrentFolderGrid();
                if (foldView != null) {
                    foldView.smoothScrollToPosition(0);
                }
            }
        }, delayMillis);
    }


    private void showMoveToFolder(int onShelf) {

        initFolderOnlyView();
        updateFolderTopMargin();

        Cursor folderAll;
        String name = findSameBookClass();
        // No common class means the selection is empty, mixed or spread over folders, so every row
        // of this type is offered.
        if (TextUtils.isEmpty(name)) {
            String sql = "select * from shelfitem where shelfItemType == 2 order by shelfItemOrder";
            folderAll = DBAdapter.getInstance().execRawQuery(sql);
        } else if (DBAdapter.isFolderTypeBookShelf(name)) {
            // These fixed class names are left out of the destination list when the selected books
            // share a shelf-type class. The literals must match the stored shelfItemClass values
            // exactly.
            String sql = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '全部分类' and shelfItemClass != '全部图书' and shelfItemClass != '书架' order by shelfItemOrder";
            folderAll = DBAdapter.getInstance().execRawQuery(sql);
        } else {
            // quotes in the class name are doubled so the literal stays intact
            String sql = "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '" + name.replace("'", "''")
                    + "' order by shelfItemOrder";
            folderAll = DBAdapter.getInstance().execRawQuery(sql);
        }


        // When the query returns null the panel is not shown at all.
        if (folderAll != null) {
            ViewGridMoveToFolder foldOnlyGridView = (ViewGridMoveToFolder) dragLayout
                    .findViewById(R.id.floder_only_grid_view);
            // True when there is no common class or the common class is an ordinary folder. In the
            // slide-in code, false together with zero rows opens the add-folder dialog.
            boolean b = TextUtils.isEmpty(name) || !DBAdapter.isFolderTypeBookShelf(name);
            BookshelfFolderAdapter folderOnlyGridAdpater = new BookshelfFolderAdapter(APP.getAppContext(), foldOnlyGridView, folderAll, b);
            foldOnlyGridView.setAdapter(folderOnlyGridAdpater);

            // The frame is attached to the activity content only while it has no parent, so
            // repeated calls never add it twice.
            if (dragBottomFrame.getParent() == null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
                getActivity().addContentView(dragBottomFrame, lp);
            }

            foldOnlyGridView.setOnItemClickListener(itemClickListener);
            showMoveToFolderView(b, folderAll.getCount());
        }
    }


    /**
     * isFolderShown and the cache are cleared at once. Detaching and nulling the field are posted,
     * so openBookView still refers to the view until that runnable runs.
     */
    private void releaseOpenBookView() {
        isFolderShown = false;
        openBookView.clearCache();
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                BookSHUtil.removeFromParent(openBookView);
                openBookView = null;
            }
        });
    }

    /**
     * Returns the fileSuffix that all selected books share, or null. For example, suffixes {A, A}
     * give A, {A, B} give null, and an empty selection gives null. Any shelf-type suffixes count
     * as the same, and the first one seen is kept. A shelf-type suffix mixed with an ordinary one
     * gives null.
     */
    private String findSameBookClass() {
        Collection<ShelfBook> bookilrt = BookshelfItemManager.getInstance().getBookHolderMap().values();
        String suffix = null;
        for (ShelfBook bookilst : bookilrt) {
            if (suffix == null) {
                suffix = bookilst.fileSuffix;
                continue;
            }
            if (DBAdapter.isFolderTypeBookShelf(suffix)) {
                if (!DBAdapter.isFolderTypeBookShelf(bookilst.fileSuffix)) {
                    suffix = null;
                    break;
                }
            } else {
                if (DBAdapter.isFolderTypeBookShelf(bookilst.fileSuffix)) {
                    suffix = null;
                    break;
                } else {
                    if (!suffix.equals(bookilst.fileSuffix)) {
                        suffix = null;
                        break;
                    }
                }
            }

        }
        return suffix;
    }


    private void showMoveToFolderView(final boolean isShelf, final int folderCount) {
        ensureBlurView();

        // Reset on every show so that an earlier suppression does not block the dialog for this
        // one.
        skipAddFolderDialog = false;

        dragBottomFrame.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);

        captureBlurBackground(); // 截取模糊背景
        showBlurBackground(true); // 显示模糊背景做为Folder的背景

        AnimationHelper.startFade(contentView, 0F, 1F, animDuration, Boolean.valueOf(false),
                null);

        AnimationHelper.startFade(blurView, 0F, 1F, animDuration, Boolean.valueOf(false),
                null);

        AnimationHelper.startTranslateWithTypes(dragLayout, Animation.RELATIVE_TO_SELF,
                0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, animDuration, new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                        refreshMoveSelectedCount(BookshelfItemManager.getInstance()
                                .getBookCount());
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // The add-folder dialog opens only at the end of the slide-in, and only
                        // when no rows were found and isShelf is false. It also stays closed when
                        // a hide started meanwhile (isHidingMoveToFolder) or when
                        // skipAddFolderDialog was set after the reset above.
                        if (folderCount == 0 && !isShelf
                                && !isHidingMoveToFolder && !skipAddFolderDialog) {
                            showAddFolderDialog(getActivity());
                        }
                    }
                });
    }

    @SuppressLint("InflateParams")
    private void createFolderView() {
        ensureBlurView();

        if (getActivity() != null) {
            ViewGroup group = decorProvider == null ? null : decorProvider.getContainerView();
            if (group == null) {
                group = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            // Inflated without a parent, so its layout params come only from
            // updateFolderLayoutParams below and must be set before addView.
            folderView = (BookShelfFrameLayout) LayoutInflater.from(APP.getAppContext()).inflate(
                    R.layout.bookshelf_folder_layout, null);
            folderView.setClipToPadding(false);

            selectAllText = (TextView) folderView.findViewById(R.id.tv_folder_select_all);
            selectAllText.setOnClickListener(selectAllClickListener);
            selectAllText.setTextColor(ColorStateList.valueOf(getResources().getColor(
                    R.color.white_selector)));
            folderNameText = (TextView) folderView.findViewById(R.id.tv_folder_name);
            folderNameText.setOnClickListener(selectAllClickListener);
            searchEditText = (EditText) folderView.findViewById(R.id.etv_folder_name);
            searchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editBar = (LinearLayout) folderView.findViewById(R.id.ll_folder_name);
            clearSearchView = folderView.findViewById(R.id.iv_folder_name);
            folderView.setmIClickShadowAreaListener(dragCallback);
            countTextView = (TextView) folderView.findViewById(R.id.title_selected_books);
            countTextView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight));

            // With a transparent status bar, the count text is pushed down by the status bar
            // height so it stays below it.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                countTextView.setPadding(countTextView.getPaddingLeft(), Util.getStatusBarHeight(),
                        countTextView.getPaddingRight(), countTextView.getPaddingBottom());
            }

            contentLayout = (LinearLayout) folderView.findViewById(R.id.bookshelf_folder_ll);

            updateFolderLayoutParams();
            group.addView(folderView);
            refreshSelectedCount(BookshelfItemManager.getInstance().getBookCount());
        }
    }

    /**
     * The panel hugs the bottom and wraps its content. The top margin (60dp in multi-window mode,
     * 120dp otherwise) caps how high it can reach.
     */
    private void updateFolderLayoutParams() {
        if (contentLayout != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            lp.topMargin = Util.dipToPixel(APP.getAppContext(),
                    APP.isInMultiWindowMode ? 60 : 120);
            contentLayout.setLayoutParams(lp);
        }
    }

    private void showFolderView() {
        folderView.setVisibility(View.VISIBLE);
        bottomBarView.setVisibility(View.VISIBLE);

        captureBlurBackground(); // 截取模糊背景
        showBlurBackground(true); // 显示模糊背景做为Folder的背景

        AnimationHelper.startFade(bottomBarView, 0F, 1F, animDuration, Boolean.valueOf(false),
                null);
        AnimationHelper.startFade(blurView, 0F, 1F, animDuration, Boolean.valueOf(false),
                null);
        AnimationHelper.startTranslateWithTypes(contentLayout, Animation.RELATIVE_TO_SELF,
                0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, animDuration, new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                        updateSelectAllText();
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // The page is looked up by a view id equal to its pager index. If that
                        // page is not created yet, its listeners are not wired on this show.
                        ViewGridFolder viewGridFolder = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
                        if (viewGridFolder != null) {
                            viewGridFolder.setBookShelfFragment(BookShelfFragment.this);
                            viewGridFolder.setiNotifyListener(folderCallback);
                            viewGridFolder.setIDismissFolderLitener(dismissFolderListener);
                            viewGridFolder.setmILongClickListener(bookLongClickListener);

                            viewGridFolder.setOnBookItemClickListener(bookClickListener);
                            // Edit mode is taken from the item manager's mode, not from shelfMode.
                            viewGridFolder.setEditMode(BookshelfItemManager.getInstance().getShelfMode() == ShelfMode.Edit_Normal);
                            FolderBookAdapter folderBookAdapter = (FolderBookAdapter) viewGridFolder.getAdapter();
                            folderBookAdapter.setSelectionListener(adapterListener);
                        }
                    }
                });

        updateSelectAllText();
    }

    private void enterFolderNameEdit() {
        if (!isFolderGridShown()) {
            final String name = folderNameText.getText().toString();
            searchEditText.setText(name);
            selectAllText.setVisibility(View.GONE);
            folderNameText.setVisibility(View.INVISIBLE);
            editBar.setVisibility(View.VISIBLE);
            AnimationHelper.startScale(editBar, 0.0F, 1.0F, 1.0F, 1.0F, 200L, Boolean.valueOf(true),
                    new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            // Focus and text setup wait until the scale-in has finished and the
                            // view has been laid out.
                            searchEditText.post(new Runnable() {
                                @Override
                                public void run() {
                                    contentLayout.setOnClickListener(selectAllClickListener);
                                    searchEditText.setFocusableInTouchMode(true);
                                    searchEditText.requestFocus();
                                    final String v = searchEditText.getText() == null ? "" : searchEditText.getText().toString();
                                    // Existing text is cut to 10 characters before the input limit
                                    // is applied, so the selection covers at most 10.
                                    if (v.length() > 10) {
                                        searchEditText.setText(v.substring(0, 10));
                                    }
                                    try {
                                        Util.limitInputLength(searchEditText, 10);
                                        searchEditText.setSelection(searchEditText.getText().length());
                                        searchEditText.selectAll();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    searchEditText.setHighlightColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
                                    // The keyboard request is posted so it runs after focus has
                                    // been taken in this pass.
                                    getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            UiUtil.requestVirtualKeyboard(getActivity(),
                                                    searchEditText);
                                        }
                                    });

                                }
                            });
                        }
                    });

        }

    }

    /**
     * With goMove the bar is only made invisible for the move panel. Otherwise exitEditMode runs
     * with the callback. If the bar is not shown, edit mode is reset at once. While isBarAnimating
     * is set, nothing happens and the callback is not run.
     */
    private void hideBottomBar(final AnimationCallback exitEditCallback, final boolean goMove) {
        if (bottomLayout != null && bottomLayout.isShown()) {
            if (!isBarAnimating) {
                AnimationHelper.startTranslateWithTypes(bottomLayout, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
                        0.0F, Animation.RELATIVE_TO_SELF, 1.0F, animDuration2, new AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation arg0) {
                                isBarAnimating = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                isBarAnimating = false;
                                // Posted so the view change happens outside the animation-end
                                // callback.
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (goMove) {
                                            bottomLayout.setVisibility(View.INVISIBLE);
                                        } else {
                                            exitEditMode(exitEditCallback);
                                        }

                                    }
                                });

                            }
                        });
            }
        } else {
            resetEditMode();
        }
    }

    private void hideEditBars(final AnimationCallback exitEditCallback, final boolean goMove) {

        // The top edit bar is hidden first, then the bottom bar, and both receive the same goMove
        // choice.
        hideEditBottomBar(exitEditCallback, goMove);
        hideBottomBar(exitEditCallback, goMove);

    }

    /**
     * With goMove the top edit bar stays attached but invisible. Otherwise it is removed and its
     * menu items and title bar references are dropped, so they are rebuilt on the next entry.
     */
    private void hideEditBottomBar(final AnimationCallback exitEditCallback, final boolean goMove) {
        if (editBarLayout == null || !editBarLayout.isShown()) {
            resetEditMode();
        } else {
            if (!isBarAnimating) {
                AnimationHelper.startTranslateWithTypes(editBarLayout, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
                        0.0F, Animation.RELATIVE_TO_SELF, -1F, animDuration2,
                        new AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation arg0) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (goMove) {
                                            editBarLayout.setVisibility(View.INVISIBLE);
                                        } else {
                                            BookSHUtil.removeFromParent(editBarLayout);
                                            sortMenuItems = null;
                                            editBarLayout = null;
                                            titleBar = null;
                                        }

                                    }
                                });

                            }
                        });

                // The background fades back only while it is still attached to rootLayout.
                if (bgLayout != null && bgLayout.getParent() == rootLayout) {
                    AnimationHelper.startFade(bgLayout, 0F, 1F, animDuration2, Boolean.valueOf(true),
                            null);
                }


                if (dimView != null) {
                    dimView.setVisibility(View.VISIBLE);
                }
            }

        }
    }


    /**
     * Returns without calling the listener when the panel is absent or not shown.
     */
    private void hideMoveToFolderView(final boolean close, final AnimationCallback listener) {
        if (dragBottomFrame == null || !dragBottomFrame.isShown()) {
            return;
        }


        contentView.setVisibility(View.INVISIBLE);
        AnimationHelper.startFade(contentView, 1F, 0F, animDuration, Boolean.valueOf(false),
                null);
        AnimationHelper.startTranslateWithTypes(dragLayout, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
                1.0F, animDuration, new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                        // Set for the whole slide-out so the add-folder dialog cannot open while
                        // the panel is closing.
                        isHidingMoveToFolder = true;
                        showBlurBackground(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        isHidingMoveToFolder = false;
                        // Detaching is posted, and the listener's onEnd runs only after the frame
                        // has been removed.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                dragBottomFrame.setVisibility(View.INVISIBLE);
                                BookSHUtil.removeFromParent(dragBottomFrame);
                                if (listener != null) {
                                    listener.onEnd();
                                }
                            }
                        });
                    }
                });
    }

    private void removeDragLayout() {
        if (bottomLayout2 != null) {
            BookSHUtil.removeFromParent(bottomLayout2);
            bottomLayout2 = null;
        }
    }

    private void removeFolderView() {
        if (folderView != null) {
            BookSHUtil.removeFromParent(folderView);
            folderView = null;
        }
    }

    /**
     * Entering drag mode closes the folder and passes the dragged book along with the flag set to
     * true.
     */
    private void enterDragMode(ShelfBook bookHolder, BookDragView bookDragView) {
        exitFolderWithBook(bookHolder, bookDragView, true);
    }
}
