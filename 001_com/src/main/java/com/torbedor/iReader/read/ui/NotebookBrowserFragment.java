/*
 * Shows a handwritten notebook's pages in a RecyclerView that either snaps one page at a time
 * sideways or scrolls freely up and down, and wraps it with reading controls: a menu window,
 * brightness, settings and page-list popups, a bottom strip with page number, clock, battery and
 * network, a rest reminder and reading-time tracking. Page data and navigation belong to the
 * NotePresenter in mPresenter; the fragment loads pages into the adapter through setNotePages and
 * reflects presenter state in the bottom strip and the menu's progress bar. Popups are shown
 * through mControl under window ids, and most of their close listeners null the matching field.
 * Handler messages bring menu actions, network changes and the rest reminder. onResume starts the
 * receiver, the reminder and tracking, and onPause stops them and saves progress.
 */
package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.view.CartoonInfoView;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.handwrite.widget.NotebookGestureDetectorFrameLayout;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.NotePresenter;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowNotebook;
import com.torbedor.iReader.ui.window.WindowNotebookSetting;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowUINotebookChapList;
import com.torbedor.iReader.ui.window.WindowUtil;

import app.notebook.NotebookPageAdapter;
import notebook.NotePageBitmapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NotebookBrowserFragment extends BaseFragment<NotePresenter> {
    /**
     * Host activity, cast in onCreate. Screen-on resets, brightness and status bar changes all go
     * through it.
     */
    private ActivityBookBrowserNotebook activity;
    /**
     * Non-null only while registered. registerTimeReceiver and unregisterTimeReceiver use it as
     * their guard, so repeated resume or pause calls never register or unregister twice.
     */
    private BroadcastReceiver timeReceiver;
    private View contentView;
    /**
     * Its shadow is switched by toggleNightMode to match nightMode.
     */
    private NightShadowFrameLayout nightShadowLayout;
    private NotebookGestureDetectorFrameLayout gestureLayout;
    private CartoonInfoView bottomInfoView;
    private RecyclerView contentList;
    /**
     * Created on the first setNotePages call and reused after that.
     */
    private NotebookPageAdapter adapter;
    /**
     * setPageTurnType changes its orientation between horizontal and vertical at runtime.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Attached to contentList only in the left-right page-turn mode, where it snaps each fling to
     * one page.
     */
    private PagerSnapHelper snapHelper;

    /**
     * The popup window fields below are set when their window opens. The close listeners for the
     * chapter list, the menu and the brightness window set their field back to null.
     */
    private WindowUINotebookChapList chapterListWindow;
    private WindowNotebook notebookWindow;
    private WindowReadBrightNew brightWindow;
    private WindowNotebookSetting settingWindow;

    private ConfigChanger configChanger;
    private SystemBarTintManager systemBarTint;
    /**
     * Re-read from the theme name each time the menu opens, and flipped by toggleNightMode.
     */
    private boolean nightMode;

    /**
     * Starts at 0. setPageTurnType does nothing when the value is unchanged, so a stored type
     * equal to 0 leaves the list exactly as onCreateView set it up.
     */
    private int pageTurnType;

    /**
     * Reading-time tracker. It is started in onResume, paused in onPause and finished in onStop.
     */
    private com.torbedor.iReader.task.ReadDuration readTaskManager;

    @Override
    public boolean handleMessage(Message msg) {
        boolean value = true;
        switch (msg.what) {
            case 910026:
                onNetworkChanged();
                break;
            case 910021:
                // A message without obj is mapped to action 0, which handleMenuAction ignores.
                handleMenuAction(msg.obj == null ? 0 : (Integer) msg.obj);
                break;
            // Message 451 is the rest reminder posted by scheduleRestReminder. After it fires, the
            // next one is queued with the same interval.
            case 451: {
                // Show the rest reminder and schedule the next one.
                Intent restReminderIntent = new Intent();
                restReminderIntent.setClass(getActivity(), Activity_RestMinder.class);
                startActivity(restReminderIntent);
                // Drops any pending copy first so that only one reminder is ever queued.
                getHandler().removeMessages(451);
                long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (rstTime > 0) {
                    // The interval is in minutes. For example, a value of 30 gives 1000 * 60 * 30
                    // = 1,800,000 ms, computed as a long because rstTime is a long.
                    getHandler().sendEmptyMessageDelayed(451, 1000 * 60 * rstTime);
                }
            }
                break;
            default:
                value = false;
                break;
        }
        return (value || super.handleMessage(msg));
    }

    /**
     * Stores the file path in the arguments and attaches a new NotePresenter before returning, so
     * mPresenter is ready before any lifecycle callback runs.
     */
    public static NotebookBrowserFragment newInstance(String filePath) {
        Bundle mBundle = new Bundle();
        mBundle.putString(ActivityBookBrowserNotebook.FROM_WIFI_SEND_BOOK_KEY, filePath);

        NotebookBrowserFragment fragment = new NotebookBrowserFragment();
        fragment.setArguments(mBundle);
        NotePresenter presenter = new NotePresenter(fragment);
        fragment.setPresenter(presenter);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an ActivityBookBrowserNotebook, or this cast throws.
        this.activity = (ActivityBookBrowserNotebook) getActivity();
        this.configChanger = new ConfigChanger();

        this.activity.restScreenOn();
        readTaskManager = com.torbedor.iReader.task.ReadDuration.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The fragment framework adds the returned
        // view.
        contentView = inflater.inflate(R.layout.browser_notebook, container, false);
        nightShadowLayout = (NightShadowFrameLayout) contentView.findViewById(R.id.notebook_root_view);

        gestureLayout = (NotebookGestureDetectorFrameLayout) contentView.findViewById(R.id.gesture_detector);
        bottomInfoView = (CartoonInfoView) contentView.findViewById(R.id.cartoon_bottom_info_layout);
        contentList = (RecyclerView) contentView.findViewById(R.id.notebook_content);
        //横向滑动组件

        snapHelper = new PagerSnapHelper();
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        contentList.setLayoutManager(layoutManager);

        //方向监听器
        gestureLayout.setDirectionListener(new NotebookGestureDetectorFrameLayout.DirectionListener() {
            @Override
            public void onDirection(int dir) {
                // Swipes are ignored while Util.inQuickClick() returns true.
                if (Util.inQuickClick()) {
                    return;
                }

                if (pageTurnType == NotePageBitmapUtils.DEFAULT_TURN_TYPE) {
                    if (dir == NotebookGestureDetectorFrameLayout.DIRECTION_RIGHT && mPresenter.isFirstPage(mPresenter.getCurrentPage()))
                        showFirstPageTip();
                    else if (dir == NotebookGestureDetectorFrameLayout.DIRECTION_LEFT && mPresenter.isLastPage(mPresenter.getCurrentPage())) {
                        showLastPageTip();
                        mPresenter.openBookSearch();
                    }
                } else if (pageTurnType == NotePageBitmapUtils.TURN_TYPE_ALT) {
                    if (dir == NotebookGestureDetectorFrameLayout.DIRECTION_DOWN && mPresenter.isFirstPage(mPresenter.getCurrentPage()))
                        showFirstPageTip();
                    else if (dir == NotebookGestureDetectorFrameLayout.DIRECTION_UP && mPresenter.isLastPage(mPresenter.getCurrentPage())) {
                        showLastPageTip();
                        mPresenter.openBookSearch();
                    }
                }
            }
        });

        //页面切换监听器
        contentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Refreshes the bottom page text on every scroll state change, so a drag, settle
                // and stop cycle updates it several times.
                updatePageInfo();
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // The menu window exists only while the menu is open, so its progress is
                        // synced only then, and only once scrolling stops.
                        if (notebookWindow != null) {
                            notebookWindow.setProgress(mPresenter.getCurrentPageNum());
                            notebookWindow.setPagePercent(mPresenter.getCurrentPageNum(), mPresenter.getPageCount());
                            // The reset button is enabled only when the current page differs from
                            // the page marked when the menu was opened.
                            notebookWindow.setResetButtonStatus(mPresenter.getMarkedPageNum() != mPresenter.getCurrentPageNum());
                        }
                        return;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                    default:
                        return;
                }
            }
        });

        // Runs after the list, layout manager and snap helper exist, because setPageTurnType uses
        // all three.
        setPageTurnType(NotePageBitmapUtils.getPageTurnType());


        return contentView;
    }

    /**
     * Fills in the tracker's book fields, with a fixed id of "0" and type "hwn", when the
     * presenter has a book. It then refreshes the page text either way.
     */
    public void reportBookStat() {
        BookItem book = mPresenter.getBookItem();
        if (book != null) {
            readTaskManager.setReadType("read")
                    .setBookId("0")
                    .setBookSource(book.mBookSrc)
                    .setBookType("hwn");
        }

        updatePageInfo();
    }

    /**
     * The first call creates the adapter and attaches it to the list. Later calls only replace the
     * pages and rebind every item.
     */
    public void setNotePages(List<NotePage> data) {
        if (adapter == null) {
            adapter = new NotebookPageAdapter(getContext(), mPresenter);
            contentList.setAdapter(adapter);
        }

        adapter.setPages(data);
        adapter.notifyDataSetChanged();
    }

    //打开关闭uibar
    private void toggleMenu() {
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
        } else if (mControl.canOpenMenu()) {
            SystemBarUtil.openNavigationBar(getActivity());

            notebookWindow = new WindowNotebook(getActivity(), "");
            // When the reading config hides system bars, the status bar is shown while the menu is
            // open. The window is padded by the menu head height so it sits below the bar, and
            // onClosed hides the bar again.
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                SystemBarUtil.setSystemBarEnabled(systemBarTint, true);
                activity.showSystemStatusBar();
                notebookWindow.setBarPadding(IMenu.MENU_HEAD_HEI);
            }
            notebookWindow.isImmersive = isImmersiveMode();
            notebookWindow.setNeedAdjustPadding(false);
            notebookWindow.setCol(4);
            notebookWindow.setMenus(IMenu.initNotebookMenu());
            // Night mode is taken from the theme name prefix, so the switch in the menu matches
            // the theme in use.
            nightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");

            notebookWindow.setNightCheck(nightMode);
            notebookWindow.initProgressParam(mPresenter.getPageCount(), 1, mPresenter.getCurrentPageNum());
            // Records the page at the moment the menu opens. The Reset button later returns to
            // this page, and the reset-button checks compare against it.
            mPresenter.markCurrentPage();
            //window监听
            notebookWindow.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int id) {

                }

                @Override
                public void onClosed(int id) {
                    if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        SystemBarUtil.setSystemBarEnabled(systemBarTint, false);
                        activity.hideSystemStatusBar();
                    }

                    //不打开设置的时候关闭导航栏
                    if (!mControl.isShowing(WindowUtil.ID_WINDOW_SECOND) && getActivity() != null && !getActivity().isFinishing()) {
                        SystemBarUtil.closeNavigationBar(getActivity());
                    }

                    // Cleared so the scroll listener and getBottomViews stop treating the menu as
                    // open.
                    notebookWindow = null;
                }
            });

            notebookWindow.setListenerMenuBar(new ListenerMenuBar() {
                @Override
                public void onMenuBar(int id, int action, int x, int y) {
                    switch (action) {
                        // Action 1 closes this window and then finishes the activity 100 ms later,
                        // after the dismiss has started.
                        case 1:
                            mControl.dissmiss(id);
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finishWithAnim();
                                }
                            }, 100);
                            break;
                        default:
                            break;
                    }
                }
            });

            notebookWindow.setIWindowMenu(new IWindowMenu() {
                @Override
                public void onLongClickItem(MenuItem item, View v) {

                }

                @Override
                public void onClickItem(final MenuItem item, View v) {
                    if (item != null) {
                        // Item 3 opens brightness, 14 toggles night mode, 20 opens the page list
                        // and 21 opens settings. Every case except the night toggle first
                        // dismisses the menu.
                        switch (item.mId) {
                            case 3:

                                if (mControl != null) {
                                    mControl.dissmiss(notebookWindow.getId());
                                }
                                showBrightnessWindow();
                                break;
                            case 14:
                                toggleNightMode();
                                break;
                            case 20:
                                if (mControl != null) {
                                    mControl.dissmiss(notebookWindow.getId());
                                }
                                // The page list is opened 200 ms after the menu is dismissed, not
                                // right away.
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        showChapterList();
                                    }
                                }, 200);

                                break;
                            case 21:
                                if (mControl != null) {
                                    mControl.dissmiss(notebookWindow.getId());
                                }
                                showSettingWindow();
                                break;
                            default:
                                break;
                        }
                    }
                }
            });

            notebookWindow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Buttons are identified by their view tag, compared without regard to case. A
                    // view whose tag matches none of the three does nothing.
                    String tag = (String) v.getTag();
                    if (tag.equalsIgnoreCase("Pre")) {
                        mPresenter.showPrevPage();
                        notebookWindow.setProgress(mPresenter.getCurrentPageNum());
                    } else if (tag.equalsIgnoreCase("Next")) {
                        mPresenter.showNextPage();
                        notebookWindow.setProgress(mPresenter.getCurrentPageNum());
                    } else if (tag.equalsIgnoreCase("Reset")) {
                        //恢复到标记页
                        mPresenter.gotoPage(mPresenter.getMarkedPageNum());
                        notebookWindow.setProgress(mPresenter.getMarkedPageNum());
                        notebookWindow.setResetButtonStatus(false);
                    }
                }
            });

            notebookWindow.setListenerSeek(new ListenerSeek() {
                @Override
                public void adjust(View v, int progress, int total) {
                    // While the seek bar is dragged, only the reminder label and percent text
                    // change. The page itself moves in onSeek, when the drag ends.
                    notebookWindow.setRemindVisible(View.VISIBLE);
                    notebookWindow.setPagePercent(progress, total);
                }

                @Override
                public void onSeek(View v, int progress, int total) {
                    mPresenter.gotoPage(progress);
                    // Enables reset only if the page chosen differs from the marked page.
                    notebookWindow.setResetButtonStatus(mPresenter.getMarkedPageNum() != progress);
                }
            });


            // Shows the window after 100 ms in immersive mode and at once otherwise. The menu
            // state is checked again when the runnable runs, because it may have changed since the
            // post.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mControl.canCloseMenu()) {
                        mControl.dissmiss(WindowUtil.ID_WINDOW_MENU);
                    } else if (mControl.canOpenMenu()) {
                        mControl.show(WindowUtil.ID_WINDOW_MENU, notebookWindow);
                    }
                }
            }, notebookWindow.isImmersive ? 100 : 0);
        }
    }

    /**
     * Builds a new settings window on each call and shows it in the second-level slot.
     */
    private void showSettingWindow() {
        settingWindow = new WindowNotebookSetting(getActivity());
        settingWindow.isImmersive = isImmersiveMode();

        settingWindow.setOnMenuOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                // The tag "LEFT_RIGHT" selects snapping sideways paging and "UP_DOWN" selects free
                // vertical scrolling. Any other tag only refreshes the window's display.
                if ("LEFT_RIGHT".equals(tag)) {
                    setPageTurnType(NotePageBitmapUtils.DEFAULT_TURN_TYPE);
                } else if ("UP_DOWN".equals(tag)) {
                    setPageTurnType(NotePageBitmapUtils.TURN_TYPE_ALT);
                }

                // Reflects the type now in effect, which is unchanged if the tag matched neither
                // option.
                settingWindow.setPageTurnType(pageTurnType);
            }
        });

        settingWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int windowId) {
            }

            @Override
            public void onClosed(int windowId) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

        mControl.show(WindowUtil.ID_WINDOW_SECOND, settingWindow);

        // Shows the window's current selection once it has been handed to mControl.
        settingWindow.setPageTurnType(pageTurnType);
    }

    /**
     * Opens the brightness window preloaded with the level and auto setting of the current mode.
     * Day and night each keep their own brightness and auto flag.
     */
    private void showBrightnessWindow() {
        brightWindow = new WindowReadBrightNew(getActivity());
        brightWindow.isImmersive = isImmersiveMode();
        brightWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int windowId) {

            }

            @Override
            public void onClosed(int windowId) {
                SystemBarUtil.closeNavigationBar(getActivity());
                brightWindow = null;
            }

        });

        boolean isAuto = false;
        int percent = 0;

        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            // Converts the stored fraction to a whole percent by truncation. For example, 0.456
            // becomes 45.
            percent = (int) (100 * ConfigMgr.getInstance().getReadConfig().mBrightnessForNight);
            isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
        } else {
            percent = (int) (100 * ConfigMgr.getInstance().getReadConfig().mBrightness);
            isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
        }
        brightWindow.init(100, 10, percent, 1, isAuto, true);
        // Syncs the general config's night flag with the theme in use. In day mode it also records
        // the theme as the reading style.
        boolean changedNight = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(changedNight);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }
        brightWindow.setListenerBright(new ListenerBright() {

            @Override
            public void onSwitchSys(boolean check) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(check);
                } else {
                    configChanger.enableAutoBrightness(check);
                }
                if (check) {
                    activity.setBrightnessToSystem();

                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "1");
                    BEvent.event("bkmu0703", map);
                } else {
                    activity.setBrightnessToConfig();

                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "0");
                    BEvent.event("bkmu0703", map);
                }

            }

            @Override
            public void onSwitchNight(boolean check) {

            }

            @Override
            public void onChangeBright(float value) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(value / 100f);
                    configChanger.enableNeightAutoBrightness(false);
                } else {
                    configChanger.brightnessTo(value / 100f);
                    configChanger.enableAutoBrightness(false);
                }

                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("val", String.valueOf(value));
                BEvent.event("bkmu0702", map);

                activity.setBrightnessToConfig();
            }
        });
        mControl.show(WindowUtil.ID_WINDOW_SECOND, brightWindow);
    }

    //主题切换 白天模式 夜晚主题
    private void toggleNightMode() {
        nightMode = !nightMode;
        configChanger.enableNightMode(nightMode, false);

        if (notebookWindow != null) {
            notebookWindow.refreshWhenNightChanged();
        }

        if (notebookWindow != null) {
            notebookWindow.setNightCheck(nightMode);
        }

        nightShadowLayout.setSwitch(nightMode);
        // Brightness is applied again because day and night keep separate levels.
        activity.setBrightnessToConfig();

        Map<String, String> eventMap = new ArrayMap<>();
        eventMap.put("bar", "mutil");

        eventMap.put("page_type", "reading");
        eventMap.put("cli_res_type", "switch_day_and_night");
        // The mode is read back from the config after the change, so the event reports the state
        // now in effect.
        eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
        eventMap.put("book_type", "cartoon");
        BEvent.clickEvent(eventMap, true, null);
    }

    /**
     * Sizes the page list to the content view, or to 0 by 0 if no view exists yet, and marks the
     * current page as selected.
     */
    private void showChapterList() {
        chapterListWindow = new WindowUINotebookChapList(getActivity(), contentView != null ? contentView.getWidth() : 0, contentView != null ? contentView.getHeight() : 0);
        chapterListWindow.setBookName(mPresenter.getBookName());
        List<NotePage> catalog = mPresenter.getNotePages();
        chapterListWindow.setData(catalog);
        NotePage currentNotePage = mPresenter.getCurrentPage();
        chapterListWindow.setSelectedChapter(currentNotePage);

        // Both colours go through Util.getNightColor before being passed to the window.
        int color1 = Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
        int color2 = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));
        chapterListWindow.initColor(color1, color2);

        chapterListWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowId) {
            }

            @Override
            public void onClosed(int windowId) {
                chapterListWindow = null;
            }
        });

        chapterListWindow.setListenerItemClick(new WindowUINotebookChapList.ListenerItemClick() {

            @Override
            public void onItemClick(NotePage data, int position) {

                // Jumps to the tapped page by its mPageNum and not by its list position, then
                // closes the list.
                mPresenter.gotoPage(data.mPageNum);

                mControl.dissmiss(WindowUtil.ID_WINDOW_SECOND_EXT);
            }
        });
        // Guards against stacking a second page list on top of one that is already open.
        if (!mControl.isShowing(WindowUtil.ID_WINDOW_SECOND_EXT)) {
            mControl.show(WindowUtil.ID_WINDOW_SECOND_EXT, chapterListWindow);
        }

    }

    /**
     * Collects the bottom views of the menu, brightness and settings windows that currently have
     * one. It returns null, not an empty list, when there are none.
     */
    public ArrayList<View> getBottomViews() {
        ArrayList<View> result = new ArrayList<View>();
        if (notebookWindow != null && notebookWindow.getBottomView() != null) {
            result.add(notebookWindow.getBottomView());
        }
        if (brightWindow != null && brightWindow.getBottomView() != null) {
            result.add(brightWindow.getBottomView());
        }
        if (settingWindow != null && settingWindow.getBottomView() != null) {
            result.add(settingWindow.getBottomView());
        }

        if (result.size() <= 0)
            result = null;
        return result;
    }

    /**
     * Saves the new type through NotePageBitmapUtils and switches the list layout to match. It
     * does nothing if the type is unchanged.
     */
    public void setPageTurnType(int pageTurnType) {
        if (this.pageTurnType != pageTurnType) {
            this.pageTurnType = pageTurnType;
            NotePageBitmapUtils.setPageTurnType(pageTurnType);
            if (this.pageTurnType == NotePageBitmapUtils.TURN_TYPE_ALT) {
                //上下滑动
                snapHelper.attachToRecyclerView(null);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            } else {
                //左右滑动
                snapHelper.attachToRecyclerView(contentList);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            }

            if (adapter != null) {
                // Rebinds every item so the views are laid out again for the new orientation.
                adapter.notifyDataSetChanged();
            }
        }
    }

    public int getFirstVisiblePosition() {
        // Prefers the first page that is fully visible. If none is fully visible, as during a
        // partial scroll, it falls back to the first one that is partly visible. It can still
        // return NO_POSITION when the list is empty.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = layoutManager.findFirstVisibleItemPosition();
        }

        return position;
    }

    public void smoothScrollToPage(int page) {
        // Clamps the target into the page range. With 10 pages, 12 becomes 9 and -3 becomes 0.
        if (page < 0) {
            page = 0;
        }

        if (page >= mPresenter.getPageCount()) {
            page = mPresenter.getPageCount() - 1;
        }

        contentList.smoothScrollToPosition(page);
        // Refreshes right away while the animation is still running. The scroll listener refreshes
        // again as the scroll settles.
        updatePageInfo();
    }

    public void scrollToPage(int page) {
        if (page < 0) {
            page = 0;
        }

        if (page >= mPresenter.getPageCount()) {
            page = mPresenter.getPageCount() - 1;
        }

        contentList.scrollToPosition(page);
        // The refresh is posted to the handler instead of running inline, so it runs after this
        // jump request has been made.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updatePageInfo();
            }
        });
    }

    private void onNetworkChanged() {
        updateNetworkInfo();
    }

    public void updatePageInfo() {
        // For page 3 of 10 this gives "第3页/共10页".
        String chapterInfo = "第" + mPresenter.getCurrentPageNum() + "页/共" + mPresenter.getPageCount() + "页";
        bottomInfoView.setChapterInfo(chapterInfo);
    }

    /**
     * 更新书籍网络类型
     */
    private void updateNetworkInfo() {
        // The info view may not exist yet when a network message arrives, so the update is skipped
        // in that case.
        if (bottomInfoView != null) {
            bottomInfoView.setNetworkText(CartoonUtil.getNetTypeName());
        }
    }

    public void showFirstPageTip() {
        APP.showToast(R.string.notebook_tip_already_first_page);
    }

    public void showLastPageTip() {
        APP.showToast(R.string.notebook_tip_already_last_page);
    }

    public void persistProgress() {
        mPresenter.saveBookProgress();
    }

    /**
     * Registers one receiver for the minute tick and for battery changes. Battery change is a
     * sticky broadcast, so the current level arrives as soon as the receiver is registered.
     */
    private void registerTimeReceiver() {
        if (timeReceiver == null) {
            timeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        bottomInfoView.updateTime();
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // A missing level reads as 0 and a missing scale reads as 100.
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        bottomInfoView.updateBattery(level, scale);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);

            getActivity().registerReceiver(timeReceiver, filter);
            updatePageInfo();
        }
    }

    /**
     * Any exception from unregistering is printed, not thrown. The field is cleared only when
     * unregistering succeeds.
     */
    private void unregisterTimeReceiver() {
        try {
            if (timeReceiver != null) {
                getActivity().unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the activity with the read-out animation, without saving progress or setting a
     * result. finishWithResult does both.
     */
    public void finishWithAnim() {
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        applySystemBarMode();
        registerTimeReceiver();
        scheduleRestReminder();

        activity.setBrightnessToConfig();
        closeNavigationBarIfIdle();
        updateNetworkInfo();
        readTaskManager.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.saveBookProgress();
        cancelRestReminder();
        unregisterTimeReceiver();
        readTaskManager.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the tracking session that onResume started.
        readTaskManager.finish(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        finishWithResult();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        closeNavigationBarIfIdle();
    }

    /**
     * Closes the navigation bar only when none of the four window ids checked here, including
     * 900000004, is showing.
     */
    public void closeNavigationBarIfIdle() {
        if (!mControl.isShowing(WindowUtil.ID_WINDOW_SECOND) && !mControl.isShowing(WindowUtil.ID_WINDOW_MENU) && !mControl.isShowing(WindowUtil.ID_WINDOW_SERACH) && !mControl.isShowing(900000004)) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every new touch resets the activity's screen-on timer before the event is passed on.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.restScreenOn();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mControl.hasShowWindow()) {
                return result;
            }
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && mPresenter.getNotePages() != null && mPresenter.getPageCount() > 0) {
                mPresenter.showNextPage();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mControl.hasShowWindow()) {
                return result;
            }
            if (ConfigMgr.getInstance().getReadConfig().mEnableVolumeKey && mPresenter.getNotePages() != null && mPresenter.getPageCount() > 0) {
                mPresenter.showPrevPage();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Does nothing while a menu is showing. Otherwise it switches the window between fullscreen
     * and not fullscreen based on the config. systemBarTint is set only in the fullscreen branch,
     * and toggleMenu later uses it.
     */
    private void applySystemBarMode() {
        boolean hasMenu = mControl.hasShowMenu();
        if (!hasMenu) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                systemBarTint = SystemBarUtil.getSystemBar(getActivity(), true);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                SystemBarUtil.setSystemBarNoFull(getActivity());
            }
        }

    }

    /**
     * Saves progress, sets result code 4 on both the fragment and its activity, then finishes with
     * the read-out animation.
     */
    private void finishWithResult() {
        mPresenter.saveBookProgress();
        Intent intent = new Intent();
        setResult(4, intent);
        getActivity().setResult(4, intent);
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    private boolean isImmersiveMode() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    /**
     * Removes any pending reminder before queueing a new one, so resuming again never stacks
     * reminders. A non-positive interval leaves none queued.
     */
    private void scheduleRestReminder() {
        getHandler().removeMessages(451);
        long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (rstTime > 0) {
            getHandler().sendEmptyMessageDelayed(451, 1000 * 60 * rstTime);
        }
    }

    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }

    /**
     * Maps menu actions from message 910021: 910022 goes to the previous page, 910023 toggles the
     * menu and 910024 goes to the next page. Any other value is ignored.
     */
    private void handleMenuAction(int action) {
        switch (action) {
            case 910022:
                mPresenter.showPrevPage();
                break;
            case 910023:
                toggleMenu();
                break;
            case 910024:
                mPresenter.showNextPage();
                break;
            default:
                break;
        }
    }

}
