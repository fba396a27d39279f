package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.ZipPlugin;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ChangeSeekListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {
    private TtsPlayController ttsController;
    private GalleryManager galleryManager;
    private BrowserCallback browserCallback;
    private JNIDividePageCallback dividePageCallback;
    private JNINavigationCallback navigationCallback;
    private long highLightId;
    public boolean isPaused;
    /**
     * This is static, so it is shared by every instance of this fragment.
     */
    public static boolean sBookOpened = false;
    private boolean isAutoScrolling;
    private String adId;
    private GuideManager guideController;
    private Searcher searcher;
    public static final String DICT_DIR = "dict";
    public ConfigChanger configChanger;
    private boolean primaryFlag;
    private boolean secondaryFlag;
    private HighLighter highLighter;
    private FrameLayout contentContainer;
    private Activity_BookBrowser_TXT activity;
    public LayoutCore layoutCore;
    public BookView bookView;
    public BaseBook book;
    private MotionEvent savedEvent = null;
    private MotionEvent lastEvent = null;

    private void initReadTypeWindow(final WindowReadFont windowReadFont) {
        final WindowReadType win = windowReadFont.getWindowReadType();
        win.isImmersive = isImmersive2();
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int curID) {
            }

            @Override
            public void onClosed(int curID) {
                // Closing the read-type window hides the navigation bar again.
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        View.OnClickListener onReadTypeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag must be an Integer or this cast throws. Each rejection below shows a
                // toast and returns before the selector, config or layout core change, so a
                // refused choice leaves the current mode untouched.
                int type = (Integer) v.getTag();
                boolean isTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                boolean isHorizontal = false;
                Configuration mConfiguration = getResources().getConfiguration();
                if (mConfiguration != null) {
                    isHorizontal = (mConfiguration.orientation == 2) ? true : false;
                }
                // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. In landscape with two-page
                // reading on, only type 1 is accepted.
                if (type != 1 && isHorizontal && isTwoPage) {
                    APP.showToast(APP.getString(R.string.hs_two_page_not_scroll_page));
                    return;
                }
                if (type == 3 && book.isVerticalLayout()) {
                    APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                    return;
                }
                if (type == 3 && layoutCore.isHtmlFeePageCur()) {
                    APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                    return;
                }
                if (type == 3 && book.isFineBook()) {
                    APP.showToast(APP.getString(R.string.book_not_scroll_page));
                    return;
                }
                win.setPageItemSelector(v);
                ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                arrayMap.put("set", String.valueOf(type));
                BEvent.event("mu050804", arrayMap);
                // The order is config first, then the layout core's effect mode, then reload and
                // refresh. Type 3 also switches the read mode to Scroll; every other type switches
                // it to Read.
                configChanger.turnBookEffectTo(type);
                if (type == 3) {
                    configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                } else {
                    configChanger.readModeTo(Config_Read.ReadMode.Read);
                }
                layoutCore.setConfigEffectMode(type);
                layoutCore.reloadTurnEffect();
                scheduleRefresh();
            }
        };
        win.setOnReadTypeClickListener(onReadTypeClickListener);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = (String) v.getTag();
                if ("TTS".equals(tag)) {
                    playTts();
                } else if ("AUTO".equals(tag)) {
                    // The fee-page check runs while the window is still open. The two-page and
                    // vertical checks run after it closes, so those refusals leave the menu
                    // closed.
                    if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(R.string.book_pre_read_auto_scroll);
                        return;
                    }
                    windowReadFont.closeWithoutAnimation();
                    if (layoutCore.isTwoPage()) {
                        APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                        return;
                    }
                    if (book.isVerticalLayout()) {
                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                        return;
                    }
                    // A failure while building the analytics event is ignored so that auto scroll
                    // still starts.
                    try {
                        ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                        hashMap.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                        BEvent.event("auto_flip", hashMap);
                    } catch (Exception e) {
                    }
                    TaskMgr.getInstance().addFeatureTask(11);
                    showAutoScrollTip();
                    layoutCore.onTryStartAutoScroll();
                } else if ("SCREEN".equals(tag)) {
                    windowReadFont.closeWithoutAnimation();
                    toggleScreenOrientation();
                } else if ("PROTECT_EYES".equals(tag)) {
                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                    // The event records the negated current value. The icon is chosen from the
                    // value read after the change call, so it shows whatever that call left in the
                    // config.
                    hashMap.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
                    BEvent.event("ep_cartoon", hashMap);
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        win.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(v, "eye_protect/on");
                    } else {
                        win.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(v, "eye_protect/off");
                    }
                } else if ("FULL_SCREEN_FLIP".equals(tag)) {
                    // The new state is computed from the config before it is written. The icon and
                    // description update first, then the change is applied.
                    boolean isOpen = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                    if (isOpen) {
                        win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                        Util.setContentDesc(v, "full_screen_paging/on");
                    } else {
                        win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                        Util.setContentDesc(v, "full_screen_paging/off");
                    }
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", isOpen ? "1" : "0");
                    BEvent.event("mu050813", map);
                    configChanger.enableFullScreenNextPage(isOpen);
                } else if ("SETTING".equals(tag)) {
                    BEvent.event("moreSetup");
                    windowReadFont.close();
                    openReaderSetting();
                }
            }
        };
        win.setOnClickListener(onClickListener);
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String tag = (String) v.getTag();
                if ("PROTECT_EYES".equals(tag)) {
                    // Only the protect-eyes tag consumes the long click. Any other tag returns
                    // false so default handling proceeds.
                    mControl.dissmiss(windowReadFont.getId());
                    BEvent.event("mu050801");
                    Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                    getActivity().startActivity(intent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    return true;
                }
                return false;
            }
        };
        win.setOnViewLongClickListener(onLongClickListener);
    }

    private void setupScreenStatus(final WindowReadType win) {
        boolean isSreenportrait = activity.isScreenPortrait();
        // In portrait the horizontal icon is passed with the horizontal label; otherwise the
        // vertical label is used.
        win.setAdjustScreenStatus(isSreenportrait, R.drawable.menu_screen_icon_h, isSreenportrait ? APP.getString(R.string.dialog_menu_read_screen_H)
                : APP.getString(R.string.dialog_menu_read_screen_V));
        win.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
    }

    private void playTts() {
        if (layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_tts);
            return;
        }
        // A null book passes this check and continues to the plugin steps.
        if (book != null && !book.isCached()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        String plugPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        FileDownload task = FileDownloadManager.getInstance().getTask(plugPath);
        float plugVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0.0f);
        ZipPlugin plugin = new ZipPlugin("plugin_tts");
        // An installed plugin below version 2.0 always gets the forced update dialog and never
        // reaches the optional update check.
        if (plugin.isInstall(0.0, false) && plugin.getCurrVersion() < 2.0) {
            ttsController.showForceUpdateDialog();
        } else {
            double version = PluginUtil.getPluginNewestVersion("plugin_tts");
            // The optional update prompt needs an existing download task. Storing the newest
            // version here means the same version will not prompt again.
            if (task != null && plugVersion < version && plugin.hasUpdate(version)) {
                SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) version);
                ttsController.showUpdateDialog();
            } else {
                ttsController.loadPlugin();
            }
        }
    }

    private void setupReadMenu(final ReadMenu_Bar win) {
        final boolean showPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        // The last argument is 2 when two-page layout is on, otherwise 1.
        win.initWindowReadProgress(layoutCore, showPositionByPage, 0, layoutCore.isTwoPage() ? 2 : 1);
        // This is captured once, when the menu is set up. Every seek, step and chapter handler
        // below first resets the book to this position before moving.
        final String showTimePosition = layoutCore.getPosition();
        win.setListenerChangeSeek(new ChangeSeekListener() {
            @Override
            public void onProgressChanged(View v, float progress) {
                book.setPosition(showTimePosition);
                // In page mode the float progress is truncated to a page index. Otherwise 2500
                // becomes 0.25 for gotoPercent.
                if (showPositionByPage) {
                    book.gotoPage((int) progress);
                } else {
                    // progress is given in ten-thousandths of the book
                    book.gotoPercent(progress / 10000);
                }
                BEvent.event("bkmu1002");
            }
        });
        win.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
            @Override
            public void onClick(int pageIndex, int direction, boolean isLastPage, boolean isFirstPage) {
                book.setPosition(showTimePosition);
                // Type 10 books check isLastPage first and go to the next chapter instead of the
                // next page. If a single page is both first and last, the other branch goes back
                // and this one goes forward. With a zero direction outside page mode, nothing
                // moves.
                if (book.getBookItem().mType != 10) {
                    if (isFirstPage) {
                        book.prevPage(0, 0);
                    } else if (isLastPage) {
                        book.nextPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            book.gotoPage(pageIndex + direction);
                        } else if (direction > 0) {
                            book.nextPage(0, 0);
                        } else if (direction < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                } else {
                    if (isLastPage) {
                        book.nextChapter();
                    } else if (isFirstPage) {
                        book.prevPage(0, 0);
                    } else {
                        if (showPositionByPage) {
                            book.gotoPage(pageIndex + direction);
                        } else if (direction > 0) {
                            book.nextPage(0, 0);
                        } else if (direction < 0) {
                            book.prevPage(0, 0);
                        }
                    }
                }
            }
        });
        win.setPreNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagCommond = (String) v.getTag();
                // A null tag throws here. Tags are matched case-insensitively.
                if (tagCommond.equalsIgnoreCase("Reset")) {
                    String lastPosition = book.getPendingPosition();
                    // Reset moves only when a pending position exists, but it always updates the
                    // idea entrance.
                    if (lastPosition != null) {
                        book.gotoPosition(lastPosition);
                    }
                    updateIdeaEntrance(win);
                } else if (tagCommond.equalsIgnoreCase("Pre")) {
                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                    hashMap.put("tg", String.valueOf(0));
                    hashMap.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", hashMap);
                    book.setPosition(showTimePosition);
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        book.prevChapter();
                    }
                    updateIdeaEntrance(win);
                } else if (tagCommond.equalsIgnoreCase("Next")) {
                    ArrayMap<String, String> hashMap2 = new ArrayMap<String, String>();
                    hashMap2.put("tg", String.valueOf(1));
                    hashMap2.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", hashMap2);
                    book.setPosition(showTimePosition);
                    // Pay info is set even when there is no next chapter and only the toast is
                    // shown.
                    FeeManager.getInstance().setPayInfo("CLI_bkmu1001", "ReadMenu");
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        book.nextChapter();
                    }
                    updateIdeaEntrance(win);
                }
            }
        });
        // The divide-page progress callback exists only in page-position mode, and in that mode it
        // ends by reporting 99. Navigation success reports 99 in both modes.
        if (showPositionByPage) {
            dividePageCallback = new JNIDividePageCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    win.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int percent) {
                    win.onChangeDivideStatus(percent);
                }
            };
        } else {
            dividePageCallback = null;
        }
        navigationCallback = new JNINavigationCallback() {

            @Override
            public void onNavigationSuccess() {
                win.onChangeDivideStatus(99);
            }
        };
    }

    private void updateIdeaEntrance(ReadMenu_Bar win) {
        boolean isNotCover = layoutCore.isCurtPageSupportWriteIdea();
        // INVISIBLE keeps the entrance's layout space when the current page cannot take an idea.
        win.setIdeaEntranceVisibility(isNotCover ? View.VISIBLE : View.INVISIBLE);
        if (isNotCover && book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
            // The guide runs on a later pass of the container's message queue. It re-checks the
            // page before showing, because the page may have changed by then. Books without a
            // positive ID never get the guide.
            contentContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (layoutCore.isCurtPageSupportWriteIdea() && GuideHelper.shouldShowGuideForUser("guide_idea_menu_bottom", 1001)) {
                        if (guideController == null) {
                            guideController = new GuideManager();
                        }
                        guideController.showGuideByKey(getActivity(), contentContainer, "guide_idea_menu_bottom");
                    }
                }
            });
        }
    }

    /**
     * This class is static and holds only a weak reference, so a pending idea load does not keep
     * the fragment reachable.
     */
    private static class IdeaChangeListener implements IdeaManager.IdeaListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean isCache, ArrayList<Integer> chapterIds) {
            // Nothing happens once the fragment has been collected or has no layout core.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }
            // A refresh happens only when the loaded chapters include the one being read. A null
            // list throws here.
            if (chapterIds.contains(fragmentRef.get().curChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    /**
     * Reads and writes WindowManager.LayoutParams.buttonBrightness through reflection.
     */
    static class ButtonBrightnessHelper {

        /**
         * The field is cached statically after the first successful lookup and is shared by every
         * caller.
         */
        private static Field buttonBrightnessField;


        /**
         * This returns true once the field is cached. While the lookup keeps failing, it is
         * retried on every call.
         */
        static boolean isButtonBrightnessAvailable() {
            boolean flag = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> clazz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = clazz.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    flag = false;
                } catch (NoSuchFieldException e) {
                    flag = false;
                    e.printStackTrace();
                }
            }
            return flag;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
            // This is a silent no-op unless a previous availability check found the field.
            // Reflection failures are logged and ignored.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
