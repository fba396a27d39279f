package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.report.ReportSender;
import com.torbedor.report.report.ReportField;
import app.rennelio.ChapterListController;
import app.syvetia.EpubDownloadTask;
import app.syvetia.FeeDispatcher;
import app.syvetia.ReadOrderTaskManager;
import report.openbook.BookFileChecker;
import report.openbook.OpenBookUploader;
import task.TaskObservable;
import task.TaskObserver;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver {
    public static boolean sBookOpened;
    public static final String DICT_DIR = "dict";
    public static final String DICT_FILE = "dict.utf8.xdb";
    public static boolean isDebugMode = false;
    private boolean isFirstResume;
    private String bookIdCache;
    private String bookAdId;
    private String bookId;
    private boolean isBookOpenDone;
    private boolean isLandscape;
    private HighLighter highLighter;
    private TtsPlayController ttsController;
    private BrowserCallback browserCallback;
    private BookLinkHandler adapter;
    private boolean isIdeaEnabled;
    private View.OnKeyListener keyListener;
    private JNIDividePageCallback dividePageCallback;
    private ReadMenu_Bar readMenuBar; // top/bottom status bars
    private IdeaManager ideaManager;
    private boolean chapAdvInserted;
    private JNINavigationCallback navigationCallback;
    private GestureDetector mGestureDetector;
    private PageTouchHandler pageTouchHandler;
    private ReadMenuController readMenuController;
    private ReadViewHelper readViewHelper;
    private ViewHighLight mHighLightView;// 高亮显示view
    private FrameLayout contentContainer;
    private ChapterListController mDialogView;
    private LayoutInflater mInflater;
    private String adId;
    private PagePreviewController pagePreview;
    private GuideManager guideController;
    private String bookErrorKey;
    private GalleryManager galleryManager;
    public boolean isPaused;
    private boolean suppressFeeProgress;
    private float previewScale;
    private int openRetryCount;
    private View mRootView;
    private IReadWidget mReadWidget;
    private boolean drmPendingResume;
    private boolean isOnlineBook;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BaseBook book;
    public String mBookPath;
    private boolean isResumed;
    private int loadingChapterId;
    private float mTouchOffset;
    private boolean isAutoScrolling;
    private boolean isMenuShowing;
    private Rect mClickRect;
    private boolean isScreenOn;
    private int mViewWidth = -1;
    private int mViewHeight = -1;
    private Time mTime = new Time();
    public MotionEvent lastMotionEvent = null;
    private boolean isBookmarkType = true;
    public String bookType = "";
    private ArrayMap<String, String> chapterDataMap = new ArrayMap<>();
    private boolean ideaLoadEnd = false;
    private boolean mIsSerialized = false;
    private boolean feeBuyAlreadyDone = false;
    private int currentChapterIndex = -1;
    private int downloadingChapId = -1;
    boolean isFeeRefreshing = false;

    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
            // A weak reference keeps the manager from holding the fragment alive. The layout is
            // reapplied only when the loaded ideas include the current chapter.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null
                    && chapterIds.contains(fragmentRef.get().curChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * The reflected field is cached only after a successful lookup, so a failed lookup is
         * repeated on every call.
         */
        static boolean isButtonBrightnessAvailable() {
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
                            .getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                return true;
            }
        }

        /**
         * Does nothing until isButtonBrightnessAvailable has found the field. Reflection errors
         * are printed and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(params, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class DownloadCancelListener implements APP.ProgressCancelListener {

        @Override
        public void onCancel(Object param) {
            // param is the task id given to showProgressDialog when the download was queued.
            ChapDownloadManager.getInstance().removeTask((String) param);
            // 关闭自动滚屏
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class CancelFinishListener implements APP.ProgressCancelListener {

        @Override
        public void onCancel(Object param) {
            // Cancel records open failure code 2 before closing the activity.
            BookBrowserFragment.this.failOpenWithReason(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            // When a fee purchase has just finished, the purchase state is cleared and the screen
            // closes. The exception is a chapter-fee book waiting on a DRM resume, which stays
            // open.
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                if (feeBuyAlreadyDone) {
                    feeBuyAlreadyDone = false;
                    currentChapterIndex = -1;
                    if (!isChapFeeBook() || !drmPendingResume) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114:
                // msg.obj must be an Integer, and the catalog counts as complete only when it is
                // 1.
                book.getBookItem().mBookOverStatus = (Integer) msg.obj;
                layoutCore.setCatalogStatus(((Integer) msg.obj).intValue() == 1);
                break;
            // The break at the chapter-id mismatch leaves the whole switch, not just the else. For
            // a chapter other than the awaited one, reloadFeeChapter and hideProgressDialog below
            // are therefore skipped.
            case 111:
                try {
                    if (isChapFeeBook()) {
                        String chapPathName = (String) msg.obj;
                        if (!StringUtil.isEmpty(chapPathName) && FILE.isExist(chapPathName)) {
                            layoutCore.notifyDownLoadChapFinish(true);// 下载结束，通知jni
                        } else if (!drmPendingResume) {
                            failOpenWithDetail(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                            finish();
                        } else {
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                    } else {
                        int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
                        if (chapId != loadingChapterId) {
                            break;
                        }
                        // Clear the awaited id before appending so a repeated finish message for
                        // the same chapter fails the check above and is not appended twice.
                        loadingChapterId = -1;
                        String chapFile = PATH.getChapPathName(book.getBookItem().mBookID, chapId);
                        LOG.E("LOG", "append chap:" + chapFile);
                        ZLError error = new ZLError();
                        boolean appendChapResult = layoutCore.appendChap(chapFile, book.getBookItem().mType, error);
                        layoutCore.notifyDownLoadChapFinish(appendChapResult);// 下载结束，通知jni
                        // Report only when the checker wants this book, the append failed, and the
                        // error code is not 205.
                        if (BookFileChecker.needReport(mBookPath) && !appendChapResult && error.code != 205) {
                            ArrayMap<String, String> originReportData = new ArrayMap<>();
                            originReportData.put("book_id", getBookIdString());
                            originReportData.put("bookPath", mBookPath);
                            String reportPath = chapFile;
                            // If a ".error" file sits next to the chapter file, report that path
                            // instead.
                            if (FILE.isExist(reportPath + ".error")) {
                                reportPath = reportPath + ".error";
                            }
                            originReportData.put("chapPath", reportPath);
                            originReportData.put("scene_reason_code", String.valueOf(error.code));
                            originReportData.put("error_msg",
                                    "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + error.toString());
                            originReportData.put("scene_reason", String.valueOf(4));
                            ReportSender.report(ReportField.OPEN_BOOK, originReportData);
                        }
                    }
                    reloadFeeChapter(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideProgressDialog();
                break;
            case 112: {
                int chapId = PATH.getChapIDByChapPathName((String) msg.obj);
                // Only the chapter being awaited gets the failure toast and has its id cleared. In
                // every case the engine is told the download failed.
                if (chapId == loadingChapterId) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    loadingChapterId = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                layoutCore.notifyDownLoadChapFinish(false);
                break;
            }
            case 113:
                showCatalogWindow(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            // These codes are consumed with no action, so the base class never sees them.
            case 117:
            case 118:
            case 363:
            case 450:
            case 1000:
            case 90039:
            case 90040:
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case 121: {
                // The percentage runs only for the chapter being downloaded, found by the tag
                // "<bookId>/c-<chapId>.zycp" at the end of the path. It also needs a total over
                // 150000, so the divisor is at least 1500 and never zero. For example, 50000 of
                // 200000 gives 50000 / 2000 = 25%.
                DOWNLOAD_INFO info = (DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo");
                if (downloadingChapId > 0) {
                    String mChapTag = bookId + "/c-" + downloadingChapId + ".zycp";
                    if (info != null && !TextUtils.isEmpty(info.filePathName)
                            && info.filePathName.endsWith(mChapTag) && info.fileTotalSize > 150000
                            && (info.downloadStatus == 1 || info.downloadStatus == 4)) {
                        APP.showProgressDialog("\u6b63\u5728\u8bfb\u53d6\u56fe\u4e66 "
                                + info.fileCurrSize / (info.fileTotalSize / 100) + "% ");
                    }
                }
                if (browserCallback != null) {
                    browserCallback.onDownloadUpdate(info.filePathName);
                }
                break;
            }
            case 122:
                if (browserCallback != null) {
                    browserCallback.onStartGetInfo();
                }
                break;
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
                        + getResources().getString(R.string.download_complete));
                break;
            case 124:
                if (browserCallback != null) {
                    browserCallback.onDownloadUpdate((String) msg.obj);
                }
                break;
            case 141:
                if (needRefreshCatalog()) {
                    insertChapPageAdv();
                    // The catalog is marked updated only when msg.obj is Boolean true.
                    if (msg.obj != null && msg.obj instanceof Boolean && (Boolean) msg.obj) {
                        layoutCore.setCatalogUpdated();
                    }
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                loadingChapterId = -1;
                break;
            case 300:
                layoutCore.onRefreshPage(false);
                break;
            case 309:
                if (highLighter != null && book != null) {
                    highLighter.setBookMarks(book.getBookMarks());
                }
                break;
            case 361: {
                ChapDownloadManager.getInstance().addDownloadTask(msg.arg1, msg.arg2, 1);
                break;
            }
            case 362: {
                // A net type of -1 aborts before the awaited id or any task is touched.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    return true;
                }
                int bookID = book.getBookItem().mBookID;
                int chapID = (Integer) msg.obj;
                PATH.getChapPathName(bookID, chapID);
                // Set the awaited id before queueing, so the finish (111) and fail (112) messages
                // can match it.
                loadingChapterId = chapID;
                // Cancel this book's type-1 tasks and drop any old task for the same path, so a
                // fresh type-0 task is queued. The returned task id becomes the cancel parameter
                // for DownloadCancelListener.
                ChapDownloadManager.getInstance().cancelBookTasks(bookID, 1);
                ChapDownloadManager.getInstance().removeTask(PATH.getChapPathName(bookID, chapID));
                String taskId = ChapDownloadManager.getInstance().addDownloadTask(bookID, chapID, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(), taskId);
                break;
            }
            case 405:
                hideProgressDialog();
                if (isChapFeeBook() && drmPendingResume) {
                    break;
                }
                finish();
                break;
            case 406:
                hideProgressDialog();
                if (isChapFeeBook() && drmPendingResume) {
                    break;
                }
                finish();
                break;
            case 410:
                book.startOrder();
                break;
            case 411:
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefresh();
                break;
            case 413:
                if (isFinishing()) {
                    return true;
                }
                if (book != null && book.getBookItem() != null) {
                    feeBuyAlreadyDone = true;
                    mIsSerialized = true;
                    int tmpBookId = book.getBookItem().mBookID;
                    if (isChapFeeBook()) {
                        // Chapter-fee books need a chapter index of at least 1 before the fee
                        // request. Other books reopen through the epub URL instead.
                        if (currentChapterIndex < 1) {
                            return true;
                        }
                        APP.showProgressDialog(APP.getString(R.string.loading_order),
                                new FeeDispatcher.CancelListener() {
                            @Override
                            public void onCancel(Object param) {
                                super.onCancel(param);
                                if (!BookBrowserFragment.this.drmPendingResume) {
                                    BookBrowserFragment.this.finish();
                                }
                            }
                        }, null);
                        OpenBookUploader.getInstance().appendRecord(
                                "chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + tmpBookId + ",chapter=" + currentChapterIndex);
                        FeeDispatcher.getInstance().requestChapFee(tmpBookId, currentChapterIndex, new TaskObserver() {
                            @Override
                            public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                                APP.hideProgressDialog();
                                if (!BookBrowserFragment.this.drmPendingResume) {
                                    BookBrowserFragment.this.openBookFromStart();
                                }
                            }
                        }, false);
                        break;
                    }
                    String strUrl = "iReaderEpub://book?bookid=" + tmpBookId;
                    adapter.openUrl(getActivity(), book, strUrl);
                    break;
                }
                return true;
            case 451: {
                Intent restReminderIntent = new Intent();
                restReminderIntent.setClass(getActivity(), Activity_RestMinder.class);
                if (book != null && book.getBookItem() != null) {
                    restReminderIntent.putExtra("bname", book.getBookItem().mName);
                    restReminderIntent.putExtra("bid", book.getBookItem().mBookID);
                }
                startActivity(restReminderIntent);
                getHandler().removeMessages(451);
                long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (rstTime > 0L) {
                    // Earlier pending reminders are removed above, so at most one stays queued.
                    // The delay is minutes times 60000 ms, so 30 minutes gives 1800000 ms, and a
                    // value of zero or less stops the reminders.
                    getHandler().sendEmptyMessageDelayed(451, 60000L * rstTime);
                }
                break;
            }
            case 600:
                BookCityWindowManager.getInstance().setPrimaryJsonCallback(mJsCallback);
                // When no TTS is playing and the fragment is stopped or the page view is disabled,
                // the book file is deleted instead of opening the fee screen.
                if (!ttsController.isPlayerActive() && (isStoped() || !bookView.isEnabled())) {
                    FeeManager.getInstance().deleteBookFile();
                } else {
                    if (ttsController.isPlayerActive()) {
                        // Auto pause is switched off only around this explicit pause, then
                        // restored.
                        ttsController.setAutoPauseEnabled(false);
                        ttsController.pause();
                        ttsController.setAutoPauseEnabled(true);
                    }
                    Intent intent = new Intent(getActivity(), ActivityFee.class);
                    intent.putExtra("start_from", 1);
                    startActivityForResult(intent, 4096);
                    // The page view stays disabled until the fee screen returns with request code
                    // 4096. While it is disabled, another 600 takes the delete branch above.
                    bookView.setEnabled(false);
                    if (browserCallback != null && browserCallback.downloadView != null) {
                        browserCallback.downloadView.setEnabled(false);
                    }
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
                APP.hideProgressDialog();
                break;
            case 607:
                isPaused = true;
                break;
            case 627:
                // Re-purchase needs a non-empty error key and a network; otherwise the message is
                // consumed silently.
                if (TextUtils.isEmpty(bookErrorKey)) {
                    return true;
                }
                if (Device.getNetType() == -1) {
                    return true;
                }
                if (!isStoped() && bookView.isEnabled()) {
                    Intent intent = new Intent(getActivity(), ActivityReFee.class);
                    intent.putExtra("url", bookErrorKey);
                    startActivityForResult(intent, 4097);
                    bookView.setEnabled(false);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else {
                    FeeManager.getInstance().deleteBookFile();
                }
                APP.hideProgressDialog();
                break;
            case 1141:
                if (drmPendingResume) {
                    hideProgressDialog();
                }
                if (isFinishing()) {
                    return true;
                }
                if (isOnlineBook) {
                    hideProgressDialog();
                    openBookFromStart();
                } else if (drmPendingResume) {
                    // After the serialized catalog is filled, the book's over status is set to 1
                    // or 0 to match the catalog completion flag.
                    if (fillSerialEpubCatalogCheck()) {
                        insertChapPageAdv();
                        boolean isCompleted = ((SerializedEpubBook) book).buildBbsItem();
                        if (book.getBookItem() != null) {
                            book.getBookItem().mBookOverStatus = isCompleted ? 1 : 0;
                        }
                        layoutCore.setCatalogStatus(isCompleted);
                        layoutCore.setCatalogUpdated();
                    }
                    promptCloudProgressSync();
                }
                if (mDialogView != null) {
                    // A missing root view gives the dialog a size of 0 by 0.
                    mDialogView.show(mControl, book, layoutCore, configChanger.getRenderConfig(),
                            mRootView != null ? mRootView.getWidth() : 0,
                            mRootView != null ? mRootView.getHeight() : 0);
                }
                break;
            case 2000: {
                if (msg.obj == null) {
                    return true;
                }
                TwoPointF twoPointF = (TwoPointF) msg.obj;
                showHighlightMenu(twoPointF, false, false);
                break;
            }
            case 2001:
                // Only the line selection mode adds a highlight, using the stored color or the
                // fixed default. The selection is cleared in every mode.
                if (msg.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    try {
                        book.addHighlight((String) null, color);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BEvent.event("ps_highlight_line");
                    TaskMgr.getInstance().addFeatureTask(16);
                }
                clearSelection();
                break;
            case 2003:
                mControl.dissmiss(900000003);
                break;
            case 2006:
                if (isFinishing()) {
                    return true;
                }
                if (layoutCore == null) {
                    return true;
                }
                layoutCore.clearHighlightItems();
                book.reloadHighlights();
                if (mControl != null && layoutCore.isBookOpened()) {
                    updateIdeaView(true);
                }
                if (ideaManager != null) {
                    ideaManager.reload();
                }
                promptCloudProgressSync();
                break;
            case 7007:
                if (mHighLightView != null && msg.obj != null && msg.obj instanceof TwoPointF) {
                    mHighLightView.setPoints((TwoPointF) msg.obj, msg.arg1);
                }
                break;
            case 7008:
                if (mHighLightView != null) {
                    mHighLightView.invalidate();
                }
                break;
            case 7009:
                onHighlightShow(msg.arg1 == 1);
                break;
            case 8000:
                showReadMenu();
                break;
            case 8001:
                hideReadMenu();
                break;
            case 10101:
                openLink((String) msg.obj, false, true);
                break;
            case 10102:
                openLink((String) msg.obj, true, false);
                break;
            case 90001:
                onJniLayoutStart();
                break;
            case 90002:
                onJniLayoutFinish();
                break;
            case 90003:
                onJniOpenResult(false);
                break;
            case 90004:
                try {
                    openBookFromStart();
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
            case 90005:
                onJniOpenResult(true);
                break;
            case 90006:
                onJniBookClosed();
                break;
            case 90007:
                onJniPageChanged(false);
                break;
            case 90008:
                onJniPageChanged(true);
                break;
            case 90009:
                // Without a pending DRM resume, more than two open retries end the open with code
                // 9 instead of another download.
                if (!drmPendingResume && openRetryCount > 2) {
                    failOpenWithDetail(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                onNeedDownloadChap(msg.arg1, msg.arg2);
                break;
            case 90010:
                onNeedDownloadRes(msg.arg1, msg.arg2);
                break;
            case 90012:
            case 90013:
                onJniAction(msg.arg1);
                break;
            case 90014:
                onJniRefresh();
                break;
            case 90016:
                if (!isChapFeeBook()) {
                    onJniChapChanged(msg.arg1);
                }
                break;
            case 90017:
                onAutoScrollStart();
                break;
            case 90018:
                onAutoScrollStop();
                break;
            case 90019:
                turnChapter(-1);
                break;
            case 90020:
                turnChapter(1);
                break;
            case 90022:
                syncTtsPosition();
                break;
            case 90023:
                onJniLinkClick(msg.arg1);
                break;
            case 90024: {
                // The chapter index passed on is 1-based: the message's x plus 1, or the current
                // chapter plus 1 when msg.obj is null.
                int chapIndex = msg.obj != null ? ((JNIMessageInts) msg.obj).x + 1 : layoutCore.getChapIndexCur() + 1;
                showFeePage(msg.arg1, msg.arg2, chapIndex, mClickRect);
                break;
            }
            case 90025:
                onJniClickImage((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90026:
                onJniClickUrl((JNIMessageStrs) msg.obj);
                break;
            case 90028:
                onJniClickNote((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90029:
                onJniClickFootnote((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90030:
                onJniClickGallery((JNIMessageStrs) msg.obj, msg.arg1, mClickRect, false);
                break;
            case 90031:
                onJniClickGallery((JNIMessageStrs) msg.obj, msg.arg1, mClickRect, true);
                break;
            case 90032:
                onJniClickVideo((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90034:
                onJniShowTip(msg.arg1);
                break;
            case 90035:
                onJniHideTip();
                break;
            case 90036: {
                JNIMessageInts rectMsg = (JNIMessageInts) msg.obj;
                onJniShowRect(msg.arg1, msg.arg2, rectMsg.x, rectMsg.y);
                break;
            }
            case 90037:
                try {
                    dismissPopups();
                    onPageTurned(msg.arg1 == 1);
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        // The reset button is enabled only when the reader has moved away from the
                        // starting position.
                        readMenuBar.setResetButtonStatus(!book.getPositionCur().equals(book.getPositionStart()));
                    }
                    if (mReadWidget != null) {
                        mReadWidget.onPaging();
                    }
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    break;
                }
            case 90038:
                onJniTtsReady();
                break;
            case 90041:
                ttsController.stop(BID.TTSStopBy.notRecord, false);
                // The TTS window's timeout is reset to 0 before the window is closed.
                if (mControl.isShowing(900000004)) {
                    AbsWindow win = mControl.getWindow(900000004);
                    if (win != null && win instanceof WindowReadTTS) {
                        win = (WindowReadTTS) win;
                        ((WindowReadTTS) win).setTTSTimeout(0);
                    }
                    mControl.dissmiss(900000004);
                }
                break;
            case 90042:
                ttsController.stop(BID.TTSStopBy.back, true);
                break;
            case 90043:
                ttsController.next();
                break;
            case 90044:
                ttsController.previous();
                break;
            case 90045:
                ttsController.setAutoPauseEnabled(false);
                ttsController.pause();
                ttsController.setAutoPauseEnabled(true);
                break;
            case 90046:
                ttsController.restart();
                break;
            case 90047:
                ttsController.setPlaying(true);
                break;
            case 90048:
                onJniClickIdea((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90049:
                if (guideController != null && guideController.isShowing()) {
                    guideController.dismiss();
                }
                // A tap while the TTS window is shown only closes it, and the menu is not opened.
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000004);
                    break;
                }
                showMenu(0);
                break;
            case 90050:
                onJniScroll(msg.arg1, msg.arg2);
                break;
            case 90052:
                if (galleryManager != null) {
                    galleryManager.show(mClickRect, 2, msg.arg2, msg.arg1, true);
                }
                break;
            case 90053:
                if (galleryManager != null) {
                    galleryManager.show(mClickRect, 1, msg.arg2, msg.arg1, false);
                }
                break;
            case 90054:
                if (galleryManager != null) {
                    galleryManager.show(mClickRect, 2, msg.arg2, msg.arg1, false);
                }
                break;
            case 90055:
                onJniClickBookLink((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90056:
                OpenBookUploader.getInstance().clearRecords();
                // Chapter-fee books send the 1-based chapter. Other books use the fixed value
                // -9527, and the record and the request must use the same value.
                OpenBookUploader.getInstance()
                        .appendRecord(new StringBuilder().append("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=").append(msg.arg1)
                        .append(",chapter=").append(isChapFeeBook() ? msg.arg2 + 1 : -9527).toString());
                requestDrmToken(msg.arg1, isChapFeeBook() ? msg.arg2 + 1 : -9527);
                break;
            case 90057:
                hideProgressDialog();
                syncDrmTimeStamp();
                break;
            case 90058:
                OpenBookUploader.getInstance().clearRecords();
                OpenBookUploader.getInstance()
                        .appendRecord(new StringBuilder().append("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=").append(msg.arg1)
                        .append(",chapter=").append(isChapFeeBook() ? msg.arg2 + 1 : -9527).toString());
                refreshDrmToken(msg.arg1, isChapFeeBook() ? msg.arg2 + 1 : -9527);
                break;
            case 90059:
                dismissPopups();
                // The preview follows the finger only on API 14 or later, and never on an HTML fee
                // page. Any open gallery is hidden first.
                if (Build.VERSION.SDK_INT >= 14 && pagePreview != null && !layoutCore.isHtmlFeePageCur()) {
                    if (galleryManager != null) {
                        galleryManager.hide();
                    }
                    pagePreview.onMove(msg.arg1, msg.arg2, previewScale);
                }
                break;
            case 90060:
                if (Build.VERSION.SDK_INT >= 14 && pagePreview != null) {
                    pagePreview.onEnd(msg.arg1);
                }
                break;
            case 90062: {
                JNIMessageStrs strs = (JNIMessageStrs) msg.obj;
                // A null msg.obj is ignored. Otherwise str1 maps to str2, and a later value for
                // the same key replaces the earlier one.
                if (strs != null) {
                    chapterDataMap.put(strs.str1, strs.str2);
                }
                break;
            }
            case 90064:
                onJniClickAudio((JNIMessageStrs) msg.obj, mClickRect);
                break;
            case 90065:
                onJniClickChapLink((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90066: {
                ConfigMgr mgr = ConfigMgr.getInstance();
                mgr.load();
                RenderConfig renderCfg = mgr.getReadConfig().buildRenderConfig();
                // The bar is centered when the view width is known: width 1080 and bar 400 give
                // left 340 and right 740. With no measured width, left is half the display width.
                float left = (mViewWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                        : mViewWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                float right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
                float bottom;
                // With no measured height, the bottom is the display height minus the status bar,
                // and the status bar is subtracted only when the system bar is shown.
                if (mViewHeight <= 0) {
                    bottom = DeviceInfor.DisplayHeight(getActivity())
                            - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0);
                } else {
                    bottom = mViewHeight;
                }
                // The window spans the info bar's height, measured up from the bottom edge.
                float top = bottom - renderCfg.getInfoBarHeight();
                showIdeaWindow(new Rect((int) left, (int) top, (int) right, (int) bottom), false,
                        layoutCore.getChapIndexCur() + 1, 0, 0);
                break;
            }
            case 90067: {
                int bookId = msg.arg1;
                int arg2 = msg.arg2;
                String downloadUrl = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + bookId;
                String resFilePath = PATH.getSerializedEpubResPathName(bookId, 0);
                EpubDownloadTask resDownloadTask = new EpubDownloadTask(bookId, downloadUrl, resFilePath);
                ReadOrderTaskManager.getInstance().addTask(resDownloadTask, new TaskObserver() {
                    @Override
                    public void onUpdate(TaskObservable observable, boolean taskFinish, Object data) {
                        APP.hideProgressDialog();
                        // A finished task counts as success unless the rename below fails and the
                        // target file is also missing.
                        boolean isSuccess = taskFinish;
                        String newResPath = "";
                        String errorMsgPre = "";
                        if (taskFinish) {
                            // The downloaded file is gone but the public resource is already in
                            // place, so reopen without renaming.
                            if (!BookBrowserFragment.this.drmPendingResume && !FILE.isExist(resFilePath)
                                    && SerializedEpubHelper.isPublicResReady(bookId)) {
                                BookBrowserFragment.this.openBookFromStart();
                                return;
                            }
                            // The file is renamed to the path for its embedded version. A rename
                            // that fails still succeeds if a file already exists at that path.
                            int resVersion = core.getSerialEpubPubResVersion(resFilePath);
                            newResPath = PATH.getSerializedEpubResPathName(bookId, resVersion);
                            // The state before the rename is kept so the failure text can show it
                            // next to the state after.
                            errorMsgPre = BookBrowserFragment.this.describeRenameState(resFilePath, newResPath, true);
                            isSuccess = FILE.rename(resFilePath, newResPath);
                            if (!isSuccess) {
                                isSuccess = FILE.isExist(newResPath);
                            }
                            if (isSuccess) {
                                if (!BookBrowserFragment.this.drmPendingResume) {
                                    BookBrowserFragment.this.openBookFromStart();
                                } else {
                                    BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(true);
                                }
                            }
                        }
                        // During a pending DRM resume a failure only stops auto scroll and tells
                        // the engine the download failed. Otherwise the open fails with code 9 and
                        // the screen closes.
                        if (!isSuccess) {
                            if (!BookBrowserFragment.this.drmPendingResume) {
                                StringBuilder errorMsg = new StringBuilder();
                                errorMsg.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=");
                                errorMsg.append(taskFinish);
                                if (!taskFinish) {
                                    errorMsg.append(" ; data=");
                                    errorMsg.append(data == null ? "null" : data.toString());
                                } else {
                                    errorMsg.append(" \uff1b ");
                                    errorMsg.append(Util.testWriteFile());
                                    errorMsg.append(" \uff1b ");
                                    errorMsg.append(errorMsgPre);
                                    errorMsg.append(" \uff1b ");
                                    errorMsg.append(BookBrowserFragment.this.describeRenameState(resFilePath, newResPath, false));
                                }
                                errorMsg.append("::");
                                BookBrowserFragment.this.failOpenWithDetail(9, null, errorMsg.toString());
                                BookBrowserFragment.this.finish();
                            } else {
                                BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                                BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                            }
                        }
                    }
                });
                break;
            }
            case 90069:
                if (ttsController != null) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                    // The jump is made only when TTS stops on a different chapter from the one
                    // being read.
                    if (book.getCurChapterIndex() != msg.arg1) {
                        layoutCore.onGotoChap(msg.arg1);
                    }
                }
                break;
            case 90070:
                syncTtsPosition();
                if (book.getCurChapterIndex() != msg.arg1) {
                    layoutCore.onNextPage(0, 0);
                }
                break;
            case 90071:
                if (msg.obj != null && book != null && !book.isFineBook()) {
                    ReadOrder readOrder = (ReadOrder) msg.obj;
                    if (readOrder != null && readOrder.downloadInfo != null
                            && readOrder.downloadInfo.bookId == book.getBookItem().mBookID) {
                        // The cache key is the book id and chapter id joined as text. Book 123 and
                        // chapter 45 give "12345", and the same key is rebuilt at the put below
                        // and in case 90072.
                        String key = String.valueOf(readOrder.downloadInfo.bookId) + readOrder.downloadInfo.chapterId;
                        ReadOrder oldReadOrder = ChapterOrderPresenter.readOrderCache.get(key);
                        if (oldReadOrder != null) {
                            ChapterOrderPresenter.readOrderCache.remove(oldReadOrder);
                            // Keep preview text already loaded for this chapter in the new order,
                            // unless it is the error marker.
                            if (!TextUtils.isEmpty(oldReadOrder.mPreReadValue)
                                    && !"fee_preview_load_error".equals(oldReadOrder.mPreReadValue)) {
                                readOrder.mPreReadValue = oldReadOrder.mPreReadValue;
                            }
                        }
                        ChapterOrderPresenter.readOrderCache.put(String.valueOf(readOrder.downloadInfo.bookId)
                                + readOrder.downloadInfo.chapterId, readOrder);
                        if (readOrder.downloadInfo != null && readOrder.chargingInfo != null
                                && readOrder.chargingInfo.price > 0.0F) {// 设置价格之后筛掉免费的
                            // The chapter list is reloaded with -2 only when the first priced
                            // order arrives, while batchType is still 0. After that, batchType
                            // holds the order's fee unit.
                            boolean isRefresh = (mPresenter.batchType == 0);
                            mPresenter.batchType = readOrder.downloadInfo.feeUnit;
                            if (isRefresh) {
                                reloadFeeChapter(-2);
                            }
                        }
                        // Free chapters need no preview, so the preview flag is left as it was.
                        if (readOrder.chargingInfo != null && readOrder.chargingInfo.price == 0.0F) {
                            break;
                        }
                        // No preview text yet: with no preview URL the chapter is reloaded without
                        // a preview. Otherwise the preview is downloaded, and the reload is left
                        // to that path.
                        if (TextUtils.isEmpty(readOrder.mPreReadValue)) {
                            if (TextUtils.isEmpty(readOrder.downloadInfo.chapterPreReadUrl)) {
                                mPresenter.showPreview = false;
                                reloadFeeChapter(readOrder.downloadInfo.chapterId);
                                break;
                            }
                            mPresenter.showPreview = true;
                            mPresenter.downloadPreRead(String.valueOf(readOrder.downloadInfo.bookId), readOrder);
                            break;
                        }
                        mPresenter.showPreview = true;
                    }
                }
                break;
            case 90072:
                if (book != null && !book.isFineBook()) {
                    int downloadBookId = msg.arg1;
                    if (downloadBookId != book.getBookItem().mBookID) {
                        break;
                    }
                    int chapterId = msg.arg2;
                    String key = String.valueOf(downloadBookId) + chapterId;
                    ReadOrder readOrder = ChapterOrderPresenter.readOrderCache.get(key);
                    if (readOrder == null) {
                        // Store the error marker so the chapter can render its preview-failed
                        // state. Case 90071 will not copy this marker into a newer order.
                        ReadOrder errorOrder = new ReadOrder();
                        errorOrder.mPreReadValue = "fee_preview_load_error";
                        ChapterOrderPresenter.readOrderCache.put(key, errorOrder);
                        reloadFeeChapter(chapterId);
                    } else if (TextUtils.isEmpty(readOrder.mPreReadValue)) {
                        readOrder.mPreReadValue = "fee_preview_load_error";
                        reloadFeeChapter(chapterId);
                    }
                }
                // The chapter UI in the menu refreshes whatever happened to the preview above.
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 90073:
                try {
                    if (msg.obj != null && book != null && !book.isFineBook()) {
                        int chapterId = (Integer) msg.obj;
                        reloadFeeChapter(chapterId);
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 910034:
                SPHelperTemp.getInstance().setBoolean("guideOld19", true);
                if (guideController != null && guideController.getGuideId() == 19) {
                    guideController.dismiss();
                }
                break;
            case 920001:
                // suppressFeeProgress holds for one message only and is cleared after use.
                if (!suppressFeeProgress && msg.arg1 == 1) {
                    layoutCore.notifyDownLoadChapFinish(true);
                }
                reloadFeeChapter(-1);
                suppressFeeProgress = false;
                break;
            case 920002:
                if (isOnlineBook) {
                    APP.showToast(APP.getString(R.string.refresh_tip_error));
                    finish();
                }
                break;
            case 920003:
                // Falls through on purpose, so 920003 also gets the finish or menu refresh of
                // 920004.
                if (!suppressFeeProgress) {
                    APP.showProgressDialog(AppStrings.PROGRESS_TEXT, new FeeDispatcher.CancelListener());
                }
                // falls through
            case 920004:
                if (!drmPendingResume) {
                    finish();
                } else if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920005:
                if (!drmPendingResume) {
                    String s;
                    if (msg.obj == null) {
                        s = "";
                    } else {
                        s = String.valueOf(msg.obj);
                    }
                    failOpenWithDetail(9, null,
                            "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
                            + (s.length() > 3000 ? s.substring(0, 3000) : s));
                    finish();
                } else {
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920008:
                onChapterListUpdated();
                break;
            case 920017:
                onReadTaskUpdated();
                break;
            case 920018:
                handleReadTaskMessage(msg);
                break;
            default:
                ret = false;
                break;
        }
        // Only the default branch clears ret, so only unhandled codes reach the base class. Every
        // listed code, including the ones that do nothing, is consumed here.
        return ret || super.handleMessage(msg);
    }
}
