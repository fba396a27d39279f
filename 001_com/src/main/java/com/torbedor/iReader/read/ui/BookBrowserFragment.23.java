package com.torbedor.iReader.read.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import solmeren.ChapPageAdvLoader;
import app.rennelio.ChapterListController;
import app.syvetia.DrmTokenTask;
import app.syvetia.FeeDispatcher;
import syvetia.ReadDownload2;
import app.syvetia.ReadOrderTask;
import app.syvetia.ReadOrderTaskManager;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import report.openbook.OpenBookUploader;
import task.TaskObserver;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {

    public BookView bookView;
    public BaseBook book;
    public ConfigChanger configChanger;
    public LayoutCore layoutCore;
    public static final String DICT_DIR = "dict";
    public static boolean isDebugMode = false;
    /**
     * 原生菜单
     */
    private ReadMenu_Bar readMenuBar;

    private ChapterListController mDialogView;
    private boolean chapPageAdvInserted = false;
    private boolean chapterFeeDownloadEnabled;
    private GuideManager mGuideManager;
    private WindowBase baseWindow;
    private WindowCustomBackgroundTheme backgroundThemeWindow;
    private AbsWindow currentWindow;
    private AbsWindow autoScrollWindow;
    private AbsWindow mSettingWindow;
    private AbsWindow brightnessWindow;
    private AbsWindow activeWindow;
    /**
     * -1 means no chapter is known yet. IdeaChangeListener compares loaded chapter ids against
     * curChapterId.
     */
    private int curChapterId = -1;
    private int currentChapterIndex = -1;
    private boolean isPaused = false;
    /**
     * Four padding values, all zero until setScreenPadding replaces the array.
     */
    private int[] mBasePadding = {0, 0, 0, 0};
    public boolean mIsShowing;
    public MotionEvent mLastMotionEvent = null;
    public String mExtraInfo = "";

    /**
     * For chapter-fee books, the chapter is reopened through openChapterInternal only when a DRM
     * resume is pending, and the upload records are reset first. Otherwise the book is treated as
     * opened at the current index. Other books go through handler message 410.
     */
    private void resumeChapterAfterDrm() {
        if (isChapFeeBook()) {
            if (!drmPendingResume) {
                onBookOpened(currentChapterIndex);
            } else {
                OpenBookUploader.getInstance().clearRecords();
                OpenBookUploader.getInstance().appendRecord("chapFee,resumeDrm,bookId=" + getBookIntId() + ",chapter=" + currentChapterIndex);
                openChapterInternal(getBookIntId(), currentChapterIndex, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    private boolean drmPendingResume;
    private int drmResTotalLen;
    private int drmReadLen;
    private float mTouchDownY;
    private boolean loadingChapterPerformedOpenBook;
    private boolean mIsBookOpened;
    private boolean mIsFirstLayout;
    private boolean mIsLayoutDone;
    private boolean mIsScrolling;
    private boolean mIsMenuShowing;
    private boolean mIsChapterChanged;
    private boolean feeVipClicked;

    public static boolean sBookOpened;

    public ArrayList<View> getTopViews() {
        ArrayList<View> views = new ArrayList<>();
        if (readMenuBar != null && readMenuBar.getTopView() != null) {
            views.add(readMenuBar.getTopView());
        }
        return views;
    }

    /**
     * Collects the bottom views of the menu bar and every window that currently has one. Unlike
     * getTopViews, this returns null instead of an empty list, so callers must check for null.
     */
    public ArrayList<View> getBottomViews() {

        ArrayList<View> views = new ArrayList<>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null) {
            views.add(readMenuBar.getBottomView());
        }

        if (baseWindow != null && baseWindow.getBottomView() != null) {
            views.add(baseWindow.getBottomView());
        }

        if (autoScrollWindow != null && autoScrollWindow.getBottomView() != null) {
            views.add(autoScrollWindow.getBottomView());
        }

        if (mSettingWindow != null && mSettingWindow.getBottomView() != null) {
            views.add(mSettingWindow.getBottomView());
        }

        if (backgroundThemeWindow != null && backgroundThemeWindow.getBottomView() != null) {
            views.add(backgroundThemeWindow.getBottomView());
        }

        if (currentWindow != null && currentWindow.getBottomView() != null) {
            views.add(currentWindow.getBottomView());
        }

        if (brightnessWindow != null && brightnessWindow.getBottomView() != null) {
            views.add(brightnessWindow.getBottomView());
        }
        if (views.size() <= 0) {
            views = null;
        }

        return views;
    }

    // 布局重新计算之后调整底部视图的位置
    private int bottomOffset;
    private boolean bottomAdjustEnabled;

    /**
     * Keeps the gap between the active window's bottom and its bottom view constant across
     * relayouts. The gap is measured once, while bottomOffset is still 0. Example: window bottom
     * 1920 and view bottom 1800 give an offset of 120. If the window bottom later becomes 2000,
     * the view moves down by 80.
     */
    public void adjustBottomOffset(View statusView) {

        if (statusView != null
                && statusView.findViewById(android.R.id.content) != null) {

            if (activeWindow != null
                    && activeWindow.getBottomView() != null) {
                if (bottomAdjustEnabled) {
                    // A measured gap of 0 leaves bottomOffset at 0, so the gap is measured again
                    // on the next call.
                    if (bottomOffset == 0) {
                        bottomOffset = activeWindow.getBottom()
                                - activeWindow.getBottomView().getBottom();
                    }
                    int cur = activeWindow.getBottomView().getBottom();
                    int next = activeWindow.getBottom() - bottomOffset;
                    activeWindow.getBottomView().offsetTopAndBottom(next - cur);
                }
            }
        }
    }

    private void fillIdeaBundle(Bundle inBundle) {
        if (book != null && book.getBookItem() != null) {
            IdeaDialog.putBookInfo(inBundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
    }

    /**
     * 是否已显示过删除对话框
     */
    private boolean mChapterDeleteDialogShown = false;

    /**
     * Shown at most once per fragment instance. It appears only when the per-book preference flag
     * is set, the host is an ActivityBase, and the book is a SerializedEpubBook that is not a fine
     * book.
     */
    public void showChapterDeleteDialog() {
        if (!mChapterDeleteDialogShown) {
            final boolean isCanShow = TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIntId(), false);
            if (isCanShow && getActivity() != null && getActivity() instanceof ActivityBase && book instanceof SerializedEpubBook && !book.isFineBook()) {
                mChapterDeleteDialogShown = true;
                ActivityBase activity = (ActivityBase) getActivity();
                AlertDialogController controller = activity.getAlertDialogController();
                ViewGroup view = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
                Util.applyAlertDialogCenterMargin(view);
                TextView textView = (TextView) view.findViewById(R.id.delete_content_show);
                textView.setText(R.string.read_chap_error_delete_content);
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_source_checkbox);
                // Both listeners report "unshow" only when the box goes from unchecked to checked.
                // The checkbox's own click sees the new state, while the container checks the old
                // state before toggling it.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()){
                            reportDeleteEvent("unshow");
                        }
                    }
                });
                View checkBoxContainer = view.findViewById(R.id.checkbox_container);
                checkBoxContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!checkBox.isChecked()){
                            reportDeleteEvent("unshow");
                        }
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                IDefaultFooterListener listener = new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int tag, Object object) {
                        switch (tag) {
                            // Tag 11 closes the reader, deletes the book's .zycp files, clears the
                            // per-book flag and reports "confirm".
                            case 11:
                                finish();
                                File tempFileHelper = new File(PATH.getSerializedEpubBookDir(getBookIntId()));
                                if (tempFileHelper.isDirectory()) {
                                    File[] files = tempFileHelper.listFiles(new FilenameFilter() {
                                        @Override
                                        public boolean accept(File dir, String filename) {
                                            return !TextUtils.isEmpty(filename) && filename.endsWith(".zycp");
                                        }
                                    });
                                    for (File file : files) {
                                        file.delete();
                                        if (tempFileHelper.isFile() && tempFileHelper.exists()) {
                                            tempFileHelper.delete();
                                        }
                                    }
                                }
                                TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookIntId());
                                reportDeleteEvent("confirm");
                                break;
                            case 1:
                                break;
                            // Any other tag except 1 counts as cancel. The flag is cleared only if
                            // the box is checked, so the dialog can come back for this book on a
                            // later open.
                            default:
                                boolean delete = checkBox.isChecked();
                                if (delete) {
                                    TmpBookPrefs.getInstance().remove("chapter_content_delete_dialog" + getBookIntId());
                                }
                                reportDeleteEvent("cancel");
                                break;
                        }
                    }
                };
                controller.setListenerResult(listener);

                controller.showDialogSingle(
                        getActivity(), view, APP.getString(R.string.ask_tital),
                        APP.getString(R.string.btn_cancel), "",
                        APP.getString(R.string.btn_ok), false, true);
            }
        }
    }

    private void reportDeleteEvent(String clickType) {
        if (book != null && book.getBookItem()!= null){
            ArrayMap<String, String> eventRaq = new ArrayMap<>();
            eventRaq.put("page_type", "reading");
            eventRaq.put("page_name", book.getBookItem().mName);
            eventRaq.put("page_key", String.valueOf(book.getBookItem().mBookID));
            eventRaq.put("cli_res_type", clickType);
            BEvent.clickEvent(eventRaq, true, null);
        }
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it are seen here.
     */
    public void setScreenPadding(int[] diffScreenPaddingArray) {
        this.mBasePadding = diffScreenPaddingArray;
    }

    public void resetPageOffset() {
        if (book != null) {
            book.setScrollOffset(0.0F, 0.0F);
        }
    }

    /**
     * A book counts as invalid when it has no item, is a fine book, has mBookOverStatus 1, or has
     * book id 0.
     */
    private boolean isBookInvalid() {
        return book == null || book.getBookItem() == null
                || book.isFineBook() || book.getBookItem().mBookOverStatus == 1
                || book.getBookItem().mBookID == 0;
    }

    private String mCachedBookId;

    /**
     * Whatever getDrmToken appends to tempSb is stored in mCachedBookId only through a posted
     * UI-thread task. The field is therefore written on the UI thread, after this method has
     * already returned the token.
     */
    @Override
    public byte[] loadToken(final int bookIntId, final int chapterId) {
        final StringBuilder tempSb = new StringBuilder();
        byte[] ret = DrmTokenTask.getDrmToken(bookIntId, chapterId, tempSb);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCachedBookId = tempSb.toString();
            }
        });
        return ret;
    }


    /**
     * Both helpers return null while mDialogView is absent. The null is passed straight on to
     * FeeDispatcher.
     */
    public ReadDownload2.IDownloadListener getPaymentHelper() {
        return mDialogView != null ? mDialogView.getDownloadListener() : null;
    }

    public TaskObserver getDrmManager() {
        return mDialogView != null ? mDialogView.getPackFeeListener() : null;
    }

    private void handleChapPackFee(Message msg) {
        if (isChapFeeBook() && msg.obj != null && msg.obj instanceof ChapPackFeeInfo) {
            ChapPackFeeInfo chapPackInfo = (ChapPackFeeInfo) msg.obj;
            // A start index past the end index is treated as a failed purchase. The toast always
            // shows, but the order dialog is closed and the order page reopened only when the
            // catalog has chapters and the start still falls within the catalog count.
            if (chapPackInfo.startIndex > chapPackInfo.endIndex) {
                APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
                int maxIndex = layoutCore.getCatalogCount();
                if (maxIndex > 0 && chapPackInfo.startIndex <= maxIndex) {
                    // 请关闭下订dialog
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    openOrderPage(0, true);
                }

            } else {
                //判断章节是否在已下章节内
                boolean isExistAll = false;
                if (!StringUtil.isEmpty(chapPackInfo.assetInfo)) {
                    try {
                        // assetInfo is a comma-separated list of "start-end" ranges. Entries
                        // without exactly two parts, and ranges ending before startIndex, are
                        // skipped. For "1-5,8-10" with startIndex 4, chapters 4..5 and 8..10 are
                        // checked.
                        String[] arrayAsset = chapPackInfo.assetInfo.split(",");
                        boolean isBreak = false;
                        for (String subAsset : arrayAsset) {
                            String[] each = subAsset.split("-");
                            if (each.length != 2) continue;
                            int subEnd = Integer.parseInt(each[1].trim());
                            if (subEnd < chapPackInfo.startIndex) continue;
                            int subStart = Integer.parseInt(each[0].trim());
                            if (subStart <= subEnd) {
                                int subBegin = subStart > chapPackInfo.startIndex ? subStart : chapPackInfo.startIndex;
                                for (int i = subBegin; i <= subEnd; i++) {
                                    // Range values are one-based, while needsCatalogChapter takes
                                    // a zero-based index, hence i - 1. Chapter 4 is checked as
                                    // index 3.
                                    if (((SerializedEpubBook) book).needsCatalogChapter(i -1)) {
                                        isBreak = true;
                                        break;
                                    }
                                }
                            }

                            if (isBreak) break;
                        }

                        isExistAll = !isBreak;

                    } catch (Exception e) {
                        // A malformed number counts as "not all present", so the pack download is
                        // dispatched rather than skipped.
                        isExistAll = false;
                    }
                }

                // Only if every chapter from startIndex onward in the listed ranges is already
                // present is the download skipped and the order page reopened. An empty assetInfo
                // always leads to a download.
                if (isExistAll) {
                    // 请关闭下订dialog
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }

                    openOrderPage(0, true);
                } else {
                    FeeDispatcher.getInstance().dispatchChapPackByUrl(1, "", chapPackInfo, getDrmManager(), getPaymentHelper());
                }
            }
        }
    }

    private void requestChapPackDownload() {
        if (isChapFeeBook() && chapterFeeDownloadEnabled && book != null) {
            String taskKey1 = SerializedEpubHelper.getOrderTaskKey(getBookId2());
            ReadOrderTask chapOrderTask = ReadOrderTaskManager.getInstance().getTask(taskKey1);
            // A new pack request is made only when neither an order task nor a download task is
            // registered for this book. This keeps requests from being duplicated.
            if (chapOrderTask == null) {
                String taskKey2 = SerializedEpubHelper.getDownloadTaskKey(getBookId2());
                ReadOrderTask downloadTask = ReadOrderTaskManager.getInstance().getTask(taskKey2);
                if (downloadTask == null) {
                    //本地来判断需要下载的章节所需章节包的开始章节数
                    int chapId = book.getChapIndex();
                    for (; chapId < book.getChapterTotal(); chapId++) {
                        if (!((SerializedEpubBook)book).needsCatalogChapter(chapId)) {
                            continue;
                        }
                        break;
                    }
                    // The request start is one-based. If the current chapter is 3 and chapter 5 is
                    // the first one needed, the request starts at 6. With no chapter needed and 10
                    // chapters in total, it starts at 11.
                    int requestStartChapId = chapId + 1;
                    ChapPackFeeInfo mChapPackInfo = new ChapPackFeeInfo();
                    mChapPackInfo.bookId = getBookIntId();
                    mChapPackInfo.bookName = getBookName();
                    mChapPackInfo.startIndex = requestStartChapId;
                    String url = URL.URL_EBK3_KEY_DOWNLOAD + getBookId2();
                    url = URL.appendURLParam(url);
                    FeeDispatcher.getInstance().dispatchChapPackByUrl(1, url, mChapPackInfo, getDrmManager(), getPaymentHelper());
                }
            }
        }
    }

    /**
     * Holds the fragment weakly so a pending idea load does not keep a closed fragment alive. The
     * page is re-laid out and refreshed only when the loaded chapters include the current chapter.
     */
    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {

        private WeakReference<BookBrowserFragment> fragmentWeakReference;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean needsRefresh, ArrayList<Integer> chapterIds) {
            if (fragmentWeakReference != null && fragmentWeakReference.get() != null) {
                if (fragmentWeakReference.get().layoutCore != null &&
                        chapterIds.contains(fragmentWeakReference.get().curChapterId)) { //当前章节有获取到想法时才刷新页面
                    fragmentWeakReference.get().layoutCore.applyConfigChange();
                    fragmentWeakReference.get().scheduleRefresh();
                }

            }
        }
    }



    class BundleKeys {
        final static String CALLBACK = "callback";
        final static String DATA = "data";
        final static String BEFORE_CLOSE = "before_close";
        final static String LOCATION = "location";
    }


    /**
     * The inserted flag is set before loading. Later calls therefore never start a second load for
     * this fragment, even if the first one produced no ad.
     */
    private void insertChapPageAdv() {
        LOG.D("chapad2","insertChapPageAdv mIsChapPageAdvInserted: " + chapPageAdvInserted);

        // Returns early without setting the flag when there is no book item, so a later call can
        // still insert the ad.
        if (chapPageAdvInserted || book == null || book.getBookItem() == null) {
            LOG.D("chapad2","insertChapPageAdv not valid, so return");
            return;
        }

        chapPageAdvInserted = true;

        ChapPageAdvLoader chapPageAdvManger = new ChapPageAdvLoader(layoutCore, book.getBookItem().mBookID);
        chapPageAdvManger.loadAdv();

    }




    private void reportChapAdShowEvent(String adId){
        LOG.D("chapad2","reportChapAdShowEvent mBook: " + book + " adId: " + adId);

        if (book == null ||  book.getBookItem() == null) {
            return;
        }

        String bookId = book.getBookItem().mBookID + "";
        String bookName = book.getBookItem().mName;

        Map<String, String> showParamEvent = new ArrayMap<>();
        showParamEvent.put("page_type", "reading");
        showParamEvent.put("page_name", bookName);
        showParamEvent.put("page_key", bookId);
        showParamEvent.put("cli_res_type", "show");
        showParamEvent.put("block_type", "ad");
        showParamEvent.put("block_id", adId);
        BEvent.showEvent(showParamEvent, true, null);

        LOG.D("chapad2","reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + bookName + " adId: " + adId);
    }

    private static class IdeaViewHolder {

        public AnimateCircleImageView avatarView;
        public ImageView leftIconView;
        public ImageView rightIconView;
        public ViewGroup container;
        public TextView contentView;
        public TextView nameView;
        public ImageView authorView;
        public TextView countView;
        public ImageView arrowIconView;
        public TextView timeText;
        public View dividerView;
        public TextView countAnimView;
        public String avatarPath;
    }

    private static class CountViewHolder extends IdeaViewHolder {

        public TextView countText;

        private CountViewHolder() {
            super();
        }
    }

    public class IdeaAdapter extends BaseAdapter {

        class AvatarClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                IdeaBase poplistItem = (IdeaBase) view.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", poplistItem.getUserId());
                // An idea by another user opens with that user's icon and frame URL. The reader's
                // own idea uses the current account avatar and frame.
                bundle.putString("userIcon", poplistItem.isOrthersIdea()?poplistItem.getUserIcon() : Account.getInstance().getAvatar());
                bundle.putString("avatarFrame", poplistItem.isOrthersIdea()? poplistItem.getUserAvatarUrl() :  AvatarFrameManager.getInstance().getFrameData().frameUrl);
                UrlRouter.openUrlForResultNewActivity(BookBrowserFragment.this.getActivity(), UrlRouter.buildPluginUrl("pluginwebdiff_bookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }
        private ArrayList<IdeaBase> ideaItems;
        private boolean isNight;
        private boolean isFromParagraphClick;
        private AvatarClickListener avatarClickListener = new AvatarClickListener();
        public IdeaAdapter(ArrayList<IdeaBase> items, boolean night, boolean isFromParagraphClick) {
            ideaItems = items;
            this.isNight = night;
            this.isFromParagraphClick = isFromParagraphClick;
        }

        public void setNight(boolean night) {
            this.isNight = night;
        }

        /**
         * Null items clear the list. On the first load or on page 1, the list is replaced by a
         * shallow copy, but only when items is non-empty, so an empty first page keeps the old
         * rows. Later pages append only the entries that Util.getDifferent returns.
         */
        public synchronized void updateItems(ArrayList<IdeaBase> items, int pageIndex) {
            if (items != null) {
                if (ideaItems == null || ideaItems.size() == 0 || pageIndex == 1) {//首次加载或第一页时替换数据
                    if (items.size() > 0) {
                        ideaItems = (ArrayList<IdeaBase>) items.clone();
                    }
                } else {
                    ideaItems.addAll(Util.getDifferent(ideaItems,(ArrayList<IdeaBase>) items.clone()));
                }
            } else {
                ideaItems = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ideaItems == null ? 0 : ideaItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the IdeaBase at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }


    /**
     * Looks up the public buttonBrightness field of WindowManager.LayoutParams through reflection.
     * A successful lookup is cached. A failed one is not, so it is retried on every call.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField = null;

        static boolean isButtonBrightnessAvailable() {
            if (buttonBrightnessField == null) {
                Class<?> layoutParamsClass = null;
                try {
                    layoutParamsClass = Class
                            .forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = layoutParamsClass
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
         * Does nothing unless an earlier isButtonBrightnessAvailable call found the field.
         * Reflection errors are printed and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams,
                                        float value) {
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

    public interface BookmarkWindowListener {
        void onDismiss();
        void onIdeasLoaded(ListView listView, ArrayList<IdeaBase> items);
    }
}
