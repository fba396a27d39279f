package com.torbedor.iReader.read.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterOrderPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import cloud.dalvetec.AlreBexUtil;
import cloud.dalvetec.CloudSyncManager;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ChapterOrderPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver {
    public static boolean sBookOpened;
    /*
     * isDebugMode 调试模式开关
     */
    public static boolean isDebugMode = false;
    private String mIdeaDigest; // 当前正在书摘的摘要
    public String mBookPath;

    /*
     * LayoutCore 排版大管家
     */
    public LayoutCore layoutCore;

    /*
     * ConfigChanger 参数设置器
     */
    public ConfigChanger configChanger;

    /*
     * View 显示对象
     */
    public BookView bookView;

    /*
     * Book 书籍对象
     */
    public BaseBook book;

    private WindowBase readMenu;
    private WindowCustomBackgroundTheme customBackgroundWindow;
    private AbsWindow absWindow;

    private HighLighter highLighter;
    private BookHighLight currentHighLight;// 当前高亮
    private long highLightId;
    private boolean isBookmarkType = true; // 弹框类型，true为书摘，false为想法
    private boolean mFlag;

    private IdeaManager ideaManager;
    private IdeaDialog ideaDialog;
    private FrameLayout contentContainer;

    public boolean isPaused;

    public MotionEvent lastMotionEvent = null;

    private boolean autoShowMenu;
    private String bookId;

    private DialogHelper mDialogHelper;
    boolean mIsReady = false;

    private GuideManager guideController;

    private String ideaDigest;
    private String bookIdCache; // 最近一次输入的想法内容

    public interface BookmarkWindowListener {
        void onRetry();

        void onIdeasLoaded(ListView lvIdea, ArrayList<IdeaBase> ideas);
    }

    /**
     * Holds the fragment only through a WeakReference, so a pending chapter load does not keep a
     * closed reader alive. Callbacks that arrive after the fragment is gone, or before layoutCore
     * exists, are dropped.
     */
    private static class IdeaChangeListener implements IdeaManager.ChapterIdeaListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChaptersLoaded(boolean success, ArrayList<Integer> chapters) {
            if (null != fragmentRef
                    && null != fragmentRef.get()
                    && null != fragmentRef.get().layoutCore) {
                // Only a loaded list that contains the current chapter triggers a relayout and
                // refresh.
                if (chapters.contains(fragmentRef.get().curChapterId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefresh();
                }
            }
        }

    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The Field is cached only after a successful lookup, so a failed lookup is retried, and
         * fails again, on every call.
         */
        static boolean isButtonBrightnessAvailable() {
            if (buttonBrightnessField == null) {
                try {
                    Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                return false;
            }

            return true;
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

    class CancelFinishListener implements APP.ProgressCancelListener {

        @Override
        public void onCancel(Object target) {
            // Records the open as failed with reason 2 before finishing, so cancelling the open
            // progress closes the reader.
            failOpenWithReason(2);
            getActivity().finish();
        }
    }

    private void showFootError(ListView listView, View mView, String content) {
        // Footer views are only touched when the list has a footer. The error state hides the
        // loading image with GONE, while the retry state uses INVISIBLE and keeps its space.
        if (listView.getFooterViewsCount() > 0) {
            mView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView errorTxt = (TextView) mView.findViewById(R.id.idea_list_view_foot_fail_txt);
            errorTxt.setVisibility(View.VISIBLE);
            errorTxt.setText(content);
        }

    }

    private void showFootRetry(ListView listView, View mView, BookmarkWindowListener updateUIListener) {
        if (listView.getFooterViewsCount() > 0) {
            mView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
            TextView errorTxt = (TextView) mView.findViewById(R.id.idea_list_view_foot_fail_txt);
            errorTxt.setVisibility(View.VISIBLE);
            errorTxt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Without a listener, tapping the retry text hides the footer view instead.
                    if (updateUIListener != null) {
                        updateUIListener.onRetry();
                    } else {
                        mView.setVisibility(View.GONE);
                    }

                }
            });
        }
    }

    private void clearHighlight() {
        currentHighLight = null;
        dismissHighlight(true);
    }

    /**
     * Dismisses the window with this id, clears the selection picture, and leaves highlight mode
     * in the layout core. The page refresh is optional.
     */
    private void dismissHighlight(boolean refresh) {
        mControl.dissmiss(900000003);
        highLighter.clearPicture();
        layoutCore.exitHighlight();
        if (refresh) {
            scheduleRefresh();
        }
    }

    /**
     * Posts the report as a UTF-8 form body; chap is always 0. The highlight is cleared right
     * after posting, not when the reply arrives.
     */
    private void sendFindError(int errtype, String errmsg) {
        String bookname = book.getBookItem().mName;
        StringBuffer buffer = new StringBuffer(); // 设置参数
        buffer.append("time=" + System.currentTimeMillis());
        buffer.append("&user=" + Account.getInstance().getUserName());
        buffer.append("&book=" + bookname);
        buffer.append("&bookid=" + book.getBookItem().mBookID);
        buffer.append("&chap=0");
        buffer.append("&type=" + errtype);
        buffer.append("&message=" + errmsg);
        HttpChannel ch = new HttpChannel();
        ch.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object obj) {
                // Event 0 shows the failure toast. Event 5 carries the response body as a String,
                // and any body containing "ok" in any case counts as success. Other events are
                // ignored.
                switch (event) {
                    case 0:
                        APP.showToast(R.string.feedback_false);
                        break;
                    case 5:
                        String result = (String) obj;
                        if (result.toLowerCase().indexOf("ok") >= 0) {
                            APP.showToast(R.string.feedback_ok);
                        } else {
                            APP.showToast(R.string.feedback_false);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        try {
            ch.postBytes(URL.appendURLParam(URL.URL_FIND_ERROR), buffer.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e3) {
            LOG.E("ireader2", "findErrHttpChannel getBytes error");
        }
        clearHighlight();
    }

    // 复制高亮
    private void copyHighlight() {
        // A selected saved highlight copies its stored summary; otherwise the current selection
        // text comes from the layout core.
        String mark;
        if (currentHighLight != null) {
            mark = currentHighLight.summary;
        } else {
            mark = layoutCore.getHighlightContent(-1, 0);
        }
        // When mLanguage is set, the text is converted with convertStrFanJian mode 1 before
        // copying.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            mark = core.convertStrFanJian(mark, 1);
        }
        // Clipboard failures are swallowed; the highlight is cleared either way.
        try {
            ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext().getSystemService("clipboard");
            cmb.setText(mark);

            APP.showToast(this.getResources().getString(R.string.content_copy));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        clearHighlight();
    }

    // 添加书评
    private void addIdea() {
        long hlt = 0;
        if (currentHighLight == null) {
            // With no saved highlight selected, one is created in the stored HighlightColor
            // preference (default -36352), and its id is kept in highLightId for saveIdea.
            int colorChoosed = SPHelper.getInstance().getInt("HighlightColor", -36352);
            highLightId = hlt = book.addHighLight(null, colorChoosed);
        } else {
            hlt = currentHighLight.id;
        }
        TaskMgr.getInstance().addFeatureTask(16);
        // Reloaded from the database so the dialog starts from the stored remark and summary.
        currentHighLight = DBAdapter.getInstance().queryHighLightByKeyID(hlt);
        dismissHighlight(true);
        // A failed lookup together with a non-positive highLightId is reported as an already
        // existing note.
        if (currentHighLight == null && highLightId <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);// 书评已存在
        } else {
            final String initRemark = currentHighLight.remark;
            String initIdea = currentHighLight.summary;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(initIdea)) {
                initIdea = core.convertStrFanJian(initIdea, 1);
            }
            
            final boolean initRemarkEmpty = TextUtils.isEmpty(initRemark);
            // The ternary covers the whole || expression. With no remark yet, or no highlight, the
            // scope comes from the mEnableSendIdeaOnlyForself setting; otherwise it comes from the
            // highlight's own flag.
            final boolean isPrivateAtOpen = initRemarkEmpty || currentHighLight == null ? ConfigMgr
                    .getInstance().getReadConfig().mEnableSendIdeaOnlyForself : currentHighLight.isPrivate();
            // The last argument is true only when the book has a positive book id.
            Bundle args = IdeaDialog.createArguments(initIdea, initRemark, isPrivateAtOpen,
                    book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0 ? false : true);
            // 填充bundle
            fillIdeaBundle(args);
            ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDoneListener() {
                @Override
                public void onIdeaDone(String remark, String summary, boolean isOnlyForSelf) {
                    // The save compares against initRemark and isPrivateAtOpen, captured when the
                    // dialog opened, not against current state.
                    saveIdea(remark, isOnlyForSelf, initRemark, isPrivateAtOpen, initRemarkEmpty);
                    setIdeaContent(remark, summary, isOnlyForSelf);
                    // 统计事件
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("bid", getBookIdString());
                    map.put("cid", String.valueOf(getCurrentChapterId()));
                    map.put("type", isBookmarkType ? "shuzhai" : "xiangfa");
                    map.put("scope", isOnlyForSelf ? "private" : "all");
                    BEvent.event("cpl_xiangfa", map);
                }
            }, args);
            ideaDialog.show();
        }
    }

    /**
     * bookIdCache holds the last remark. An empty remark makes the entry a bookmark ("shuzhai");
     * otherwise it is an idea ("xiangfa").
     */
    private void setIdeaContent(String remark, String summary, boolean isOnlyForSelf) {
        mIdeaDigest = summary;
        bookIdCache = remark;
        isBookmarkType = TextUtils.isEmpty(bookIdCache);
    }

    // 保存书评
    private void saveIdea(String newRemark, boolean isOnlyForSelf, String initRemark, boolean isPrivateAtOpen, boolean initRemarkEmpty) {
        // Nothing is saved when both remarks are empty, or when the remark is unchanged and the
        // privacy flag is unchanged. For example, "abc" to "abc" with the same scope is skipped,
        // but "abc" to "abc" switched to public is saved.
        if (TextUtils.isEmpty(newRemark) && TextUtils.isEmpty(initRemark)) {// 两个都为空
            // do nothing
        } else if (!TextUtils.isEmpty(newRemark) && newRemark.equals(initRemark) && (isPrivateAtOpen == isOnlyForSelf)) {// 两个相等且公开状态没有更改
            // do nothing
        } else {// 有更改
            final boolean newRemarkEmpty = TextUtils.isEmpty(newRemark);
            if (!TextUtils.isEmpty(newRemark)) {
                BEvent.event("ps_note01");
            }
            // Falls back to the highlight that addIdea created, looked up again by highLightId.
            if (null == currentHighLight) {
                currentHighLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightId);
            }
            if (null != currentHighLight && null != currentHighLight.mIdea) {
                // noteType 1 marks a private idea and 2 a public one.
                currentHighLight.mIdea.noteType = isOnlyForSelf ? 1 : 2;
                currentHighLight.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(book.getBookItem()), currentHighLight.positionS,
                        currentHighLight.positionE);
                // A chapterId of 0 means the idea has no position yet, so it is filled from the
                // current highlight paragraph. The layout core chapter index is 0-based, so index
                // 4 is stored as chapter 5. The fallback chapter name uses the same 1-based
                // number.
                if (currentHighLight.mIdea.chapterId == 0) {
                    currentHighLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                    currentHighLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                    currentHighLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                    currentHighLight.mIdea.notesId = currentHighLight.id;

                    currentHighLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ?
                            String.format(APP.getString(R.string.idea_from_chapter), (layoutCore.getChapIndexCur() + 1)) : layoutCore.getChapterNameCur();
                    ideaManager.addHighLight(currentHighLight);
                }
            }

            book.updateIdea(currentHighLight, newRemark);

            // 仅自己可见时只更新本地高亮
            if ((isPrivateAtOpen || TextUtils.isEmpty(newRemark) || initRemarkEmpty) && isOnlyForSelf) {
                ideaManager.addHighLight(currentHighLight);
            } else {
                // A cleared remark on an idea that had one restores the plain highlight; the idea
                // count is only adjusted when the idea was public at open.
                if (TextUtils.isEmpty(newRemark)) {
                    if (!initRemarkEmpty) { // 删除书评的本地数据
                        ideaManager.restoreHighLight(currentHighLight);
                        if (!isPrivateAtOpen) {
                            ideaManager.adjustIdeaCount(currentHighLight, false);
                        }
                    }
                } else if (isOnlyForSelf) {
                    // 添加了书评，重新计算书评个数
                    ideaManager.saveIdea(currentHighLight, !initRemarkEmpty != newRemarkEmpty, null);
                    if (!newRemarkEmpty) {
                        ideaManager.adjustIdeaCount(currentHighLight, false);
                    }
                } else {
                    // && binds tighter than ||: true when a remark is added where there was none,
                    // or the idea was private at open. saveIdea receives the negation.
                    boolean bNewIdeaToPublic = initRemarkEmpty && !newRemarkEmpty || isPrivateAtOpen;
                    ideaManager.saveIdea(currentHighLight, !bNewIdeaToPublic, null);
                }
            }
            clearHighlight();
            scheduleRefresh();

            // 关闭阅读器上方对话框
            mControl.dissmiss(900000002);
            showCircleGuide(isOnlyForSelf);
        }
    }

    /**
     * Each public post increments a per-book counter keyed by "circle_recent_count" plus the book
     * id. The guide shows at once while the menu is up; otherwise it shows only if GuideHelper
     * allows it for this user, after loadVipInfo and a 300 ms delay.
     */
    private void showCircleGuide(boolean isOnlyForSelf) {
        if (!isOnlyForSelf) {
            // 发布为所有人后，记录该书的发布次数，并弹出圈子引导
            int recentCount = SPHelper.getInstance().getInt("circle_recent_count" + book.getBookItem().mBookID, 0);
            SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, ++recentCount);
            if (mControl.hasShowMenu()) {
                if (guideController == null) {
                    guideController = new GuideManager();
                }
                guideController.showGuideByKey(getActivity(), contentContainer, "guide_idea_circel_communication");
            } else if (GuideHelper.shouldShowGuideForUser("guide_idea_circel_communication", 1001)) {
                loadVipInfo();
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (guideController == null) {
                            guideController = new GuideManager();
                        }
                        guideController.showGuideByKey(getActivity(), contentContainer, "guide_idea_circel_communication");
                    }
                }, 300);
            }
        }
    }

    // 书评分享
    private void shareNote(String initIdea, String initRemark, int ideaType) {
        // The highlight is cleared first, even when there is no network.
        clearHighlight();
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
        } else {
            // This local book shadows the field; the cover URL below reads the field.
            BookItem book = this.book.getBookItem();
            MessageReqNote msg = new MessageReqNote(getString(R.string.share_note_remark),
                    initIdea, initRemark, ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
            msg.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
            msg.mBookName = book.mName;
            msg.mAuthor = StringUtil.isEmpty(book.mAuthor) ? "" : book.mAuthor;
            msg.isHideEdit = false;
            msg.mIconPath = PATH.getBookCoverPath(book.mFile);
            msg.mBookId = getBookIdString();
            msg.mChapterId = String.valueOf(getCurrentChapterId());
            msg.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + this.book.getBookItem().mBookID);
            msg.mNoteType = ideaType;// 分享类型区分画线或笔记
            // Analytics failures are swallowed so they never block sharing.
            try {
                JSONObject json = new JSONObject();
                json.put("pos", ShareUtil.getPosReading());
                BEvent.event("share", json.toString());
            } catch (Exception e) {
            }

            // 加入书籍id和remark字段
            try {
                // Extra payload carrying the book id as a string and whether a remark exists.
                JSONObject json = new JSONObject();
                json.put("id", String.valueOf(book.mBookID));
                json.put("remark", !StringUtil.isEmpty(initRemark));
                msg.add(json.toString());
            } catch (Exception e) {
            }

            EventMapData event = new EventMapData();
            event.page_type = "reading";
            event.page_name = getBookName();
            event.page_key = bookId;
            event.cli_res_type = "line_share";
            Util.clickEvent(event);

            EventMapData eventTheme = new EventMapData();
            eventTheme.page_type = "reading";
            eventTheme.page_name = getBookName();
            eventTheme.page_key = bookId;
            eventTheme.cli_res_type = "line_theme";
            eventTheme.cli_res_id = String.valueOf(0);
            eventTheme.cli_res_name = "style-0";
            Util.clickEvent(eventTheme);

            Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, msg, new ShareStatus());
        }
    }

    /**
     * Acts only when no highlight is selected. A negative id is reported as existing, and the
     * feature task is recorded even then.
     */
    private void addColorHighlight() {
        if (null == currentHighLight) {
            int colorChoosed = SPHelper.getInstance().getInt("HighlightColor", -36352);
            long id = book.addHighLight(null, colorChoosed);
            TaskMgr.getInstance().addFeatureTask(16);
            if (id < 0) {
                APP.showToast(R.string.add_bookNote_isExist);// "书评已存在"
            } else {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("color", String.valueOf(colorChoosed));
                map.put("tg", "pan");
                BEvent.event("ps_color", map);
            }

            clearHighlight();
        }
    }

    /**
     * After the local delete, a cloud deletion is queued for the range key built from the book key
     * and the start and end positions. It is skipped when the book key is blank. With nothing
     * selected, the book is only refreshed.
     */
    private void removeIdea() {
        if (null != currentHighLight) {
            book.deleteIdea(currentHighLight);
            if (null != currentHighLight) {
                String uniquekey = AlreBexUtil.getBookUnique(book
                        .getBookItem());
                if (!StringUtil.isBlank(uniquekey)) {
                    String unique = AlreBexUtil.buildRangeUniqueKey(
                            uniquekey, currentHighLight.positionS,
                            currentHighLight.positionE);
                    ArrayList<String> uniques = new ArrayList<String>();
                    uniques.add(unique);
                    CloudSyncManager.getInstance().deleteUniques(
                            2,
                            uniquekey, uniques);
                }
                currentHighLight = null;
            }
        } else {
            book.refresh();
        }
        
        clearHighlight();
    }

    /**
     * Returns "0" when the book or its item is absent, matching getBookIntId's 0.
     */
    public String getBookIdString() {
        if (book != null && book.getBookItem() != null) {
            return String.valueOf(book.getBookItem().mBookID);
        }
        return "0";
    }

    public String getBookName() {
        return (book != null && book.getBookItem() != null) ? book.getBookItem().mName : "";
    }

    private int getBookIntId() {
        return (book != null && book.getBookItem() != null) ? book.getBookItem().mBookID : 0;
    }

    private void changeHighlightColorWithEvent(int color) {
        applyHighlightColor(color, true);
    }

    private void changeHighlightColor(int color, boolean isEditExists) {
        applyHighlightColor(color, isEditExists);
    }

    /**
     * The color is stored as the default for future highlights before being applied. An existing
     * highlight is recolored and redrawn with its type passed as both old and new, then dropped
     * from ideaManager. isEditExists only controls the analytics event and feature task, and
     * changeHighlightColorWithEvent always passes true.
     */
    private void applyHighlightColor(int color, boolean isEditExists) {
        SPHelper.getInstance().setInt("HighlightColor", color);
        if (highLighter != null) {
            highLighter.setSelectColor(color);
        }
        if (null != currentHighLight) {
            book.updateHighLightColor(currentHighLight, color);
            layoutCore.editHighlightItem(currentHighLight.id, currentHighLight.getType(), currentHighLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.removeHighLight(currentHighLight);
            clearHighlight();
        } else {
            long id = book.addHighLight(null, color);
            if (id < 0) {
                APP.showToast(R.string.add_bookNote_isExist);// "书评已存在"
            }
            clearHighlight();
        }
        if (isEditExists) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("color", String.valueOf(color));
            BEvent.event("ps_color", map);
            TaskMgr.getInstance().addFeatureTask(16);
        }
    }

    private void handleCoreResPath(String resPath, boolean isRecyle, boolean isBackTask) {
    }

    private void showErrorDialog() {
        // Keys 0 to 5 match list positions; the tapped position is sent as the error type.
        Map<Integer, String> map = new ArrayMap<>();
        map.put(Integer.valueOf(0), APP.getString(R.string.book_error_font));
        map.put(Integer.valueOf(1), APP.getString(R.string.book_error_content));
        map.put(Integer.valueOf(2), APP.getString(R.string.book_error_chapSort));
        map.put(Integer.valueOf(3), APP.getString(R.string.book_error_ad));
        map.put(Integer.valueOf(4), APP.getString(R.string.book_error_contentTitle));
        map.put(Integer.valueOf(5), APP.getString(R.string.book_error_other));
        mListDialogHelper = new ListDialogHelper(getActivity(), map);
        OnZYItemClickListener listenerSys = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> adapterView, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                if (currentHighLight != null) {
                    sendFindError(position, currentHighLight.summary);
                } else {
                    sendFindError(position, layoutCore.getHighlightContent(-1, 0));
                }
            }
        };
        // Dismissing the dialog clears the highlight and closes the navigation bar if it is
        // hidden.
        AlertDialog dialog = mListDialogHelper.buildDialogSys(getActivity(), listenerSys, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                clearHighlight();
                closeNavigationBarIfHidden();
            }
        });
        dialog.show();
    }
}// end class
