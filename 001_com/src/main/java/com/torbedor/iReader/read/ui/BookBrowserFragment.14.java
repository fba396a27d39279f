package com.torbedor.iReader.read.ui;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import report.openbook.BookFileChecker;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.AbsBook;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.threadpool.TaskPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.report.ReportSender;
import com.torbedor.report.report.ReportField;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter>
        implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {

    public static boolean sBookOpened;
    public static final String DICT_DIR = "dict";
    public static boolean isDebugMode = false;

    private String bookAdId;
    private boolean mStateFlag;
    private TtsPlayController ttsController;
    private BookLinkHandler adapter;
    private Relation mRelation;
    private VideoAdView mCustomObserver;
    private ImageAdView imageAdView;
    private AudioAdView audioAdView;
    private FrameLayout contentContainer;
    public boolean isPaused;
    private boolean chapterFeeDownloadEnabled;
    private Activity_BookBrowser_TXT activity;
    private IReadWidget mReadWidget;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public AbsBook book;
    public String mBookPath;
    private int loadingChapterId;
    private Rect mSelectRect;
    private boolean mPendingFlag;
    public MotionEvent mMotionEvent = null;
    public String mExtraText = "";
    private boolean ideaLoadEnd = false;
    private boolean mIsSerialized = false;

    /**
     * Listens for chapter idea loads. It holds the fragment only through a WeakReference, so a
     * pending idea load does not keep a closed reader alive.
     */
    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }
            // Only a load that includes the chapter now on screen forces a relayout and refresh;
            // loads for other chapters are ignored.
            if (chapterIds.contains(fragmentRef.get().curChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    // 通过反射访问 WindowManager.LayoutParams.buttonBrightness
    static class ButtonBrightness {
        /**
         * Cached after the first successful lookup, so reflection runs only once per process.
         */
        private static Field buttonBrightnessField;

        /**
         * Returns true once the field is cached. If the lookup fails, the field stays null, so
         * every later call tries the reflection lookup again and returns false.
         */
        static boolean isSupported() {
            boolean supported = true;
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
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
         * Does nothing unless isSupported() has already found the field, so call isSupported()
         * first.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancel handler for the chapter download progress dialog. Its param is the object given to
     * showProgressDialog: the chapter path in loadChapter, or the task id in the scroll and TTS
     * variants.
     */
    class DownloadCancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object param) {
            ChapDownloadManager.getInstance().cancelTask((String) param);
            layoutCore.onStopAutoScroll();// 取消时停止滚屏
            // Tells the engine the download failed, so it stops waiting for the chapter.
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    /**
     * Reports an ad as shown with type 2. For a ChapterPatchBook it also tells the book to dismiss
     * that ad.
     */
    private final void reportAdvertisementShow(JNIMessageStrs strs, int arg1, int arg2) {
        String adID = strs.str1;
        if (book instanceof ChapterPatchBook && ! TextUtils.isEmpty(adID)) {
            ((ChapterPatchBook) book).dismissAdvertise(adID);
        }
        if (! TextUtils.isEmpty(adID)) {
            ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getDeviceId());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(2));
            map.put("adid", adID);
            // Position id is bookId + "_pos_" + chapter index, e.g. book 1234 at chapter index 5
            // gives "1234_pos_5".
            map.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapIndex());
            AdManager.getInstance().reportLog(getActivity(), 0, map);
        }
        if (book != null && book.getBookItem() != null) {
            String mName = book.getBookItem().mName;
            String.valueOf(book.getBookItem().mBookID);
        }
    }

    private final void openBookmarkMenu(int actionBy) {
        loadVipInfo();
        BEvent.event("bkmu");
    }

    /**
     * Shows a zoomable image view for a tapped image, except while the current page is an HTML fee
     * page.
     */
    private final void showPinchImage(JNIMessageStrs msg, int imageId, Rect imageRect, boolean dragging) {
        if (!layoutCore.isHtmlFeePageCur()) {
            // Works on a copy, so the status bar shift below does not change the caller's rect.
            final Rect fRect = new Rect(imageRect);
            // Below API 19 with the system bar shown, the rect is moved down by the status bar
            // height, e.g. a top of 100 with a 50px bar becomes 150.
            if (Build.VERSION.SDK_INT < 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                int top = Util.getStatusBarHeight();
                fRect.top += top;
                fRect.bottom += top;
            }
            imageAdView = new ImageAdView(getActivity(), contentContainer, fRect,
                    new PinchImageView.onImageViewStateChangeListener() {

                        @Override
                        public void onShareHide() {
                        }

                        @Override
                        public void onShareShow() {
                        }

                        @Override
                        public void onImageViewShow() {

                        }

                        @Override
                        public void onImageViewDismiss() {
                            // Clears the reference so a new image view can be created next time.
                            imageAdView = null;
                        }
                    });
            imageAdView.show(layoutCore, msg.str1, msg.str2, dragging, false);
        }
    }

    /**
     * Dispatches a tap on an HTML element. Named actions in str1 are handled first and return;
     * otherwise str1 is matched by URL prefix.
     */
    private final void handleHtmlAction(JNIMessageStrs msg) {
        if (adapter == null || book == null || book.getBookItem() == null)
            return;
        if (!TextUtils.isEmpty(msg.str1)) {
            int chapIndex = book.getChapIndex();
            // 翻页模式为 3 时使用正在加载的章节ID
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                chapIndex = loadingChapterId;
            }
            if ("fee_reload".equals(msg.str1)) {
                mPresenter.onChapterClick(String.valueOf(book.getBookItem().mBookID), chapIndex);
                return;
            } else if ("chapter_order".equals(msg.str1)) {
                loadChapter(book.getBookItem().mBookID, chapIndex);
                Map<String, String> param = new ArrayMap<String, String>();
                param.put("page_type", "reading");
                param.put("page_name", String.valueOf(book.getBookItem().mName));
                param.put("page_key", String.valueOf(book.getBookItem().mBookID));
                param.put("cli_res_type", "buy_chapter");
                param.put("cli_res_name", "购买本章");
                param.put("block_type", "inset_page");
                param.put("block_name", "章节插页");
                BEvent.clickEvent(param, true, null);
                return;
            } else if ("batch_order".equals(msg.str1)) {
                orderChapter(0);
                chapterFeeDownloadEnabled = false;
                Map<String, String> param = new ArrayMap<String, String>();
                param.put("page_type", "reading");
                param.put("page_name", String.valueOf(book.getBookItem().mName));
                param.put("page_key", String.valueOf(book.getBookItem().mBookID));
                param.put("cli_res_type", "buy_batch");
                param.put("cli_res_name", "批量购买");
                param.put("block_type", "inset_page");
                param.put("block_name", "章节插页");
                BEvent.clickEvent(param, true, null);
                return;
            } else if ("ad_button_href".equals(msg.str1)) {
                if (ChapterOrderPresenter.readOrderCache != null && ChapterOrderPresenter.readOrderCache.size() > 0) {
                    // The cache key is the book id joined to chapIndex + 1 as text, e.g. book 1234
                    // with chapIndex 4 gives "12345".
                    ReadOrder readOrder = ChapterOrderPresenter.readOrderCache.get(book.getBookItem().mBookID + "" + (chapIndex + 1));
                    if (readOrder != null && readOrder.mAdInfo != null && !TextUtils.isEmpty(readOrder.mAdInfo.mUrl)) {
                        WebNavigator.openUrlWithRightStr(readOrder.mAdInfo.mUrl, "");
                    }
                }
                return;
            }
        }
        if (msg.str1.startsWith("iReaderChapAdv://")) {
            ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getDeviceId());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(2));
            map.put("adid", bookAdId);
            map.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapIndex());
            // Chapter ad clicks report type 2 with action 1; ad video clicks below report type 1.
            AdManager.getInstance().reportLog(getActivity(), 1, map);
            adapter.openAdLink(getActivity(), msg.str1);
        } else if (msg.str1.startsWith("iReaderGiftSend://1") || msg
                .str1.startsWith("iReaderGiftSend://2")) {
            adapter.openGiftLink(getActivity(), msg.str1, book.getBookItem().mBookID, book.getBookItem().mName, book.getChapIndex());
        } else if (msg.str1.startsWith("iReaderDianZhan://")) {
            if (book instanceof ChapterPatchBook) {
                // The vote uses chapIndex + 1, the same offset used for the read order cache key.
                int idx = book.getChapIndex() + 1;
                ((ChapterPatchBook) book).notifyVoteChapter(idx);
                // The patch item is reloaded and redrawn so the new vote state shows at once.
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefresh();
            }
        } else if (msg.str1.startsWith("iReaderComment://"))
            openBookBbs();
        else {
            adapter.openLink(getActivity(), book, msg.str1);
            if (msg.str1.startsWith("iReaderAdVideo://")) {
                ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
                map.put("p1", Account.getInstance().getDeviceId());
                map.put("user", Account.getInstance().getUserName());
                map.put("type", String.valueOf(1));
                map.put("adid", bookAdId);
                map.put("posid", book.getBookItem().mBookID + "_pos_" + book.getChapIndex());
                AdManager.getInstance().reportLog(getActivity(), 1, map);
            }
        }
    }

    private final void showAudioPlayer(JNIMessageStrs msg, Rect audioRect) {
        audioAdView = new AudioAdView(getActivity(), contentContainer, book);
        audioAdView.setCallback(new AudioAdView.AudioAdCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
                audioAdView = null;
            }
        });
        audioAdView.play(msg.str1);
    }

    /**
     * Hides any popup and the reading pendant while a video plays; the pendant comes back only
     * when the video is closed.
     */
    private final void showVideoAd(JNIMessageStrs msg, Rect videoRect) {
        dismissPopupIfShowing();
        mCustomObserver = new VideoAdView(getActivity(), book, contentContainer, videoRect);

        mCustomObserver.setListener(new VideoAdListener() {
            @Override
            public void onVideoShow() {
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onVideoClose() {
                mCustomObserver = null;

                if (mReadWidget != null) {
                    mReadWidget.showReadingPendantView();
                }
            }
        });
        if (mReadWidget != null) {
            mReadWidget.hideReadingPendantView();
        }
        mCustomObserver.play(msg.str1);
    }

    private final void handleLinkAction(JNIMessageStrs msg, Rect actionRect) {
        if (msg != null) {
            String url = msg.str1;

            // A null message is ignored.
            showTextTagging(url, actionRect, null);
        }
    }

    private final void handleActionLink(JNIMessageStrs msg, Rect actionRect) {
        String url = msg.str1;
        showLinkTagging(url, actionRect);
    }

    private final void ignoreImageAction(JNIMessageStrs msg, Rect imageRect) {
    }

    /**
     * Reuses one lazily created Rect instead of allocating one per touch.
     */
    private final void setTouchRect(int left, int top, int right, int bottom) {
        if (mSelectRect == null) {
            mSelectRect = new Rect();
        }
        mSelectRect.left = left;
        mSelectRect.top = top;
        mSelectRect.right = right;
        mSelectRect.bottom = bottom;
    }

    private final void enableScreenOn() {
        activity.mForceScreenOn = true;
        if (getHandler() != null) {

            // Drops any pending screen-off callback, so the forced screen-on is not undone by an
            // earlier timer.
            getHandler().removeCallbacks(activity.mOffScreenRunnable);
        }
        activity.setScreenOn();
    }

    /**
     * Leaves auto scroll, gives the screen timeout back to the activity, dismisses the auto-read
     * control and logs the exit.
     */
    private final void quitAutoRead() {

        layoutCore.mIsAutoScrolling = false;
        activity.mForceScreenOn = false;
        activity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);

        activity.offScreenOn();

        // Logging errors are swallowed so leaving auto read still finishes and the navigation bar
        // is still closed.
        try {
            //自动翻页-退出
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("tg", String.valueOf(0));
            // Logged value is 101 - speed, so speed 1 logs 100 and speed 100 logs 1.
            map.put("val", String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", map);
        } catch (Exception e) {
        }

        // Delayed 300 ms, after the dismissal and toast above.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        }, 300L);
    }

    private final void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    /**
     * 转发给tts处理
     */
    private final void forwardToTts(JNIMessageStrs msg, int dirction, int y) {
        ttsController.handleMessage(msg, dirction, y);
    }

    /**
     * A bookId of 0 keeps the current id. The chapter list is then rebuilt on a pool thread.
     */
    private final void reloadBookInBackground(int bookId) {
        if (bookId != 0) {
            book.getBookItem().mBookID = bookId;
        }
        TaskPool.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because it runs later, when the book may be gone
                // or the activity finishing.
                if (book == null || isFinishing())
                    return;
                book.getChapters(false);
            }
        });
    }

    /**
     * Fee books open through the serialized path. Otherwise a local chapter file is appended at
     * once, and a missing one is downloaded behind a cancelable progress dialog.
     */
    private final void loadChapter(int bookId, int chapId) {

        if (isChapFeeBook())
            openSerializedChapter(bookId, chapId);
        else {
            String chapPath = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                // The engine is told the result either way, so it does not keep waiting for this
                // chapter.
                boolean success = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(success);
                // Failures with error code 205 are not reported, and only book files checked by
                // BookFileChecker are reported.
                if (BookFileChecker.isBookFile(mBookPath) && !success && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId2());
                    map.put("bookPath", mBookPath);
                    // If a ".error" copy of the chapter exists, its path is the one reported.
                    if (FILE.isExist(chapPath + ".error"))
                        chapPath += ".error";
                    map.put("chapPath", chapPath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.report(ReportField.OPEN_BOOK, map);
                }

            } else {
                // Saved so HTML actions in effect mode 3 act on the chapter being fetched.
                loadingChapterId = chapId;
                // Any running task for the same path is cancelled before a new request, so one
                // download per chapter is active.
                ChapDownloadManager.getInstance().cancelTask(chapPath);
                ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), chapPath);
            }
        }
    }

    /**
     * Same as loadChapter, but used while scrolling: it checks the network first and drops waiting
     * requests for the book before asking for this chapter.
     */
    private final void loadChapterByScroll(int bookId, int chapId) {
        LOG.E("LOG", "CHapID:" + chapId);
        if (isChapFeeBook())
            openSerializedChapter(bookId, chapId);
        else {
            String chapPath = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean success = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(success);
                if (BookFileChecker.isBookFile(mBookPath) && !success && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId2());
                    map.put("bookPath", mBookPath);
                    if (FILE.isExist(chapPath + ".error"))
                        chapPath += ".error";
                    map.put("chapPath", chapPath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.report(ReportField.OPEN_BOOK, map);
                }
            } else {
                // With no network the scroll is stopped and the engine is told the chapter failed,
                // so no download is queued and no dialog shows.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                    return;
                }
                loadingChapterId = chapId;
                ChapDownloadManager.getInstance().removeWaitingByBook(bookId, 1);
                ChapDownloadManager.getInstance().cancelTask(chapPath);
                String taskId = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                // The dialog gets the task id from requestChap, which DownloadCancelListener
                // passes to cancelTask.
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), taskId);
            }
        }
    }

    /**
     * Same as loadChapterByScroll, but for TTS playback.
     */
    private final void loadChapterByTts(int bookId, int chapId) {
        LOG.E("LOG", "CHapID:" + chapId);
        if (isChapFeeBook())
            openSerializedChapter(bookId, chapId);
        else {
            String chapPath = PATH.getChapPathName(bookId, chapId);
            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean success = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(success);
                if (BookFileChecker.isBookFile(mBookPath) && !success && error.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId2());
                    map.put("bookPath", mBookPath);
                    if (FILE.isExist(chapPath + ".error"))
                        chapPath += ".error";
                    map.put("chapPath", chapPath);
                    map.put("scene_reason_code", String.valueOf(error.code));
                    map.put("error_msg", "on onJNIEventDownChapByTTS::" + error.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportSender.report(ReportField.OPEN_BOOK, map);
                }
            } else {
                // With no network only TTS is paused; unlike the scroll path, the engine is not
                // sent a download failure here.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    ttsController.pause();
                    return;
                }
                loadingChapterId = chapId;
                ChapDownloadManager.getInstance().removeWaitingByBook(bookId, 1);
                ChapDownloadManager.getInstance().cancelTask(chapPath);
                String taskId = ChapDownloadManager.getInstance().requestChap(bookId, chapId, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), taskId);
            }
        }
    }
}
