package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import galvono.GiftResponse;
import cloud.dalvetec.AlreBexUtil;
import cloud.dalvetec.CloudSyncManager;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonReader;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsPlayController;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.voice.entity.Relation;
import app.idea.PercentIdeaDao;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import app.trends.RelationManager;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {
    private String bookId;
    /**
     * 夜间模式状态
     */
    private boolean isFontDownloadPending;

    private boolean autoShowMenu;

    /**
     * 更新通知の有効状態
     */
    private boolean isUpdateNotifyOn;

    private Dialog mDialog;

    private HighLighter highLighter;

    private TtsPlayController ttsController;

    /**
     * 真人朗读判定
     */
    private Relation relation;
    private IdeaManager  ideaManager;
    private Activity_BookBrowser_TXT activity;
    private Searcher searcher;

    private MotionEvent downEvent = null;

    public BaseBook book;

    public ConfigChanger configChanger;

    private ReadMenu_Bar readMenuBar;
    public LayoutCore layoutCore;
    public BookView bookView;

    public String bookType = "";

    public boolean isPaused;

    private boolean flagO;

    public static boolean sBookOpened;

    public void toggleUpdateNotify() {
        if (!StringUtil.isEmpty(bookId)) {
            // The requested value is the inverse of the current state: currently on sends set=0,
            // currently off sends set=1. The field is not changed here. It only takes the value
            // the server sends back.
            String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set="
                    + (isUpdateNotifyOn ? 0 : 1);

            PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {

                @Override
                public <T> void onHttpEvent(final int type, Object obj, Object... args) {
                    String data = String.valueOf(obj);

                    // Type 0 only shows the no-network toast and leaves the state unchanged. Type
                    // 5 carries the response text. Every toast is posted to the application
                    // handler rather than shown from the callback.
                    switch (type) {
                        case 0:
                            (IreaderApplication.getInstance()).getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    APP.showToast(R.string.open_book_drm_no_net);
                                }
                            });

                            break;
                        case 5:
                            if (data != null) {
                                try {
                                    JSONObject js = new JSONObject(data);
                                    int code = js.optInt("code");
                                    if (code == 0) {
                                        JSONObject jsonObject = js.optJSONObject("body");
                                        if (jsonObject != null) {
                                            // The server's "state" is taken as the truth, not the
                                            // value that was requested. It is saved locally before
                                            // the click is reported, so the report carries the
                                            // stored state.
                                            isUpdateNotifyOn = jsonObject.optBoolean("state");
                                            CartoonReader.saveUpdateNotifyState(bookId, isUpdateNotifyOn);

                                            // 上报点击
                                            if (book != null && book.getBookItem() != null) {
                                                reportUpdateNoticeEvent(bookId, book.getBookItem().mName, isUpdateNotifyOn);
                                            }
                                        }
                                        (IreaderApplication.getInstance()).getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(isUpdateNotifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                            }
                                        });
                                    } else {
                                        (IreaderApplication.getInstance()).getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(R.string.toast_update_notify_failed);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    (IreaderApplication.getInstance()).getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            }

                            break;
                        default:
                            break;
                    }
                }
            };

            PluginRely.getUrlString(false, PluginRely.appendURLParam(url), netListener, null);
        }
    }

    private void setDanmu(final GiftResponse.GiftItem danMu) {

        // Danmu items are only applied to ChapterPatchBook books. Any other book type ignores
        // them.
        if (book instanceof ChapterPatchBook) {
            ChapterPatchBook chapterPatchBook = (ChapterPatchBook) book;
            chapterPatchBook.loadDanMu(true, danMu);
        }
    }

    /**
     * Static, so callers outside the fragment can report the same update-notice click. "open" or
     * "close" reflects the new state.
     */
    public static void reportUpdateNoticeEvent(String bookId, String bookName, boolean toggleSet) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = bookId;
        data.cli_res_type = "update_notice";
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", toggleSet ? "open" : "close");
        data.ext = ext;
        Util.clickEvent(data);
    }

    /**
     * 获取书籍更新提醒的状态
     */
    public void fetchUpdateNotifyState() {

        // When the network type is -1, the state is read from the local list and no request is
        // sent.
        if (Device.getNetType() == -1) {
            loadUpdateNotifyState();
            return;
        }

        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(final int type, Object obj, Object... args) {
                String data = String.valueOf(obj);

                switch (type) {
                    case 5:
                        if (data != null) {
                            try {
                                JSONObject js = new JSONObject(data);
                                int code = js.optInt("code");
                                // Unlike the toggle, a failed or unparsable answer here is silent
                                // and keeps the previous value.
                                if (code == 0) {
                                    JSONObject jsonObject = js.optJSONObject("body");
                                    if (jsonObject != null) {
                                        isUpdateNotifyOn = jsonObject.optBoolean("state");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), netListener, null);
    }

    private void loadUpdateNotifyState() {
        // "serialNotify" is a comma-separated list of hash keys. An empty or missing entry means
        // notifications are off.
        String bookIds = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmpty(bookIds)) {
            isUpdateNotifyOn = false;
        } else {
            String[] split = bookIds.split(",");
            if (split.length == 0) {
                isUpdateNotifyOn = false;
            } else {
                String userName = Account.getInstance().getUserName();
                if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(bookId)) {
                    // Without a user name or book id this returns with isUpdateNotifyOn unchanged,
                    // so any earlier value stays in place.
                    return;
                }
                // The local list stores String.hashCode() of bookId followed by userName, written
                // as a decimal string. For example, bookId "1" with userName "a" gives "1a", whose
                // hash is 49 * 31 + 97 = 1616, so the list must contain "1616". Negative hashes
                // are matched with their leading minus sign.
                int key = (bookId + userName).hashCode();
                for (String aSplit : split) {
                    if (aSplit.equals(String.valueOf(key))) {
                        isUpdateNotifyOn = true;
                        return;
                    }
                }
                isUpdateNotifyOn = false;
            }
        }
    }

    private void showReadTypeDialog() {
        // Only one read-type dialog exists at a time. A dialog that is already showing is left
        // alone, and an existing hidden one is reused.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (mDialog == null) {
            mDialog = ZYDialog.newDialog(getActivity()).setRootView(new ReadTypeDialogView(getActivity(), new ReadTypeDialogView.OnTypeSelectedListener() {
                @Override
                public void onTypeSelected(int type) {

                    switch (type) {
                        case 1:
                            playTts();
                            sendReportForReadTypeClick(true);
                            break;
                        case 2:
                            // The chapter passed here is 1-based: page chapter index 0 becomes 1.
                            // The TTS player is stopped only when the relation playback actually
                            // starts.
                            if (RelationManager.getInstance().startPlay(relation, 1, layoutCore.getPageMaxChapterIndex() + 1)) {
                                ttsController.stop(BID.TTSStopBy.notRecord, true);
                            }
                            sendReportForReadTypeClick(false);
                            break;
                        default:
                            break;
                    }
                    // The per-book counter goes up on every selection, including unknown types.
                    // The dialog is then dropped so the next call builds a new one.
                    int count = TmpBookPrefs.getInstance().getInt("bookRelation" + bookId, 0);
                    TmpBookPrefs.getInstance().putInt("bookRelation" + bookId, ++count);
                    mDialog.dismiss();
                    mDialog = null;
                }
            })).setGravity(Gravity.CENTER).create();
        }
        mDialog.show();
        sendReportForReadTypeExposure();
    }

    private void sendReportForReadTypeClick(boolean isTTs) {
        // Any failure, such as a missing book item, is swallowed and the report is skipped.
        // Showing the dialog never depends on the report.
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", bookId);
            map.put("cli_res_type", isTTs ? "tts" : "treader");
            map.put("cli_res_name", isTTs ? "语音朗读" : "真人朗读");
            map.put("block_type", "window");
            map.put("block_name", "阅读方式弹窗");
            BEvent.clickEvent(map, true, null);
        } catch (Throwable throwable) {
        }
    }

    private void sendReportForReadTypeExposure() {
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", bookId);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable throwable) {
        }
    }

    public static boolean isDebugMode = false;
    private void addIdea(String content, String summary, boolean isOnlyForSelf) {
        final PercentIdeaBean bean = new PercentIdeaBean();
        bean.bookId = book.getBookItem().mID;
        // The stored chapterId is 1-based, while the layout core index is 0-based.
        bean.percent = layoutCore.getPageMaxPercentInChapter();
        bean.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
        bean.positionS = layoutCore.getPageMinPosition();
        bean.positionE = layoutCore.getPageMaxPosition();
        // style holds the creation time in milliseconds.
        bean.style = System.currentTimeMillis();
        // 没有章节名字的书使用默认章节名
        bean.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), layoutCore.getChapIndexCur() + 1) : layoutCore.getChapterNameCur();
        bean.remark = content;
        bean.noteType = isOnlyForSelf ? 1 : 2;
        // The unique key starts with the percent and ends with a random UUID, so two ideas at the
        // same percent still get different keys.
        bean.unique = bean.percent + "_" + UUID.randomUUID().toString();
        bean.summary = summary;
        // The idea is saved, written to the local table and added to the in-memory list before the
        // info bar refreshes, so the refresh can include the new idea.
        ideaManager.saveIdea(bean, false, null);
        PercentIdeaDao.getInstance().insert(bean);
        ideaManager.addPercentIdea(bean);

        layoutCore.onRefreshInfobar();
        showCircleGuide(isOnlyForSelf);
    }

    private void uploadBookMarks(ArrayList<BookMark> bookMarks) {
        // Books of type 3 or 4 never sync bookmark deletions, and neither do books without a
        // unique id.
        if (book.getBookItem().mType == 3 || book.getBookItem().mType == 4) {
            return;
        }
        String bookUnique = AlreBexUtil.getBookUnique(book.getBookItem());
        if (StringUtil.isBlank(bookUnique)) {
            return;
        }
        // A null list counts as empty. deleteUniques is then still called, with an empty list.
        int count = bookMarks == null ? 0 : bookMarks.size();
        ArrayList<String> uniqueList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BookMark remove = bookMarks.get(i);
            // Each bookmark's cloud key is built from the book unique and the bookmark position.
            String s = AlreBexUtil.resolveEpubSerial(bookUnique, remove.mPositon);
            uniqueList.add(s);
        }
        CloudSyncManager.getInstance().deleteUniques(1, bookUnique, uniqueList);
    }

    private void toggleNightMode() {
        showMaskThenRun(new Runnable() {

            @Override
            public void run() {
                // The flag is flipped inside the masked runnable, so every change below happens
                // together behind the mask. The highlighter, config, menu bar and brightness all
                // receive the new value.
                isFontDownloadPending = !isFontDownloadPending;
                if (highLighter != null) {
                    highLighter.setNightMode(isFontDownloadPending);
                }

                configChanger.enableNightMode(isFontDownloadPending,book.isFineBook());
                if (readMenuBar != null) {
                    readMenuBar.refreshWhenNightChanged();
                }
                activity.setBrightnessToConfig();

                ArrayMap<String,String> map = new ArrayMap<>();
                // "tg" carries the new state: 1 after switching to night, 0 after switching to
                // day.
                map.put("tg", isFontDownloadPending ? "1" : "0");
                BEvent.event("bkmu0701", map);

                Map<String, String> mapEvent = new ArrayMap<>();
                mapEvent.put("bar", "mutil");
                mapEvent.put("page_type", "reading");
                mapEvent.put("cli_res_type", "switch_day_and_night");
                // The mode is read back from ConfigMgr after enableNightMode, so it reports the
                // configuration just applied.
                mapEvent.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                mapEvent.put("book_type", bookType);
                BEvent.clickEvent(mapEvent, true, null);

                reloadFeeChapter(-2);

            }
        });
    }

    private static class IdeaViewHolder {
        public ViewGroup container;
        public TextView nameView;
        public AnimateCircleImageView avatarView;
        public ImageView leftIconView;
        public ImageView authorView;
        public ImageView arrowIconView;
        public ImageView extraIconView;
        public TextView timeText;
        public TextView countView;
        public TextView contentView;
        public View dividerView;
        public TextView countAnimView;
        public String avatarPath;
    }

    /**
     * idea 加载完成监听
     */
    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
        /**
         * A weak reference keeps the listener from holding a closed fragment in memory. Every
         * callback checks that the fragment still exists.
         */
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean isPercent, ArrayList<Integer> successChapters) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            if (fragmentRef.get().layoutCore == null) {
                return;
            }
            // The page is only re-laid out and refreshed when the chapter currently shown is among
            // those that loaded.
            if (!successChapters.contains(fragmentRef.get().currentChapterId)) {
                return;
            }
            fragmentRef.get().layoutCore.applyConfigChange();
            fragmentRef.get().scheduleRefresh();
        }
    }

    /**
     * 通过反射访问 WindowManager.LayoutParams.buttonBrightness
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * The field lookup is cached in a static field after the first success, and later calls
         * return true without reflection. After a failure the field stays null, so the lookup is
         * tried again on each call.
         */
        static boolean isButtonBrightnessAvailable() {
            boolean isSupport = true;

            if (null == buttonBrightnessField) {
                try {
                    Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");

                    buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();

                    isSupport = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();

                    isSupport = false;
                }
            }

            return isSupport;
        }

        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            // Without the reflected field this call does nothing, so callers need not check
            // availability first.
            if (null != buttonBrightnessField) {
                try {
                    buttonBrightnessField.setFloat(params, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showPushPermissionDialog() {
        AlertDialogController control = new AlertDialogController();
        String title = "";
        String msg = getString(R.string.warn_push_permission);
        control.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                // which 12 only reports the cancel click. which 11 opens the settings screen with
                // request code 36866 and reports it. Any other value does nothing.
                if (which == 12) {
                    if (book != null && book.getBookItem() != null) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_name", book.getBookItem().mName);
                        map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        map.put("cli_res_type", "cancel");
                        map.put("block_type", "window");
                        map.put("block_name", "禁用提示弹窗");
                        map.put("block_id", "");
                        map.put("block_pos", "");
                        PluginRely.clickEvent(map, true, null);
                    }
                } else {
                    // The settings screen is started from the hosting activity, so nothing happens
                    // once the fragment is detached.
                    if (getActivity() == null) {
                        return;
                    }
                    boolean isBottomClick = (which == 11);
                    if (isBottomClick) {
                        Intent intent = new Intent(getActivity(), ActivityMySetting.class);
                        getActivity().startActivityForResult(intent, 36866);
                        PluginRely.overridePendingTransition();
                        if (book != null && book.getBookItem() != null) {
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("page_type", "reading");
                            map.put("page_name", book.getBookItem().mName);
                            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                            map.put("cli_res_type", "set");
                            map.put("block_type", "window");
                            map.put("block_name", "禁用提示弹窗");
                            map.put("block_id", "");
                            map.put("block_pos", "");
                            PluginRely.clickEvent(map, true, null);
                        }
                    }
                }
            }
        });
        // The dialog has an empty title. Exposure is reported after the dialog is shown, and only
        // when the book item is known.
        control.showDialog(getActivity(), msg, title, getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        //上报弹窗曝光
        if (book != null && book.getBookItem() != null){
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type","reading");
            map.put("page_name",book.getBookItem().mName);
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type","expose");
            map.put("block_type","window");
            map.put("block_name","禁用提示弹窗");
            map.put("block_id", "");
            map.put("block_pos", "");
            PluginRely.showEvent(map, true, null);
        }
    }
}
