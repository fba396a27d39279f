package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.guide.GuideController;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaController;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.OnCloseListener;
import com.torbedor.iReader.ui.view.bookCityWindow.OnJsonCallbackA;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import cloud.dalvetec.CloudSyncManager;
import app.syvetia.ReadOrderTaskManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {
    class BundleKeys {
        static final String CALLBACK = "callback";

        static final String DATA = "data";

        static final String BEFORE_CLOSE = "before_close";

        static final String LOCATION = "location";
    }

    /**
     * 通过反射设置 WindowManager.LayoutParams 的 buttonBrightness
     */
    static class ButtonBrightnessHelper {
        private static Field sButtonBrightnessField;

        /**
         * The field is looked up once and cached. After a successful lookup, later calls return
         * true without reflection. If the lookup fails, the field stays null, so every call
         * retries and returns false.
         */
        static boolean init() {
            boolean supported = true;
            if (sButtonBrightnessField == null) {
                try {
                    sButtonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                    return supported;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                supported = false;
            }
            return supported;
        }

        /**
         * Does nothing when init() never found the field. Reflection errors are printed and
         * swallowed, leaving layoutParams unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
            if (sButtonBrightnessField != null) {
                try {
                    sButtonBrightnessField.setFloat(layoutParams, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class ChapterDownloadCancelListener implements APP.OnCancelListener {
        @Override
        public void onCancel(Object param) {
            // param must be a String; any other type throws ClassCastException before auto scroll
            // is stopped.
            ChapDownloadManager.getInstance().cancelDownload((String) param);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class BookKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // 有窗口显示时音量键交给系统处理
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }
            int code = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(code, action);
        }
    }

    public static boolean sBookOpened;

    public static boolean sNeedReload = false;

    private boolean mFeeBookReady;

    private boolean mCloudSyncPending;

    private String bookIdCache;

    private boolean mFirstPageLoaded;

    private boolean mEngineReady;

    private HighLighter highLighter;

    private TtsController ttsController;

    private BrowserCallback browserCallback;

    private int mLastChapIndex;

    private IdeaManager mIdeaManager;

    private boolean mIdeaEnabled;

    private IdeaController mIdeaController;

    private FrameLayout contentContainer;

    private String mEntranceSource;

    private GuideController guideController;

    private BookNoteData alreBexInfo;

    public boolean isPaused;

    private boolean chapterFeeDownloadEnabled;

    private CommonWindow mCommonWindow;

    private WindowWebView mWindowWebView;

    private Activity_BookBrowser_TXT activity;

    public LayoutCore layoutCore;

    public ConfigChanger configChanger;

    public BookView bookView;

    public BaseBook book;

    public String mFilePath;

    private boolean mHasOpened;

    private int mPendingChapId = -1;

    public String mPageTag = "";

    private boolean mLayoutFinished = false;

    boolean mNeedRestore = false;

    public void showBuyVipDialog(final boolean isSuperVip, final int isVipUser,
                                 final int isVipBook) {
        // Run on the UI thread because the dialog views are inflated and shown here. getActivity()
        // must be an ActivityBase.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialogController dialogControl = ((ActivityBase) getActivity()).getAlertDialogController();
                LayoutInflater mInflater = LayoutInflater.from(getActivity());
                ViewGroup viewGroup = (ViewGroup) mInflater.inflate(R.layout.alert_vip_buy, null);
                Util.applyAlertDialogCenterMargin(viewGroup);
                TextView tvContent = (TextView) viewGroup.findViewById(R.id.alert_vip_buy);

                IDefaultFooterListener myListener = new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventCode, Object obj) {
                        switch (eventCode) {
                            // 11 is the confirm button and 12 is cancel. Cancel is only tracked
                            // for super VIP. Confirm always orders, with the tracking name chosen
                            // by isSuperVip.
                            case 11:
                                // 点击确定按钮
                                orderChapter(isVipUser & isVipBook);
                                if (!isSuperVip) {
                                    // 点击确定按钮点击事件埋点
                                    EventMapData eventMapData = new EventMapData();
                                    eventMapData.page_type = "reading";
                                    eventMapData.page_name = mPresenter.getPageName();
                                    eventMapData.page_key = mPresenter.getPageKey();
                                    eventMapData.cli_res_type = "buy";
                                    eventMapData.block_type = "window";
                                    eventMapData.block_name = "vip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                                    Util.clickEvent(eventMapData);
                                } else {
                                    // 超级会员点击确定按钮点击事件埋点
                                    EventMapData eventMapData = new EventMapData();
                                    eventMapData.page_type = "reading";
                                    eventMapData.page_name = mPresenter.getPageName();
                                    eventMapData.page_key = mPresenter.getPageKey();
                                    eventMapData.cli_res_type = "buy";
                                    eventMapData.block_type = "window";
                                    eventMapData.block_name = "svip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                                    Util.clickEvent(eventMapData);
                                }
                                break;
                            case 12:
                                // 超级会员弹窗点击取消按钮点击事件埋点
                                if (isSuperVip) {
                                    EventMapData eventMapData = new EventMapData();
                                    eventMapData.page_type = "reading";
                                    eventMapData.page_name = mPresenter.getPageName();
                                    eventMapData.page_key = mPresenter.getPageKey();
                                    eventMapData.cli_res_type = "cancel";
                                    eventMapData.block_type = "window";
                                    eventMapData.block_name = "svip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                                    Util.clickEvent(eventMapData);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                };
                dialogControl.setListenerResult(myListener);
                String content = isSuperVip ? getString(R.string.super_vip_buy_tip) : getString(R.string.vip_buy_tip);
                tvContent.setText(content);
                String title = isSuperVip ? getString(R.string.super_vip_buy_title) : getString(R.string.vip_buy_title);
                dialogControl.showDialog(getActivity(), viewGroup, title, getString(R.string.cancel), getString(R.string.vip_buy_yes), true);
                // The exposure event is sent after showDialog, with the same block name as the
                // click events for that dialog type.
                if (!isSuperVip) {
                    // 弹窗曝光埋点
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "reading";
                    eventMapData.page_name = mPresenter.getPageName();
                    eventMapData.page_key = mPresenter.getPageKey();
                    eventMapData.cli_res_type = "expose";
                    eventMapData.block_type = "window";
                    eventMapData.block_name = "vip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                    Util.showEvent(eventMapData);
                } else {
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "reading";
                    eventMapData.page_name = mPresenter.getPageName();
                    eventMapData.page_key = mPresenter.getPageKey();
                    eventMapData.cli_res_type = "expose";
                    eventMapData.block_type = "window";
                    eventMapData.block_name = "svip\u8d2d\u4e70\u4e66\u7c4d\u5f39\u7a97";
                    Util.showEvent(eventMapData);
                }
            }
        });
    }

    public void orderChapter(int vBuy) {
        openOrderPage(vBuy, false);
    }

    public void openOrderPage(int vBuy, boolean vDownloadChap) {
        // When Device.d() returns -1, only the net error toast is shown and no order page opens.
        if (Device.d() == -1) {
            APP.showToast(R.string.tip_net_error);
        } else {
            Intent feeIntent = new Intent(getActivity(), ActivityFee.class);
            feeIntent.putExtra("start_from", 1);
            String packOrderURL;
            int curChapID = 0;
            int bookID = layoutCore.getBookProperty().getBookId();
            if (isChapFeeBook()) {
                curChapID = book.getChapIndex() + 1;
                if (layoutCore.isHtmlFeePageCur()) {
                    curChapID = book.getChapIndex() + 1;
                }
                // 找到第一个需要下载的章节
                for (; book.getChapterTotal() > curChapID; curChapID++) {
                    if (((SerializedEpubBook) book).needsCatalogChapter(curChapID - 1)) {
                        break;
                    }
                }
                // Set only on the chapter-fee path.
                chapterFeeDownloadEnabled = true;
                String from = "client_bkOrder";
                // The pk tag tells a chapter-download entry apart from a plain order.
                if (vDownloadChap) {
                    from = "client_downchapter";
                }
                packOrderURL = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + curChapID + "&pk=" + from + "&pca=ReadMenu&vBuy=" + vBuy;
            } else {
                curChapID = core.getPositionChapIndex(layoutCore.getPosition()) + 1;
                String path = PATH.getChapDir();
                File file = new File(path);
                // Without the chapter dir, the order page is not opened at all.
                if (!file.exists()) {
                    APP.showToast(APP.getString(R.string.pack_accept_fail));
                    return;
                }
                // Skip chapters that are not missing. Stop at the first missing chapter whose file
                // is not in the chapter dir. A missing chapter whose file exists is passed over.
                while (book.getChapterTotal() > curChapID) {
                    path = PATH.getChapPathName(bookID, curChapID);
                    LOG.I("LOG", "bookID:" + bookID + " chapID:" + curChapID);
                    boolean missing = layoutCore.isMissingChap(curChapID);
                    if (!missing) {
                        curChapID++;
                        continue;
                    }
                    file = new File(path);
                    if (!file.exists()) {
                        break;
                    }
                    curChapID++;
                }
                // The cid sent is one past the loop index. For example, starting at position
                // chapter 2 gives curChapID 3. If 3 is present and 4 is missing with no file, the
                // loop stops at 4 and cid=5 is sent.
                packOrderURL = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + (curChapID + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + vBuy;
            }
            // Registered before the fee activity starts so its JSON messages reach mJsCallback.
            BookCityWindowManager.getInstance().setSecondaryJsonCallback(mJsCallback);
            feeIntent.putExtra("feeUrl", packOrderURL);
            // Request code 4096 identifies this result when the fee page returns.
            startActivityForResult(feeIntent, 4096);
            Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
            Map<String, String> eventMap = new ArrayMap<>();
            eventMap.put("page_type", "reading");
            eventMap.put("page_key", bookIdCache);
            eventMap.put("cli_res_type", "buy");
            // 点击订阅按钮打点
            BEvent.clickEvent(eventMap, true, null);
        }
    }
    private void loadCloudProgress() {
        CloudSyncManager.getInstance().restoreBook(layoutCore, book.getBookItem().mID, new ResultCallback() {

            @Override
            public void onResultCode(int arg0) {
            }

            @Override
            @SuppressWarnings("rawtypes")
            public void onResultList(ArrayList list) {
                // Posted whether or not the list is empty, so bookmarks from the restore are
                // applied and the page refreshed even when there is no progress record.
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (highLighter != null && book != null) {
                            highLighter.setBookMarks(book.getBookMarks());
                            layoutCore.onRefreshPage(false);
                        }
                    }
                });
                // A null list is treated as size 0.
                int size = list == null ? 0 : list.size();
                if (layoutCore == null || (book == null) || size <= 0)
                    return;
                // Only the first record is used. The pending flag is cleared so
                // promptCloudProgressSync can run again for it.
                alreBexInfo = (BookNoteData) list.get(0);
                mCloudSyncPending = false;
                if (getHandler() != null) {
                    getHandler().sendEmptyMessage(2006);
                }
            }
        });
    }

    private void promptCloudProgressSync() {
        if (layoutCore == null || alreBexInfo == null || mCloudSyncPending)
            return;
        // Chapter-fee books wait until mFeeBookReady is set before any prompt is shown.
        if (isChapFeeBook() && !mFeeBookReady) {
            return;
        }
        // Set before the remaining checks. Any early return below leaves it true, so a skipped
        // prompt is not offered again until loadCloudProgress clears it.
        mCloudSyncPending = true;
        int rootVCount = 1;
        // Prompt only when the cloud position is not a temp chapter position, both positions are
        // non-empty, and the cloud position is not already on the current page.
        if (!layoutCore.isTempChapterPosition(alreBexInfo.readPosition) && !StringUtil.isEmpty(alreBexInfo.readPosition) && !StringUtil.isEmpty(layoutCore.getPosition()) && !layoutCore.isPositionInCurPage(alreBexInfo.readPosition)) {
            int com = core.comparePosition(layoutCore.getPosition(), alreBexInfo.readPosition);
            // Only a negative comparison result leads to a prompt. Zero or positive results end
            // here.
            if (com < 0) {
                if (ttsController != null && ttsController.getStatus() == TTSStatus.Play) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                View rootV = (View) contentContainer.getParent();
                View decorView = getActivity().getWindow().getDecorView();
                int decorVCount = 1;
                if (decorView != null && decorView instanceof ViewGroup) {
                    decorVCount = ((ViewGroup) decorView).getChildCount();
                }
                if (rootV != null && rootV instanceof ViewGroup) {
                    rootVCount = ((ViewGroup) rootV).getChildCount();
                }

                // 有其他窗口显示时不弹同步提示
                if (rootVCount <= 1 && (mControl == null || !mControl.hasShowWindow())  ) {
                } else {
                    return;
                }
                if (alreBexInfo == null) {
                    return;
                }
                int resId = R.string.cloud_load_book_sys;
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
                    resId = R.string.cloud_load_book_sys_night;
                String pattern = getString(resId);
                String day;
                if (Util.compareToday(alreBexInfo.readTime, (System.currentTimeMillis())))
                    day = getString(R.string.today);
                else
                    day = Util.getyyyy_MM_dd(alreBexInfo.readTime);

                if (!StringUtil.isEmpty(alreBexInfo.readPosition)) {
                    String chapName = layoutCore.getChapterNameByPosition(alreBexInfo.readPosition);
                    LOG.I("LOG", "rsp.mReadpostion:" + alreBexInfo.readPosition + " chapName:" + chapName);
                    if (StringUtil.isEmpty(chapName))
                        chapName = APP.getString(R.string.chap_name_none);
                    String result = String.format(pattern, day, Util.getHH_mm(alreBexInfo.readTime), StringUtil.isEmpty(alreBexInfo.deviceName) ? getString(R.string.device_none) : alreBexInfo.deviceName, chapName);
                    CharSequence html = Html.fromHtml(result);
                    activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int eventCode, Object obj) {
                            // Event 1 keeps alreBexInfo. Any other event clears the highlight,
                            // dismisses window 900000003 and drops alreBexInfo, so the same
                            // record is not prompted again. Only 11 also jumps to the cloud
                            // position.
                            if (eventCode == 1)
                                return;
                            if (eventCode == 11 && layoutCore != null && alreBexInfo != null) {
                                layoutCore.onGotoPosition(alreBexInfo.readPosition);
                            }
                            clearHighlight();
                            if (mControl != null) {
                                mControl.dissmiss(900000003);
                            }
                            alreBexInfo = null;
                        }
                    });
                    View view = DefaultView.getDefaultContent("", new SpannableStringBuilder(html));
                    activity.getAlertDialogController().showDialog(getActivity(), view, APP.getString(R.string.syc_read_progress), false, false);
                }
            }
        }
    }

    /**
     * browserCallback is notified after the window is dismissed.
     */
    private void dismissMenuWindow(int num) {
        mControl.dissmiss(num);
        if (browserCallback != null) {
            browserCallback.onDismiss();
        }
    }

    private void showGuide(String location) {
        if (GuideHelper.shouldShowGuideForUser("guideOld19", 1001)) {
            // Created lazily and reused across calls.
            if (guideController == null) {
                guideController = new GuideController();
            }
            guideController.showGuideByKey(getActivity(), contentContainer, "guideOld19");
        }
    }

    /**
     * 退出前检查下载任务，并弹窗，有任务返回true，没任务返回false
     */
    private boolean confirmExitWithDownloadTask() {
        // With no book item, the download key falls back to this fragment's hashCode and the
        // chapter pack task key to "0".
        BookItem bookItem = book == null ? null : book.getBookItem();
        String downloadKey = bookItem == null ? String.valueOf(hashCode()) : bookItem.mFile;
        String taskKey1 = SerializedEpubHelper.getChapPackTaskKey(bookItem == null ? "0" : "" + bookItem.mBookID);
        boolean hasDownloadTask;
        // Chapter-fee books are checked in ReadOrderTaskManager. All others are checked in
        // PackDownloadManager.
        if (isChapFeeBook()) {
            hasDownloadTask = ReadOrderTaskManager.getInstance().hasTask(taskKey1);
        }else {
            hasDownloadTask = PackDownloadManager.getInstance().isDownloading(downloadKey);
        }
        // Returning true means a dialog is shown instead of exiting. Only event 12 cancels the
        // task and releases the book. Other choices keep reading open and the download running.
        if (hasDownloadTask) {
            // Copied so the anonymous listener can capture it.
            String finalDownloadKey = downloadKey;
            APP.showDialog(getString(R.string.exit_reading), APP.getString(R.string.chap_download_cache_tip), R.array.chap_cache_download, new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventCode, Object obj) {
                    switch (eventCode) {
                        case 12:
                            if (isChapFeeBook()) {
                                ReadOrderTaskManager.getInstance().cancelTask(taskKey1);
                            } else {
                                PackDownloadManager.getInstance().cancelDownload(finalDownloadKey);
                            }
                            releaseBook();
                            break;
                    }
                }
            }, null);
            return true;
        } else {
            return false;
        }
    }

    public void openCommonWindow(String url) {
        // Each call builds a new window and replaces mCommonWindow and mWindowWebView.
        mCommonWindow = new CommonWindow(getActivity());
        mCommonWindow.setSize(3);
        mCommonWindow.setAnimationListener(mWebAction);
        mCommonWindow.setIClickCloseIconListener(new OnCloseListener() {
            @Override
            public void onClose() {
                BookCityWindowManager.getInstance().unregisterWindow(4, mCommonWindow);
            }
        });

        mWindowWebView = mCommonWindow.getWebView();
        mWindowWebView.setmIWbViewProgListener(mWebEventCallback);
        mWindowWebView.loadUrl(url);
        BookCityWindowManager.getInstance().setTertiaryJsonCallback(mWebCloseCallback);

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Added hidden; showing it is left to the window's own animation and the window manager.
        mCommonWindow.setVisibility(View.GONE);
        getActivity().addContentView(mCommonWindow, p);
        // Registered under id 4. The close icon unregisters the same instance.
        BookCityWindowManager.getInstance().registerWindow(4, mCommonWindow);
    }

    /**
     * Safe to call when no window exists or it is already detached. The tertiary JSON callback is
     * cleared in every case.
     */
    private void releaseCommonWindow() {
        if (mCommonWindow != null) {
            // Removed from whatever parent addContentView attached it to.
            ViewGroup vg = (ViewGroup) mCommonWindow.getParent();
            if (vg != null) {
                vg.removeView(mCommonWindow);
            }
        }
        mCommonWindow = null;
        mWindowWebView = null;
        BookCityWindowManager.getInstance().setTertiaryJsonCallback((OnJsonCallbackA) null);
    }

}
