package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.syvetia.FeeDispatcher;
import app.mine.MineActivity;
import popup.PopupStateManager;
import shelf.FolderCallback;
import shelf.NotifyListener;
import shelf.StartupIntentHelper;
import app.trends.AudioPlayEntryUtils;
import app.voice.VoiceWaveDrawable;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppLaunchRecorder;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchManager;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailGallery;
import com.torbedor.iReader.guide.GuideChecker;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.dync.DyncPluginHelper;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.ReadTimeListener;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.iReader.voice.media.MediaListenerAdapter;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import java.util.Map;

/**
 * Shelf screen with grid, folders, edit modes and the reading-time head. It is registered as the
 * SignController listener in onCreate.
 */
public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeListener {

    /**
     * Computed once at class load from the application context, so that context must exist before
     * this class is first used.
     */
    private static final int gridPaddingSmall = Util.dipToPixel2(APP.getAppContext(), 8);

    private static final int gridPaddingMedium = Util.dipToPixel2(APP.getAppContext(), 10);

    protected WindowControl windowControl;

    private TitleBar titleBar;

    private ZYToolbar toolbar;

    private TextView selectedCountView;

    private View contentView;

    private BookShelfFrameLayout folderView;

    private BookShelfFrameLayout dragBottomFrame;

    private TextView titleText;

    private FolderViewPager folderPager;

    FolderPagerAdapter folderPagerAdapter;

    private View emptyView;

    private View refreshView;

    private OpenBookView openBookView;

    interface AnimationCallback {
        void onStart();

        void onEnd();
    }

    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    private LinearLayout editBarLayout;

    private RelativeLayout dragLayout;

    private RelativeLayout bottomContainer;

    private BottomRelativeLayout bottomLayout;

    private ViewGridBookShelf gridShelf;

    private StartupIntentHelper decorProvider;

    private ViewShelfHeadParent headParent;

    private EditText searchEditText;

    private View dimView;

    public ShelfMode shelfMode = ShelfMode.Normal;

    private TextView selectAllText;

    private FrameLayout rootLayout;

    private ReadTimeLayout readTimeLayout;

    private DigestLayout digestLayout;

    private ProgressDialogHelper progressDialogHelper;

    private boolean isFolderShown = false;

    protected ZYDialog mainDialog;

    protected ZYDialog subDialog;

    private boolean hasPendingAction;

    private boolean hasShelfChanged = false;

    private FrameLayout bgLayout;

    private ImageView iconView;

    private GuideUI guideUI;

    private android.view.MenuItem editMenuItem;

    private android.view.MenuItem sortMenuItem;

    private PlayTrendsView playTrendsView;

    private boolean canShowGuide;

    private View bookCityView;

    private View scrollHeaderView;

    private BookShelfAdapter shelfAdapter;

    private SignController readTimeManager;

    private String currentFolderId;

    private int maxToolbarOffset;

    private int editBarHeight;

    private long animDuration = 250L;

    private BookItem selectedHolder = null;

    private boolean isBookCityShown = false;

    private int animDelayMs = 0;

    private ViewGridBookShelf.DrawCompleteListener drawCompleteListener = new ViewGridBookShelf.DrawCompleteListener() {
        @Override
        public void onDrawComplete() {
            // The listener removes itself, so it runs for the first completed draw only.
            gridShelf.setIdrawCompleteListener(null);
        }
    };

    private void initGridShelf() {
        // The grid fills its parent (-1 is MATCH_PARENT). It fits as many columns as its width
        // allows (-1 is AUTO_FIT) and stretches column width (2). Overscroll is disabled (2 is
        // OVER_SCROLL_NEVER). headParent must exist before this runs.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        gridShelf = new ViewGridBookShelf(getActivity());
        gridShelf.setLayoutParams(layoutParams);
        gridShelf.setCacheColorHint(0);
        gridShelf.setClipChildren(false);
        gridShelf.setClipToPadding(false);
        gridShelf.setColumnWidth(IreaderApplication.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with));
        gridShelf.setFadingEdgeLength(0);
        gridShelf.setHorizontalSpacing(IreaderApplication.getInstance().getResources()
                .getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing));
        gridShelf.setSelector(R.color.transparent);
        gridShelf.setNumColumns(-1);
        gridShelf.setStretchMode(2);
        gridShelf.setFastScrollEnabled(false);
        gridShelf.setOverScrollMode(2);
        gridShelf.setBookShelfFragment(this);
        gridShelf.setIdrawCompleteListener(drawCompleteListener);
        gridShelf.setOnBookItemClickListener(bookClickListener);
        gridShelf.setmILongClickListener(bookLongClickListener);
        gridShelf.setScrollingCacheEnabled(false);
        gridShelf.setVerticalScrollBarEnabled(false);
        gridShelf.setHorizontalScrollBarEnabled(false);
        gridShelf.setHeadParent(headParent);
        shelfAdapter = new BookShelfAdapter(getActivity());
        gridShelf.setAdapter(shelfAdapter);
        gridShelf.setiNotifyListener(new NotifyListener() {
            @Override
            public void onNotify() {
                refreshGridState(true);
            }
        });
        headParent.addView(gridShelf, layoutParams);
    }

    private void initScrollListener() {
        APP.setPauseOnScrollListener(gridShelf, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 0 is the idle scroll state. getNumColumns() can report a non-positive
                // value before the grid is laid out, so it is checked before the two-row threshold
                // is used. With 3 columns the guide appears once the first visible position is 6
                // or more.
                if (scrollState == 0 && !PopupStateManager.getInstance().isShowing() && canShowGuide
                        && GuideChecker.needShow("guide10") && shelfMode == ShelfMode.Normal
                        && gridShelf.getNumColumns() > 0
                        && view.getFirstVisiblePosition() >= gridShelf.getNumColumns() * 2) {
                    if (guideUI == null) {
                        guideUI = new GuideUI();
                    }
                    guideUI.show(getActivity(), rootLayout, "guide10");
                }
            }

            // Keeps the header, the title bar and the background gradient in step with the grid's scroll position.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int currentTop;
                if (view.getChildAt(0) == null) {
                    currentTop = 0;
                } else {
                    currentTop = view.getChildAt(0).getTop();
                }
                if (scrollHeaderView != null) {
                    // The header moves up by the distance scrolled, and the value is clamped at 0
                    // so it never moves below its resting place. For example, a first child at top
                    // -40, first visible position 0 and header offset 0 give scroll 40 and a
                    // translation of -40.
                    int scroll = -currentTop + view.getFirstVisiblePosition() * BookImageView.itemOffsetHeight
                            + gridShelf.getHeaderOffset();
                    if (scroll < 0) {
                        scroll = 0;
                    }
                    scrollHeaderView.setTranslationY(-scroll);
                }
                // The clamp comes after the header step on purpose, so the header sees the raw
                // negative top while the toolbar sees 0 or more.
                if (currentTop < 0) {
                    currentTop = 0;
                }
                // A negative scrollY means the head is pulled down, so the toolbar is pinned at 0.
                // Otherwise it only moves while row 0 is visible and keeps its last offset after
                // that. The toolbar rises by progress times editBarHeight, which is capped at
                // maxToolbarOffset. For example, paddingTop 200, currentTop 150, editBarHeight 100
                // and maxToolbarOffset 60 give progress min(0.5, 0.6) = 0.5 and a translation of
                // -50.
                if (headParent.getScrollY() >= 0) {
                    if (firstVisibleItem == 0) {
                        float progress = Math.max(0.0F,
                                Math.min((gridShelf.getPaddingTop() - currentTop) * 1.0F / editBarHeight,
                                        maxToolbarOffset * 1.0F / editBarHeight));
                        setTitleTranslationY(-progress * editBarHeight);
                    }
                } else {
                    setTitleTranslationY(0.0F);
                }
                if (bgLayout != null) {
                    // The gradient moves up with the shelf but never further than its own height,
                    // and it never moves down.
                    int translationY = -Math.min(Math.max(0, getScrollOffset()), bgLayout.getHeight());
                    setGradientTranslationY((float) translationY);
                }
            }
        });
    }

    private void onDigestClick(View v) {
        if (v != digestLayout.getCoverView() && v != digestLayout.getContainerView()) {
            if (v == digestLayout.getRightView() || v == digestLayout.getTitleView()
                    || v == digestLayout.getLeftView() || v == digestLayout.getContentView()) {
                // These views must carry a Boolean tag, where true means the calendar card. The
                // calendar opens at location 0. A book digest opens at location 1, and only when
                // it is not the default one.
                boolean isCalendar = (Boolean) v.getTag();
                if (isCalendar) {
                    DigestData calendar = SignController.getInstance().getCalendarDigest();
                    DigestData bookDigest = SignController.getInstance().getDigestData(1);
                    openDigestFragment(bookDigest, calendar, 0);
                    reportCalendarClick();
                } else {
                    DigestData bookDigest = SignController.getInstance().getBookDigest();
                    if (bookDigest != null && !bookDigest.isDefault) {
                        DigestData calendar = SignController.getInstance().getCalendarDigest();
                        openDigestFragment(bookDigest, calendar, 1);
                        reportDigestClick(bookDigest);
                    }
                }
            }
        } else if (headParent.getScrollY() < 0) {
            readTimeManager.hideDigest();
        }
    }

    private void reportCalendarClick() {
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = "日历";
        data.page_key = "";
        data.cli_res_type = "calendar";
        data.cli_res_name = "日历";
        Util.clickEvent(data);
    }

    private void reportDigestClick(DigestData digest) {
        EventMapData data = new EventMapData();
        data.page_type = "digest";
        data.page_name = digest.mDigest;
        data.page_key = digest.mID;
        data.cli_res_type = "digest";
        data.cli_res_name = "书摘";
        Util.clickEvent(data);
    }

    private void openDigestFragment(DigestData bookDigest, DigestData calendar, int location) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("data_digest", bookDigest);
        bundle.putSerializable("data_calendar", calendar);
        bundle.putInt("location_where", location);
        // The digest screen comes from a plugin; when it cannot be created, nothing opens.
        BaseFragment digestFragment = DyncPluginHelper.createFragment(
                DyncPluginHelper.getPluginPath("pluginwebdiff_bookshelfcard") + "/DigestFragment", bundle);
        if (digestFragment != null) {
            getCoverFragmentManager().startFragment(digestFragment);
        }
    }

    public int getScrollOffset() {
        int mOffset = 0;
        // The division needs getNumColumns() to be positive. The result is full rows times
        // rowHeight, plus the part of the first row hidden above the top, plus the top padding.
        // For example, first visible 6 with 3 columns is 2 rows; with rowHeight 300 and first
        // child top -50 that gives 600 + 50 + paddingTop.
        int mScrollRows = gridShelf.getFirstVisiblePosition() / gridShelf.getNumColumns();
        View mFirstItem = gridShelf.getChildAt(0);
        if (mFirstItem != null) {
            mOffset -= mFirstItem.getTop();
        }
        return BookImageView.rowHeight * mScrollRows + mOffset + gridShelf.getPaddingTop();
    }

    private void initThemeViews() {
        applyBackground();
        addThemeView(headParent);
        addThemeView(readTimeLayout);
        addThemeView(gridShelf, "paddingBottom", R.dimen.bookshelf_content_padding_bottom);
        addThemeView(toolbar, "background", R.drawable.theme_global_view_background);
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        super.onThemeChanged(refreshAll);
        applyBackground();
        ThemeUtil.setViewBackground(titleBar);
        if (sortMenuItem != null && sortMenuItem.getIcon() != null) {
            sortMenuItem.getIcon().setColorFilter(
                    ThemeManager.getInstance().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        }
        if (editMenuItem != null && editMenuItem.getIcon() != null) {
            editMenuItem.getIcon().setColorFilter(
                    ThemeManager.getInstance().getColor(R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        }
        if (playTrendsView != null) {
            playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        }
        if (bookCityView != null && editBarLayout != null) {
            bookCityView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(
                    R.drawable.cloud_slid_bar_layer));
        }
        // editBarLayout is cleared only after the book city view is recoloured, because that
        // recolour runs only while it is still set.
        editBarLayout = null;
        refreshShelfLayout();
    }

    @Override
    public void onDestroyView() {
        AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroyView();

    }

    private void applyBackground() {
        if (ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            ThemeUtil.setViewBackground(bgLayout);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.theme_window_background_color));
            // The gradient layer is added only once, at index 0 so it sits behind every other
            // child. It starts below the status bar when that bar is transparent.
            if (bgLayout.getParent() == null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                    lp.topMargin = Util.getStatusBarHeight();
                }
                rootLayout.addView(bgLayout, 0, lp);
            }
        } else {
            // The default and wood themes leave the root transparent instead of applying the theme
            // background.
            if (ThemeManager.getInstance().isDefaultTheme()
                    || ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {
                rootLayout.setBackgroundColor(0);
            } else {
                ThemeUtil.setViewBackground(rootLayout);
            }
            // Themes without a gradient take the layer out again, so switching theme toggles it.
            rootLayout.removeView(bgLayout);
        }
    }

    /**
     * Set translationY of the title bar.
     */
    private void setTitleTranslationY(float translationY) {
        toolbar.setTranslationY(translationY);
    }

    /**
     * Set translationY of the background gradient.
     */
    private void setGradientTranslationY(float translationY) {
        bgLayout.setTranslationY(translationY);
    }

    @Override
    public View findViewById(int id) {
        // View lookups go through rootLayout, so this works only after rootLayout is set.
        return rootLayout.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialogHelper = new ProgressDialogHelper(getActivity());
        readTimeManager = SignController.getInstance();
        readTimeManager.setListener(this);
        readTimeManager.loadSignState(getActivity());

        mediaListener = new ReadTaskPlayerListener();
        // Catching Throwable keeps a failure in the voice player from aborting creation; the
        // listener then simply receives no callbacks.
        try {
            VoicePlayManager.getInstance().addCallback(mediaListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The 1000 ms delay applies only until the first onResume, which sets it back to 0.
        animDelayMs = 1000;

        // In launch state 2 the last open book is reopened, unless a recovery happened within the
        // past 60 000 ms. In that case the state drops to 1 instead. Math.abs keeps a clock set
        // backwards inside the window.
        if (AppLaunchRecorder.getLaunchState() == 2) {
            // Whether to recover last open book
            long stateRecoverTime = SPHelperTemp.getInstance().getLong("state_recover_time", 0L);
            boolean isTimeLimit = Math.abs(System.currentTimeMillis() - stateRecoverTime) < 60 * 1000L;
            if (isTimeLimit) {
                AppLaunchRecorder.setLaunchState(1);
            } else {
                selectedHolder = AppLaunchRecorder.recoverShelfBook((ActivityBase) getActivity());
                // The reopen is posted 20 ms later rather than run inside onCreate.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openBookInReader(false, false);
                    }
                }, 20);
            }
        }
        AvatarFrameManager.getInstance().requestFrameData();

        MineActivity.requestActivity(null);
        PriceRemindManager.getInstance().loadBookCache();
    }

    @Override
    public void onStart() {
        if (gridShelf != null) {
        }
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (headParent != null && headParent.isHeadShown() && SignController.getInstance().hasPendingDigestChange()) {
            if (digestLayout == null) {
                // This return leaves onResume entirely, so the shelf reload, play-state restart
                // and show event below are all skipped when digestLayout is null.
                return;
            }
            digestLayout.updateByFlag(1);
        }
        if (digestLayout != null && MainTabConfig.isBookshelfSelected() &&
                SignController.getInstance().getCalendarDigest() != null &&
                !SignController.getInstance().getCalendarDigest().isDefault && digestLayout.isCalendar()) {
            SPHelper.getInstance().setBoolean("calendar_show", true);
            SignController.getInstance().exposeCalendar();
        }
        // The database is opened before reloadShelfData, which reads the shelf from it.
        DBAdapter.getInstance().open();
        LOG.time("changeCursor");
        reloadShelfData();
        LOG.time("changeCursor2");
        if (folderView != null && folderView.getVisibility() == View.VISIBLE) {
            // currentFolderId is the id captured in refreshFolderView, so an open folder is
            // reloaded with the same contents.
            refreshFolder(currentFolderId, true);
        }
        isFolderShown = false;
        hasShelfChanged = false;
        hideBookCityWindow();
        animDelayMs = 0;
        readTimeManager.onCreateSign();
        if (playVoiceDrawable != null)
            playVoiceDrawable.start();
        // When select mode was left on, an open detail dialog is dismissed and shown again only if
        // books are still selected.
        if (BookshelfItemManager.getInstance().selectMode) {
            BookshelfItemManager.getInstance().selectMode = false;
            if (bookDetailHelper != null && bookDetailDialog != null) {
                if (bookDetailDialog.isShowing()) {
                    bookDetailDialog.dismiss();
                    if (BookshelfItemManager.getInstance().getBookCount() > 0) {
                        showBookDetailDialog();
                    }
                }
            }
        }
        FeeDispatcher.getInstance().setFeeCharged(false);
        // The notification switch state is re-read on every resume.
        NotificationSwitchManager.updateSwitchState(getActivity());
        if (readTimeLayout != null){
            if (readTimeLayout.getVisibility() != View.VISIBLE){
                readTimeLayout.setVisibility(View.VISIBLE);
            }
        }
        PriceRemindManager.getInstance().startPriceRequests();

        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "bookshelf");
        map.put("page_name", "书架页");
        map.put("cli_res_type", "show");
        BEvent.showEvent(map, true, null);
    }

    private void refreshBookPlayState(final int bookId,final boolean isPlay){
        if (shelfAdapter!=null) {
        // Work is posted to the UI thread, so this may be called from player callbacks on other
        // threads. The adapter is checked again inside because it can change before the runnable
        // runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The running wave drawable is stopped and dropped; a new one must be supplied
                // through setPlayVoiceDrawable.
                if (playVoiceDrawable != null){
                    playVoiceDrawable.stop();
                    playVoiceDrawable = null;
                }
                BookshelfSyncManager.getInstance().updatePlayState(bookId, isPlay);
                if (shelfAdapter!=null) {
                    shelfAdapter.notifyDataSetChanged();
                }
            }
        });
        }
    }
    private VoiceWaveDrawable playVoiceDrawable;
    private MediaListenerAdapter mediaListener;
    public void setPlayVoiceDrawable(VoiceWaveDrawable playVoiceDrawable){
        this.playVoiceDrawable = playVoiceDrawable;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playVoiceDrawable != null) {
            playVoiceDrawable.stop();
        }
        // The refresh view is detached from the toolbar on pause, and its pending hide callback is
        // cancelled so it cannot run after removal.
        if (refreshView != null && refreshView.getParent() != null && toolbar != null) {
            if (emptyView != null) {
                emptyView.clearAnimation();
            }
            if (hideRefreshRunnable != null) {
                getHandler().removeCallbacks(hideRefreshRunnable);
            }
            isBookCityShown = false;
            toolbar.removeView(refreshView);
            refreshView = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The open-book animation view is hidden on stop so it is not left visible when the user
        // returns.
        if (openBookView != null) {
            openBookView.clearAnimation();
            openBookView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof StartupIntentHelper) {
            decorProvider = (StartupIntentHelper) activity;
        }
        // The host activity must be an ActivityBase; decorProvider is set only when it also
        // implements StartupIntentHelper.
        this.windowControl = ((ActivityBase) activity).getWindowControl();
    }

    @SuppressLint("InflateParams")
    private void initFolderOnlyView() {
        // The folder overlay is inflated once and reused. editBarHeight must already be set,
        // because the title bar takes its height from it.
        if (dragBottomFrame == null) {
            LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dragBottomFrame = (BookShelfFrameLayout) inflater.inflate(R.layout.bookshelf_folder_only, null, false);
            dragLayout = (RelativeLayout) dragBottomFrame.findViewById(R.id.bookshelf_folder_only_ll);
            contentView = dragBottomFrame.findViewById(R.id.move_to_folder_view_bg);
            titleText = (TextView) dragBottomFrame.findViewById(R.id.title_selected_books);
            titleText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight));
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                titleText.setPadding(titleText.getPaddingLeft(), Util.getStatusBarHeight(), titleText.getPaddingRight(), titleText.getPaddingBottom());
            }
            dragBottomFrame.setmIClickShadowAreaListener(dragCallback);
            bottomContainer = (RelativeLayout) dragLayout.findViewById(R.id.folder_only_top_bar);
            bottomContainer.setOnClickListener(selectAllClickListener);
        }
    }

    private void updateFolderTopMargin() {
        if (dragLayout != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dragLayout.getLayoutParams();
            // The folder panel sits 60 dp from the top in multi-window mode and 120 dp otherwise.
            params.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            dragLayout.setLayoutParams(params);
        }
    }

    public void updateSelectedCount() {
        if (bottomLayout != null) {
            int size = BookshelfItemManager.getInstance().getBookCount();
            // With an empty selection on an empty shelf, 0 equals 0, so the select-all title shows
            // the all-selected state.
            boolean check = size == BookshelfSyncManager.getInstance().getItemCount();
            updateSelectAllTitle(check);
            boolean isSelectVoiceOrLocal = BookshelfItemManager.getInstance().isAllRemovable();

            refreshSelectedCount(size);
            refreshMoveSelectedCount(size);

            bottomLayout.setDeleteCount(size);
            if (selectedCountView != null) {
                // The count text is used only when at least one book is selected; otherwise a
                // plain label is shown.
                String count = size > 0 ? getResources().getString(R.string.fold_selected_num, size) : getResources().getString(R.string.selected_book);
                selectedCountView.setText(count);
            }
            bottomLayout.setChildViewEnable(bottomLayout, size > 0);
            // The book list action is disabled whenever isAllRemovable() is true for the
            // selection.
            bottomLayout.setBooklistEnable(!isSelectVoiceOrLocal);
            bottomLayout.setMoreLayoutEnable();
        }
    }

    private void refreshEditMode() {
        hideSearchBar();
        renameFolder();
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            selectAllText.setVisibility(View.VISIBLE);
        }
        reloadShelfData();
    }

    private void selectHolder(BookItem holder) {
        BookshelfItemManager.getInstance().removeBook(holder);
    }

    private void unselectHolder(BookItem holder) {
        BookshelfItemManager.getInstance().addBook(holder);
    }

    private void openFolder(BookImageView bookView) {
        // A null view is ignored. Folder views and the pager are built the first time a folder
        // opens and are reset on later openings.
        if (bookView != null) {
            if (folderView == null) {
                ensureFolderViews();
                initFolderViewPager();
            } else {
                resetFolderView();
            }
            BookItem bookItem = bookView.getBookHolder();
            // selectHolder removes this item from BookshelfItemManager before the folder is shown.
            selectHolder(bookItem);
            showFolder();
        }
    }

    private void refreshFolderView() {
        final ViewGridFolder viewGridFolder = getCurrentFolderGrid();
        if (viewGridFolder != null) {
            // The folder id captured here is what onResume uses to refresh the open folder.
            currentFolderId = viewGridFolder.captureFirstItem();
            viewGridFolder.setiNotifyListener(folderCallback);
            viewGridFolder.setIDismissFolderLitener(dismissFolderListener);
            viewGridFolder.setmILongClickListener(bookLongClickListener);
            viewGridFolder.setOnBookItemClickListener(bookClickListener);
            final FolderBookAdapter adapter = (FolderBookAdapter) viewGridFolder.getAdapter();
            adapter.setSelectionListener(adapterListener);
            // Edit state and the adapter refresh follow the item manager's mode, not this
            // fragment's shelfMode field.
            if (BookshelfItemManager.getInstance().getShelfMode() == ShelfMode.Edit_Normal) {
                viewGridFolder.setEditMode(true);
                adapter.notifyDataSetChanged();
            } else {
                viewGridFolder.setEditMode(false);
            }
        }
        updateSelectAllText();
    }

    private FolderCallback folderCallback = new FolderCallback() {

        @Override
        public void onClassSelected(String className) {
            openClassFolder(className);
        }

    };

    private BookDetailGallery bookDetailHelper = null;
    private Dialog bookDetailDialog = null;
    private FolderBookAdapter.SelectionChangeListener adapterListener =
            new FolderBookAdapter.SelectionChangeListener() {
                @Override
                public void onSelectionChanged(int index, boolean selected) {
                    updateFolderSelection(index, selected);
                }
            };

}
