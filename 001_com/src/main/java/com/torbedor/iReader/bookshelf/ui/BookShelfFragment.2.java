package com.torbedor.iReader.bookshelf.ui;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.item.ShelfBookMeta;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.chap.ChapterUpdateChecker;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.ReadTimeActivityData;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.sign.ReadTimeListener;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.sign.WeekReadTimeHelper;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.HashSet;
import java.util.Map;

import app.trends.AudioPlayEntryUtils;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeListener {
    /**
     * Computed once when the class loads, from the application context.
     */
    private static final int gridPaddingSmall = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int gridPaddingMedium = Util.dipToPixel2(APP.getAppContext(), 10);
    /**
     * This set is static, so listeners are shared by every instance of the fragment and kept after
     * it is destroyed. A HashSet adds each listener only once.
     */
    private static HashSet<PluginRely.IPluginShelfLongClickListener> pluginLongClickListeners = new HashSet<PluginRely.IPluginShelfLongClickListener>();
    private static final Object sLock = new Object();
    private BookShelfFrameLayout folderView;
    private TextView titleText;
    private DigestLayout digestLayout;
    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridShelf;
    private android.view.MenuItem editMenuItem, sortMenuItem;

    private LinearLayout editBar, bottomLayout2;
    private RelativeLayout dragLayout, bottomContainer;
    private OpenBookView openBookView;
    /**
     * Every fragment starts in Normal mode.
     */
    public ShelfMode shelfMode = ShelfMode.Normal;

    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    private ZYToolbar toolbar;
    private View refreshView, emptyView;
    private TextView refreshResultText;//有更新信息的书籍数量显示

    private SignController readTimeManager;
    private ReadTimeLayout readTimeLayout;
    private FrameLayout rootLayout, bgLayout;
    private int dragStartPosition, dragOffsetX ,editBarHeight;

    private ShelfBook selectedHolder = null;// 当前选中的View

    private PlayTrendsView playTrendsView;
    private boolean pendingRefresh, addingBook = false, guideAllowed, isBookCityShown = false;
    private Point firstPoint;
    private ShelfBookMeta dragInfo;
    protected ZYDialog mainDialog, subDialog;
    private String currentFolderId;
    protected WindowControl windowControl;
    private ProgressDialogHelper progressDialogHelper;
    FolderPagerAdapter folderPagerAdapter;

    interface AnimationCallback {
        void onStart();

        void onEnd();
    }

    public BookShelfFragment() {
        // The presenter is created and bound here, so it exists before any lifecycle callback
        // runs.
        BookShelfPresenter presenter = new BookShelfPresenter(this);
        setPresenter(presenter);
    }

    public static void addPluginLongClickListener(PluginRely.IPluginShelfLongClickListener l) {
        // Null listeners are ignored.
        if (null != l) pluginLongClickListeners.add(l);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case 25:
                backToTop();
                break;
            case 116:
                showUpdateResult(msg);
                break;
            case 121:
            case 920021: {
                DOWNLOAD_INFO info = (DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo");
                markNewChapter(info.filePathName, false);
                break;
            }
            case 122:
            case 920022:
                handleDownloadFinish(msg);
                break;
            case 123:
            case 920026:
                APP.showToast(FILE.getNameNoPostfix((String) msg.obj) + getResources().getString(com.vellelor.xincao.kuaidiankanshu.R.string.download_complete));
                break;
            case 124:
            case 920024:
                BookshelfSyncManager.getInstance().markDataStale();
                resetRefreshLayout();
                break;
            case 201:
                showProgressDialog(APP.getString(com.vellelor.xincao.kuaidiankanshu.R.string.tip_bookshelf_removeAll_book), null);
                break;
            case 202:
                switchShelfMode(ShelfMode.Normal, null, null);
                progressDialogHelper.dismissDialog();
                break;
            case 203:
                openSelectedBook();
                break;
            case 204:
            case 3003:
                break;
            case 207:
                refreshShelf();
                progressDialogHelper.dismissDialog();
                break;
            case 208:
                showProgressDialog((String) msg.obj, null);
                break;
            case 3002:
                refreshShelf();
                break;
            case 3004:
                refreshShelf();
                break;
            case 8005:
                if (folderView != null && folderView.isShown()) {
                    reloadFolder(currentFolderId, true);
                }
                refreshShelf();
                break;
            case 10010:
                if (folderView != null && folderView.isShown()) {
                    reloadFolder(currentFolderId, true);
                }
                refreshShelf();
                break;
            // There is no break here on purpose. This code shows the toast and then falls through
            // to the same refreshShelf call as the three codes below.
            case 920006:
                APP.showToast(getString(com.vellelor.xincao.kuaidiankanshu.R.string.add_bookshelf_succ));
            case 10110:
            case 10111:
            case 10112:
                refreshShelf();
                break;
            case 70100:
                scrollHeadBack();
                break;
            case 910030:
                onHeadRefreshClick();
                break;
            case 920045:
                endOpenBookAnim(true, false);
                break;
            case 1111113:
                SoftUpdateManager.showUpdateDialogForFragment(this);
                break;
            case 1111115:
                prepareOpenBook(msg);
                break;
            default:
                result = false;
                break;
        }
        // Codes handled in this switch never reach the base class. Only codes that hit the default
        // branch are passed on to super.handleMessage.
        return result || super.handleMessage(msg);
    }

    private void backToTop() {
        refreshShelf();
        hideMoveToFolderView(true, null);
        // The scroll to the first position is delayed 300 ms, after the shelf refresh and the hide
        // of the move-to-folder view.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gridShelf.smoothScrollToPosition(0);
            }
        }, 300);
    }

    /* 头部引导回弹，每次上移一小段直到归位 */
    private void scrollHeadBack() {
        // Moves the head back by gridPaddingSmall pixels every 10 ms until it is within one step
        // of zero. Then it snaps to zero, leaves guide mode and stores the flag. With an 8 px
        // step, a scrollY of -20 goes to -12, then -4, then 0. A scrollY of zero or above does
        // nothing, which also stops the loop.
        int scrollY = headParent.getScrollY();
        if (scrollY < 0) {
            if (scrollY >= -gridPaddingSmall) {
                headParent.scrollTo(0, 0);
                addingBook = false;
                headParent.setGuideMode(false);
                SPHelper.getInstance().setBoolean("guideHeadRecommend", true);
            } else {
                headParent.scrollBy(0, gridPaddingSmall);
                // Each step re-queues the same message code. The loop therefore ends only through
                // the snap branch above or the scrollY >= 0 case.
                getHandler().sendEmptyMessageDelayed(70100, 10L);
            }
        }
    }

    private void openSelectedBook() {
        // Type 12 needs the PDF plugin and office types need the office plugin. If the plugin is
        // missing, a tip is shown and the book is not opened.
        if (selectedHolder != null && selectedHolder.bookType == 12 && !PluginManager.isInstall("pluginwebdiff_pdf")) {
            PluginInstallHelper.showPdfPluginTip();
        } else if (selectedHolder != null && FileItem.isOffice(selectedHolder.bookType)
                && !PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
            PluginInstallHelper.showOfficePluginTip();
        } else {
            openBookWithAnimation(true);
        }
    }

    private void handleDownloadFinish(Message msg) {
        // The cloud temp download is finished whether or not obj carries a path. The refresh
        // happens only when a path is present.
        if (msg.getData() != null) {
            String cloudTmpPath = msg.getData().getString("alreBexPathTmp");
            if (cloudTmpPath != null) {
                Download cloudDownload = DownloadManager.getInstance().getDownload(cloudTmpPath);
                if (cloudDownload != null) {
                    cloudDownload.finish();
                }
            }
        }
        String path = (String) msg.obj;
        if (!StringUtil.isEmpty(path)) {
            resetRefreshLayout();
            if (isFolderShown()) {
                reloadFolder(currentFolderId, true);
            }
        }
    }

    private void showUpdateResult(Message msg) {
        int markCount;
        // Anything other than an Integer in obj counts as zero updates.
        if (msg.obj instanceof Integer) {
            markCount = (Integer) msg.obj;
        } else {
            markCount = 0;
        }
        // The animated result is shown only while the refresh view is attached to the toolbar.
        // Otherwise the layout is reset only when there were updates.
        if (refreshView != null && refreshView.getParent() != null) {
            Animation loadAnimation = new AlphaAnimation(1.0f, 0.0f);// 从完全可见到完全透明
            loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on a later handler pass, and hideRefreshRunnable may have
                            // detached or nulled refreshView by then, so it is checked again
                            // before use.
                            if (null == refreshView || refreshView.getParent() == null) return;

                            emptyView.clearAnimation();
                            emptyView.setVisibility(View.GONE);
                            refreshResultText.setVisibility(View.VISIBLE);
                            AnimationSet renewTime = new AnimationSet(false);
                            Animation tran = new TranslateAnimation(Util.dipToPixel(BookShelfFragment.this.getContext(), 60), 0, 0, 0);// 平移
                            renewTime.addAnimation(tran);
                            Animation aph = new AlphaAnimation(0f, 1f);// 完全透明到完全可见
                            renewTime.addAnimation(aph);
                            renewTime.setDuration(300);
                            refreshResultText.startAnimation(renewTime);
                            if (markCount > 0) {
                                refreshResultText.setText(markCount
                                        + APP.getString(com.vellelor.xincao.kuaidiankanshu.R.string.count_book_update));
                            } else {
                                refreshResultText.setText(APP.getString(com.vellelor.xincao.kuaidiankanshu.R.string.book_no_update));
                            }

                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadAnimation.setDuration(300);
            emptyView.startAnimation(loadAnimation);
            // The result text stays up for 2000 ms after the fade starts, then hideRefreshRunnable
            // removes the refresh view.
            getHandler().postDelayed(hideRefreshRunnable, 2000);
        } else if (markCount > 0) {
            resetRefreshLayout();// 首次进入不显示提示
        }
    }

    private void prepareOpenBook(Message msg) {
        dragInfo = (ShelfBookMeta) msg.obj;
        showOpenBookView();
        boolean flag = !BookSHUtil.isTimeSort();
        // The start point is computed only when the shelf is not time-sorted, a single checked
        // item is being opened, and the grid has visible children. In every other case
        // openBookView keeps whatever start point it had.
        if (flag && dragInfo.count == 1 && dragInfo.isChecked && gridShelf != null && gridShelf.getChildCount() > 0) {
            firstPoint = new Point();
            boolean tr = false;
            // The loop does not break, so if several visible cells match, the last one sets the
            // start point.
            for (int i = 0; i < gridShelf.getChildCount(); i++) {
                BookImageView mBookImageView = (BookImageView) gridShelf.getChildAt(i);
                if (mBookImageView.folderBooks != null && mBookImageView.folderBooks.get(0) != null && dragInfo.path != null
                        && dragInfo.path.equals(mBookImageView.folderBooks.get(0).uuid)) {// 书籍在书架上
                    int[] pos = getBookViewLocation(mBookImageView);
                    firstPoint.x = pos[0];
                    firstPoint.y = pos[1];
                    openBookView.setFirstPoint(firstPoint);
                    tr = true;
                }
            }
            // When the book has no visible cell, its stored order is compared with the first
            // visible cell's book. If the lookup returns this book's path, the animation starts
            // below the bottom of the screen; if it returns any other non-empty value, it starts
            // above the top. An empty result leaves the start point unset.
            if (!tr) {// 书籍不在书架上
                String bigPath = DBAdapter.getInstance().compareOrderByBookId(dragInfo.path,
                        ((BookImageView) gridShelf.getChildAt(0)).folderBooks.get(0).uuid);
                if (!TextUtils.isEmpty(bigPath)) {
                    if (bigPath.equals(dragInfo.path)) {
                        firstPoint.y = DeviceInfor.DisplayHeight() + BookImageView.bottomY;
                    } else {
                        firstPoint.y = -BookImageView.bottomY;
                    }
                    // Horizontally centred. For example, a 1080 px display and a 240 px cover give
                    // x = 420.
                    firstPoint.x = (DeviceInfor.DisplayWidth() - BookImageView.coverWidth) / 2;
                    openBookView.setFirstPoint(firstPoint);
                }
            }
        }
    }

    private void onHeadRefreshClick() {
        final Map<String, String> eventMap = new ArrayMap<>();
        eventMap.put("page_type", "tab_bar");
        eventMap.put("cli_res_type", "fn_tab");
        eventMap.put("cli_res_id", "0");

        // A refresh runs only when the grid is at the top and no refresh is already showing. Any
        // other click scrolls to the top instead.
        if (gridShelf.isAtTop() && !isBookCityShown) {
            // When there is no network, the method returns before the flag is set and before the
            // click event is logged.
            if (Device.getNetType() == -1) {
                APP.showToast(com.vellelor.xincao.kuaidiankanshu.R.string.reminder_update_fail);
                return;
            }
            isBookCityShown = true;
            // The refresh view is inflated once and reused while it is still attached.
            if (null == refreshView) {
                refreshView = View.inflate(getActivity(), com.vellelor.xincao.kuaidiankanshu.R.layout.bookshelf_refresh_layout, null);
                emptyView = refreshView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.bookshelf_refresh_load_container);
                refreshResultText = (TextView) refreshView.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.bookshelf_refresh_result_text);
            }
            if (refreshView.getParent() == null) {
                emptyView.setVisibility(View.VISIBLE);
                refreshResultText.setVisibility(View.GONE);
                readTimeLayout.setVisibility(View.GONE);
                toolbar.addView(refreshView);
            }
            ChapterUpdateChecker.getInstance().setCanRequestListenUpdate(true);
            ChapterUpdateChecker.getInstance().checkUpdate();
            eventMap.put("act_type", "refresh");
        } else {
            gridShelf.smoothScrollToPosition(0);
            eventMap.put("act_type", "top");
        }

        BEvent.clickEvent(eventMap, true, null);
    }

    private Runnable hideRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing the view and nulling refreshView forces a fresh inflate on the next refresh
            // click. isBookCityShown is cleared only after the read-time fade-in ends, which
            // blocks a second refresh until then.
            if (null != refreshView && refreshView.getParent() != null) {
                toolbar.removeView(refreshView);
                refreshView = null;
                if (null != readTimeLayout) {
                    readTimeLayout.setVisibility(View.VISIBLE);
                    Animation loadAnimation = new AlphaAnimation(0f, 1f);
                    loadAnimation.setDuration(300);
                    loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Handler handler = getHandler();
                            if (null != handler)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        resetRefreshLayout();
                                        isBookCityShown = false;
                                    }
                                });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    readTimeLayout.startAnimation(loadAnimation);
                }
            }
        }
    };

    /* 准备开书动画 */
    private int[] getBookViewLocation(BookImageView imageView) {
        // Returns {0, 0} when imageView is null.
        int[] postion = new int[2];
        if (imageView != null) {
            imageView.getLocationInWindow(postion);
            // When the status bar is not transparent, its height is subtracted from the window y.
            // The BookImageView offsets then move the point from the view's corner to its cover.
            int i = 0;
            if (false == ((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                i = Util.getStatusBarHeight();
            }
            postion[1] = postion[1] + BookImageView.baseOffsetY + BookImageView.TOP_PADDING - i;
            postion[0] += BookImageView.LEFT_PADDING;
        }
        return postion;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.time("Fragmetn onCreateView");
        // Shared item state is cleared and put back to Normal before any view is built, so a
        // recreated view does not inherit an older edit mode.
        BookshelfItemManager.getInstance().clearBooks();
        BookshelfItemManager.getInstance().setShelfMode(ShelfMode.Normal);

        rootLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams lp0 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(lp0);

        bgLayout = new FrameLayout(getActivity());
        bgLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        headParent = new ViewShelfHeadParent(getActivity());
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        headParent.setLayoutParams(lp1);
        headParent.setHeadChangedListener(headProgressListener);
        headParent.init(getActivity());
        rootLayout.addView(headParent, lp1);

        // initGridView must run before this point, because gridShelf is passed to headParent below
        // and its padding is changed further down.
        initGridView();

        dragOffsetX = getResources().getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.bookshelf_titlebar_height);
        editBarHeight = getResources().getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.bookshelf_editbar_height);
        dragStartPosition = getResources().getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.sign_layout_height);

        ViewHeadLayout top = new ViewHeadLayout(getActivity());
        // Header height = sign layout height + title bar height + default top padding. It is taken
        // before dragOffsetX gains the status bar height.
        FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dragStartPosition + dragOffsetX
                + getResources().getDimensionPixelOffset(com.vellelor.xincao.kuaidiankanshu.R.dimen.bookshelf_default_top_padding));
        top.setLayoutParams(lp4);
        headParent.addView(top, lp4);
        headParent.setViewHeadLayout(top);
        headParent.setmGridBookShelf(gridShelf);


        toolbar = new ZYToolbar(getActivity());
        toolbar.setNavigationIcon(null);
        toolbar.inflateMenu(com.vellelor.xincao.kuaidiankanshu.R.menu.menu_bookshelf_normal);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                return handleMenuItem(item);
            }
        });
        editMenuItem = toolbar.getMenu().findItem(com.vellelor.xincao.kuaidiankanshu.R.id.actionbar_bookshelf_search);
        editMenuItem.getIcon()
                .setColorFilter(
                        ThemeManager.getInstance().getColor(com.vellelor.xincao.kuaidiankanshu.R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);

        sortMenuItem = toolbar.getMenu().findItem(com.vellelor.xincao.kuaidiankanshu.R.id.actionbar_bookshelf_plus);
        // Only this icon is null-checked before tinting.
        if (sortMenuItem.getIcon() != null) {
            sortMenuItem.getIcon().setColorFilter(
                    ThemeManager.getInstance().getColor(com.vellelor.xincao.kuaidiankanshu.R.color.theme_big_title_color), PorterDuff.Mode.SRC_ATOP);
        }

        playTrendsView = new PlayTrendsView(getActivity());
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.audio_play_trend_itempad), getResources()
                        .getDimensionPixelSize(com.vellelor.xincao.kuaidiankanshu.R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(com.vellelor.xincao.kuaidiankanshu.R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(com.vellelor.xincao.kuaidiankanshu.R.color.theme_big_title_color));
        playTrendsView.setPadding(gridPaddingMedium, gridPaddingMedium, gridPaddingMedium, gridPaddingMedium);
        toolbar.addMenuView(playTrendsView);
        AudioPlayEntryUtils.addView(playTrendsView);

        // With a transparent status bar, the toolbar height, the toolbar's top padding and the
        // grid's top padding all grow by the status bar height, so content is drawn below the
        // status bar.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            dragOffsetX += Util.getStatusBarHeight();
            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + Util.getStatusBarHeight(), toolbar.getPaddingRight(),
                    toolbar.getPaddingBottom());
            gridShelf.setPaddingTop(gridShelf.getTopOffset() + Util.getStatusBarHeight());
        }

        // 初始化阅读时长
        readTimeLayout = new ReadTimeLayout(getActivity());
        readTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick repeated clicks are ignored. The web page opens only when read-time info
                // exists, but the click event is logged either way.
                if (!Util.inQuickClick()) {
                    ReadTimeActivityData readTimeData = SignController.getInstance().getReadTimeInfo();
                    if (readTimeData != null) {
                        Intent intent = new Intent(getActivity(), ActivityWeb.class);
                        intent.putExtra("url", readTimeData.jumpUrl);
                        intent.putExtra("hideRightIcon", true);
                        startActivityForResult(intent, 8453);
                        Util.overridePendingTransition(getActivity(), com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_in,
                                com.vellelor.xincao.kuaidiankanshu.R.anim.push_left_out);
                    }
                    final Map<String, String> eventMap = new ArrayMap<>();
                    eventMap.put("page_type", "digest");
                    eventMap.put("cli_res_type", "read_time");
                    BEvent.clickEvent(eventMap, true, null);
                }

            }
        });
        Toolbar.LayoutParams readTimeLayoutLp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        readTimeLayoutLp.leftMargin = Util.dipToPixel2(20);
        toolbar.addTitleView(readTimeLayout, readTimeLayoutLp);
        WeekReadTimeHelper.refreshReadTime(readTimeLayout);

        // dragOffsetX is used here after the status-bar adjustment above. Moving this line above
        // that block would make the toolbar too short.
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dragOffsetX);
        rootLayout.addView(toolbar, lp2);

        // 签到view
        digestLayout = (DigestLayout) headParent.findViewById(com.vellelor.xincao.kuaidiankanshu.R.id.bookshelf_sign);
        // The sign view is looked up inside headParent, so the head layout must already be added
        // above.
        digestLayout.updateByFlag(7);
        digestLayout.setViewClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Util.inQuickClick()) {
                    onDigestViewClick(v);
                }
            }
        });

        initShelfViews();

        registerForContextMenu(gridShelf);

        showBookCityWindow();
        ShelfItemMigrator.initShelfItems(true);
        // In Normal mode with the switch on, the grid scrolls to the top and the head is shown in
        // guide mode. Otherwise the head starts fully scrolled back.
        if (readTimeManager.isSwitchOn() && shelfMode == ShelfMode.Normal) {
            gridShelf.smoothScrollToPosition(0);
            headParent.setGuideMode(true);
            headParent.showHead();
        } else {
            headParent.scrollTo(0, 0);
        }

        guideAllowed = GuideHelper.shouldShowGuide("guide10");
        setupScrollListener();
        refreshThemeViews();
        LOG.time("Fragmetn onCreateView End");
        return rootLayout;
    }

    /**
     * Forwards folder adapter selection changes to updateFolderSelection.
     */
    private FolderBookAdapter.SelectionChangeListener adapterListener = new FolderBookAdapter.SelectionChangeListener() {

        @Override
        public void onSelectionChanged(int selectCount, boolean isModify) {
            updateFolderSelection(selectCount, isModify);
        }
    };}
