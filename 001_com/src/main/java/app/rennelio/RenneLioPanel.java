/*
 * Builds the notes tab of a chapter-list window, showing the book's local notes and, for eligible
 * books, a paged list of featured notes fetched from the server. The constructor reads colours and
 * callbacks from the controller, builds the views, then loads notes. A request goes out through
 * PluginRely, and its network and cache callbacks hand parsed results to handleNotesResult or
 * onRequestFailed, which post the view updates to the main thread. The flags requesting, released,
 * showingCache, wonderfulSwitchOn and currentPage are shared across these callbacks, and
 * saveSwitchState must run when the panel goes away so late results are dropped.
 */
package app.rennelio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.ExtendInfo;
import com.torbedor.iReader.idea.bean.IdeaUiTyped;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.NoteCircle;
import com.torbedor.iReader.idea.bean.NotePageInfo;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.UiTypeProvider;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.idea.bean.WonderfulNoteInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.iReader.ui.window.WindowUIChapList;

import app.listener.PageActionListener;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 章节目录中的笔记页：展示本地笔记与精彩笔记
 */
public class RenneLioPanel implements SuperRecyclerView.LoadMoreListener {
    /**
     * Sent as pageSize in every featured-notes request; the page number itself comes from
     * currentPage.
     */
    private final static int PAGE_SIZE = 10;
    /**
     * Name of the preferences file that stores, per book id under the key "Book_" plus the id,
     * whether featured notes were hidden.
     */
    private static final String SWITCH_PREF_NAME = "wonderful_notes_switch";
    private static final int EMPTY_TEXT_SIZE = 12; // 无本地笔记提示的字号
    private static final int NO_DATA_PADDING_DP = 40; //缺省无数据时文字距离上下的边距
    private ViewGroup container;
    private EmptyViewGroup emptyView;
    private SuperRecyclerView recyclerView;
    private NoteAdapter adapter;
    private List<UiTypeProvider> localNotes; // 书籍本地笔记
    /**
     * Holds every featured note currently in the adapter, so showLocalNotes can strip exactly
     * those entries out again.
     */
    private List<UiTypeProvider> wonderfulNotes = new LinkedList<>(); // 书籍精彩笔记

    private Activity activity;
    private BaseBook book;
    private WindowUIChapList chapListWindow;
    private View footerView;
    private TextView loadErrorView;
    private BallProgressBar progressBar; // 加载进度条
    private View noMoreView;
    private TextView noLocalNoteView; // 无本地笔记时的提示
    private SharedPreferences prefs;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private DragListener noteActionListener;

    /**
     * When true, featured notes are hidden and only local notes are listed; isShowingLocal returns
     * this flag directly.
     */
    private boolean wonderfulSwitchOn; //精彩笔记开关

    /**
     * Guards requestNotes so a second request is not sent while one is pending; it is cleared only
     * by the two result handlers.
     */
    private boolean requesting = false;
    /**
     * Set by saveSwitchState; once true, the result handlers neither reset requesting nor touch
     * any views.
     */
    private boolean released = false;
    /**
     * Set when a cached page has been shown, so a later first-page network failure leaves that
     * cached list on screen.
     */
    private boolean showingCache = false; //是否显示的缓存中的内容
    /**
     * Page number sent in the next request; reset to 1 after a first-page result and advanced only
     * after a result that reports more pages.
     */
    private int currentPage = 1;

    private int bgColor; //背景色
    private int fontColor; //字体色

    /**
     * 构造函数
     *
     * @param activity             当前的Activity
     * @param book                 当前阅读的BaseBook对象
     * @param mBookshelfCutManager 提供目录窗口、笔记回调及阅读样式
     */
    public RenneLioPanel(Activity activity, BaseBook book, ChapterListController mBookshelfCutManager) {
        // With a null controller, the window, listener and both colours stay unset, and the zero
        // colours make the views fall back to their default styling.
        this.activity = activity;
        this.book = book;
        if (mBookshelfCutManager != null) {
            this.chapListWindow = mBookshelfCutManager.getChapWindow();
            this.noteActionListener = mBookshelfCutManager.getListener();
            fontColor  = mBookshelfCutManager.getRenderConfig() == null ? 0 :  mBookshelfCutManager.getRenderConfig().getFontColor();
            bgColor = mBookshelfCutManager.getRenderConfig() == null ? 0 :  mBookshelfCutManager.getRenderConfig().getBgColor();
        }

        localNotes = new LinkedList<UiTypeProvider>();

        prefs = APP.getAppContext().getSharedPreferences(SWITCH_PREF_NAME, APP.getPreferenceMode());

        // Without both an activity and a book no views are built, so getContainer then returns
        // null and the other view methods must not be called.
        if (this.activity != null && this.book != null) {
            initViews();
            loadNotes();
        }
    }

    /**
     * Inflates the panel and wires the list: the no-local-notes hint as header, the status footer,
     * and a NoteAdapter whose item taps go to noteItemListener.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_notes_layout, null);
        emptyView = (EmptyViewGroup) container.findViewById(R.id.empty_and_loading_view);
        recyclerView = (SuperRecyclerView) container.findViewById(R.id.content_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLoadMoreListener(this);
        recyclerView.addHeaderView(getNoLocalNoteView());
        recyclerView.addFooterView(getFooterView());
        adapter = new NoteAdapter(activity, this);
        adapter.setListener(noteItemListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 载入书的笔记
     */
    private void loadNotes() {
        // Local notes always come first in the list; every later rebuild copies from this list.
        localNotes.addAll(book.getIdeas());

        BookItem item = book.getBookItem();

        // A non-positive book id or one of these type codes means no featured notes are requested,
        // so the list holds only local notes or shows the empty message.
        if (item.mBookID <= 0 || item.mType == 3 || item.mType == 4 || item.mType == 12 || item.mType == 1) {
            //此类书籍只显示本地笔记
            if (localNotes.isEmpty()) {
                showNoNotes();
            } else {
                emptyView.showState(0, "");
                adapter.setNotes(localNotes);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } else {
            // Restores this book's hide-featured choice; the default false means featured notes
            // are shown on first use.
            wonderfulSwitchOn = prefs.getBoolean("Book_" + item.mBookID, false);
            requestNotes(false);
        }
    }

    /**
     * 如果尾部view还没有初始化，就进行初始化，否则直接返回
     *
     * @return view
     */
    private View getFooterView() {
        // Built once and reused; the footer starts invisible and is only shown by the load-more,
        // error and no-more paths.
        if (footerView == null) {
            footerView = View.inflate(activity, R.layout.pop_read_chap_notes_footer_layout, null);
            loadErrorView = (TextView) footerView.findViewById(R.id.loading_error);
            loadErrorView.setOnClickListener(retryClickListener);
            progressBar = (BallProgressBar) footerView.findViewById(R.id.loading_progress_bar);
            progressBar.setMaxRadius(5f);
            progressBar.setMinRadius(2f);
            progressBar.setmDistance(6);
            noMoreView = footerView.findViewById(R.id.no_more_view);
            applyFooterColors();
            footerView.setVisibility(View.INVISIBLE);
        }
        return footerView;
    }

    /**
     * 适配底部提示颜色
     **/
    private void applyFooterColors() {
        // A zero font colour means no reading style was supplied, so the layout's own colours are
        // kept.
        if (fontColor != 0 && footerView != null) {
            // Takes the alpha byte of the font colour and rebuilds colours with that alpha scaled
            // while keeping the RGB bits (mask 16777215 is the low 24 bits); for 0xFF333333 the
            // alpha 255 becomes 178, 76 and 25, giving 0xB2333333, 0x4C333333 and 0x19333333.
            int mask = fontColor >>> 24;
            int oldStyleFontColor70 = (((int) (((float) mask) * 0.7f)) << 24) + (fontColor & 16777215);
            int oldStyleFontColor30 = (((int) (((float) mask) * 0.3f)) << 24) + (fontColor & 16777215);
            int oldStyleFontColor10 = (((int) (((float) mask) * 0.1f)) << 24) + (fontColor & 16777215);
            TextView noMoreDataView = (TextView) footerView.findViewById(R.id.no_more_data_txt);
            View leftDivider = footerView.findViewById(R.id.left_divider);
            View rightDivider = footerView.findViewById(R.id.right_divider);
            leftDivider.setBackgroundColor(oldStyleFontColor30);
            rightDivider.setBackgroundColor(oldStyleFontColor30);
            noMoreDataView.setTextColor(oldStyleFontColor70);
            noMoreView.setBackgroundColor(oldStyleFontColor10);
            loadErrorView.setTextColor(fontColor);
        }
    }

    /**
     * 列表头部的提示view，无本地笔记时显示
     *
     * @return view
     */
    private View getNoLocalNoteView() {
        // Created lazily and hidden; it becomes visible only when featured notes are listed but no
        // local notes exist.
        if (noLocalNoteView == null) {
            noLocalNoteView = new TextView(activity);
            noLocalNoteView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            noLocalNoteView.setPadding(0, Util.dipToPixel(activity, NO_DATA_PADDING_DP), 0, Util.dipToPixel(activity, NO_DATA_PADDING_DP));
            noLocalNoteView.setGravity(Gravity.CENTER_HORIZONTAL);
            noLocalNoteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, EMPTY_TEXT_SIZE);
            noLocalNoteView.setText(activity.getResources().getString(R.string.pop_chap_list_no_local_note_txt));
            // Uses the font colour at 70 percent of its alpha, computed the same way as in
            // applyFooterColors, otherwise a fixed resource colour.
            if (fontColor != 0) {
                int mask = fontColor >>> 24;
                int oldStyleFontColor80 = (((int) (((float) mask) * 0.7f)) << 24) + (fontColor & 16777215);
                noLocalNoteView.setTextColor(oldStyleFontColor80);
            } else {
                noLocalNoteView.setTextColor(activity.getResources().getColor(R.color.color_59222222));
            }
            noLocalNoteView.setVisibility(View.GONE);
        }
        return noLocalNoteView;
    }

    /**
     * State 2 of the empty view carries the no-notes message and is used whenever nothing at all
     * can be listed.
     */
    private void showNoNotes() {
        emptyView.showState(2,
                activity.getResources().getString(R.string.pop_chap_list_no_notes));
    }

    /**
     * Hides the retry text and spinner and shows the end-of-list marker; the null checks cover
     * calls made before the footer parts exist, but footerView itself must already be built.
     */
    public void showNoMoreFooter() {
        if (loadErrorView != null) {
            loadErrorView.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.stopBallAnimation();
        }
        if (noMoreView != null) {
            noMoreView.setVisibility(View.VISIBLE);
        }
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Shown only after a failed load-more; clearing the loading flag lets the list ask again, and
     * tapping the error text retries.
     */
    public void showLoadError() {
        loadErrorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.stopBallAnimation();
        noMoreView.setVisibility(View.INVISIBLE);
        footerView.setVisibility(View.VISIBLE);
        recyclerView.setLoadingMore(false);
    }

    public void setNoMoreData(boolean isNoMoreData) {
        recyclerView.setIsNoMoreData(isNoMoreData);
    }

    public boolean hasMoreData() {
        return recyclerView.canLoadMore();
    }

    /**
     * Called by the list when it scrolls to the end; it shows the spinner and requests page
     * currentPage, so a failed page is asked for again on retry because the number only advances
     * on success.
     */
    @Override
    public void onLoadMore() {
        if (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
            footerView.setVisibility(View.VISIBLE);
            loadErrorView.setVisibility(View.INVISIBLE);
            noMoreView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startBallAnimation();
            requestNotes(true);
        }
    }

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * 请求精彩笔记
     */
    private void requestNotes(final boolean isMore) {
        if (!requesting) {
            requesting = true;

            String url = URL.URL_WONDERFUL_NOTES + "&bookId=" + book.getBookItem().mBookID + "&page=" + currentPage + "&pageSize=" + PAGE_SIZE;
            url = PluginRely.appendURLParam(url);
            PluginRely.getUrlString(isMore ? false : true, url, new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int eventType, Object obj, Object... objArr) {
                    // Event 0 is treated as failure and event 5 carries the response text; any
                    // other event is ignored and leaves requesting set.
                    switch (eventType) {
                        case 0:
                            onRequestFailed(isMore);
                            break;
                        case 5:
                            // Only a reply with code 0 and at least one parsed note reaches
                            // handleNotesResult, and the break then leaves the switch; empty text,
                            // a non-zero code, a parse error or an empty list all end in
                            // onRequestFailed.
                            if (obj != null && obj instanceof String && !TextUtils.isEmpty((String) obj)) {
                                try {
                                    JSONObject result = new JSONObject((String) obj);
                                    int code = result.optInt("code");
                                    if (code == 0) {
                                        JSONObject body = result.optJSONObject("body");
                                        WonderfulNoteInfo noteInfo = parseNoteInfo(body);
                                        if (noteInfo != null && noteInfo.getList() != null &&
                                                noteInfo.getList().size() > 0) {
                                            handleNotesResult(noteInfo, isMore, false);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    onRequestFailed(isMore);
                                }
                            }
                            onRequestFailed(isMore);
                            break;
                    }
                }
            }, new PluginRely.IPluginHttpCacheListener() {
                @Override
                public <T> boolean isCacheAvailable(String obj, Object... args) {
                    boolean ret = false;
                    if (!TextUtils.isEmpty(obj)) {
                        try {
                            JSONObject result = new JSONObject(obj);
                            int code = result.optInt("code");
                            if (code == 0) {
                                JSONObject body = result.optJSONObject("body");
                                WonderfulNoteInfo noteInfo = parseNoteInfo(body);
                                if (noteInfo != null && noteInfo.getList() != null &&
                                        noteInfo.getList().size() > 0) {
                                    handleNotesResult(noteInfo, isMore, true);
                                    ret = true;
                                }
                            }
                        } catch (Exception e) {
                            // 缓存无法解析时视为不可用
                        }
                    }
                    return ret;
                }
            });
        }
    }

    /**
     * Runs the view changes on the main thread whatever thread delivers the callback.
     */
    private void onRequestFailed(final boolean isMore) {
        if (!released) {
            requesting = false;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    emptyView.showState(0, "");
                    // A failed first page keeps an already shown cached list; otherwise it falls
                    // back to local notes with load-more switched off, or to the no-notes message.
                    if (!isMore) {
                        if (!showingCache) {
                            if (localNotes.isEmpty()) {
                                showNoNotes();
                            } else {
                                adapter.setNotes(localNotes);
                                recyclerView.getAdapter().notifyDataSetChanged();
                                recyclerView.setLoadingMore(false);
                                setNoMoreData(true);
                            }
                        }
                    } else {
                        showLoadError();
                    }
                }
            });
        }
    }

    /**
     * Applies a parsed page on the main thread: isMore false rebuilds the whole list, true appends
     * to it.
     */
    private void handleNotesResult(final WonderfulNoteInfo noteInfo, final boolean isMore,
                                   final boolean isCache) {
        if (!released) {
            requesting = false;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isCache) {
                        showingCache = true;
                    }
                    emptyView.showState(0, "");
                    NotePageInfo pageInfo = noteInfo.getPageInfo();
                    // A missing page info or a current page at or past the total ends paging; for
                    // example current_page 3 with total_page 3 shows the end marker, while 1 of 3
                    // keeps load-more on.
                    if (pageInfo == null || pageInfo.getCurrentPage() >= pageInfo.getTotalPage()) {
                        setNoMoreData(true);
                        showNoMoreFooter();
                    } else {
                        setNoMoreData(false);
                    }
                    if (!isMore) {
                        // The rebuilt list is local notes, then a switch entry carrying the first
                        // note's circle code (or an empty string), then the featured notes unless
                        // they are hidden.
                        List<UiTypeProvider> notes = new LinkedList<UiTypeProvider>();
                        notes.addAll(localNotes);
                        if (notes.isEmpty()) {
                            noLocalNoteView.setVisibility(View.VISIBLE);
                        }
                        IdeaUiTyped switchBean = new IdeaUiTyped();
                        switchBean.setIdeaId(noteInfo.getList().get(0).getCircle() == null ? ""
                                : noteInfo.getList().get(0).getCircle().getCircleCode());//插入精彩笔记开关信息
                        notes.add(switchBean);

                        if (!isShowingLocal()) {
                            notes.addAll(noteInfo.getList());
                            wonderfulNotes.clear();
                            wonderfulNotes.addAll(noteInfo.getList());
                        } else {
                            recyclerView.setLoadingMore(false);
                            setNoMoreData(true);
                            footerView.setVisibility(View.INVISIBLE);
                        }
                        adapter.setNotes(notes);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        // Reset before the increment below, so a first page that reports more
                        // pages leaves currentPage at 2 for the next load-more.
                        currentPage = 1;
                    } else {
                        adapter.addNotes(noteInfo.getList());
                        recyclerView.notifyLoadMoreFinished(true);
                        // Appended notes are also recorded in wonderfulNotes so hiding featured
                        // notes later removes them as well.
                        wonderfulNotes.addAll(noteInfo.getList());
                    }
                    if (hasMoreData()) {
                        currentPage++;
                    }
                }
            });
        }
    }

    /**
     * Closes the chapter-list window first, then hands the tapped note and its position to the
     * controller's listener.
     */
    private void openNote(int position) {
        if (chapListWindow != null) {
            chapListWindow.close();
        }

        if (noteActionListener != null && adapter != null) {
            noteActionListener.onItemMoved(adapter.getNote(position), adapter, position);
        }
    }

    /**
     * 切换笔记源列表，本地或精彩
     */
    private void toggleSource() {
        if (isShowingLocal()) {
            showWonderfulNotes();
        } else {
            showLocalNotes();
        }
    }

    /**
     * Showing featured notes again clears the flag and refetches from page 1, which rebuilds the
     * whole list.
     */
    private void showWonderfulNotes() {
        wonderfulSwitchOn = false;
        currentPage = 1;
        requestNotes(false);
    }

    /**
     * Hides featured notes without a request: paging and all footer parts are switched off and
     * every entry in wonderfulNotes is removed from the adapter.
     */
    private void showLocalNotes() {
        recyclerView.setLoadingMore(false);
        setNoMoreData(true);
        footerView.setVisibility(View.INVISIBLE);
        loadErrorView.setVisibility(View.INVISIBLE);
        noMoreView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.stopBallAnimation();
        adapter.removeNotes(wonderfulNotes);
        recyclerView.getAdapter().notifyDataSetChanged();
        wonderfulSwitchOn = true;
    }

    /**
     * 当前是否显示本地笔记
     */
    public boolean isShowingLocal() {
        return wonderfulSwitchOn;
    }

    /**
     * 删除笔记
     */
    public void removeNote(Object note, int position) {
        if (note instanceof UiTypeProvider) {
            recyclerView.getAdapter().notifyItemRemoved(position);
            adapter.removeNote((UiTypeProvider) note);
            localNotes.remove(note);
            if (adapter.getItemCount() <= 0) {
                showNoNotes();
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // Featured notes are still listed at this point, so the header hint replaces the
                // missing local notes.
                if (localNotes.isEmpty()) {
                    noLocalNoteView.setVisibility(View.VISIBLE);
                }
                recyclerView.getAdapter().notifyItemRangeChanged(position, adapter.getItemCount());
            }
        }
    }

    /**
     * Removes all local notes from the adapter and the panel's list; if featured notes remain, the
     * no-local-notes header is shown instead of the empty message.
     */
    public void clearLocalNotes() {
        adapter.removeNotes(localNotes);
        localNotes.clear();
        if (adapter.getItemCount() <= 0) {
            showNoNotes();
        } else {
            noLocalNoteView.setVisibility(View.VISIBLE);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void notifyDataChanged() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * 返回本地笔记列表
     */
    public List<UiTypeProvider> getLocalNotes() {
        return localNotes;
    }

    /**
     * Returns null for a null body; the list, count, rel and page info are set only when the body
     * holds a non-empty "list" array.
     */
    private WonderfulNoteInfo parseNoteInfo(JSONObject body) {
        WonderfulNoteInfo noteInfo = null;
        if (body != null) {
            noteInfo = new WonderfulNoteInfo();
            JSONArray list = body.optJSONArray("list");
            if (list != null && list.length() > 0) {
                LinkedList<Note> noteList = new LinkedList<Note>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    String status = item.optString("status");
                    // Items whose status is not "normal" are skipped, so a page made only of such
                    // items yields an empty list, which the callers treat as a failed request.
                    if (TextUtils.equals(status, "normal")) {
                        Note note = new Note();
                        note.setId(item.optInt("id"));
                        note.setLiked(item.optBoolean("liked"));
                        note.setReplyNum(item.optInt("reply_num"));
                        note.setLikeNum(item.optInt("like_num"));
                        note.setAuthor(item.optInt("is_author"));
                        note.setName(item.optString("name"));
                        note.setTs(item.optString("ts"));
                        note.setContent(item.optString("content"));
                        note.setRel(item.optString("rel"));
                        JSONObject circleObj = item.optJSONObject("circle");
                        if (circleObj != null) {
                            NoteCircle circle = new NoteCircle();
                            circle.setImage(circleObj.optString("image"));
                            circle.setCircleType(circleObj.optString("circle_type"));
                            circle.setCircleDesc(circleObj.optString("circle_desc"));
                            circle.setCircleName(circleObj.optString("circle_name"));
                            circle.setCircleCode(circleObj.optString("circle_code"));
                            note.setCircle(circle);
                        }
                        JSONObject userObj = item.optJSONObject("user");
                        if (userObj != null) {
                            User user = new User();
                            user.setName(userObj.optString("name"));
                            user.setNick(userObj.optString("nick"));
                            user.setLevel(userObj.optInt("level"));
                            user.setVip(userObj.optBoolean("is_vip"));
                            user.setAvatar(userObj.optString("avatar"));
                            user.setAvatarFrame(userObj.optString("avatarFrame"));
                            note.setUser(user);
                        }
                        JSONObject extObj = item.optJSONObject("ext");
                        if (extObj != null) {
                            ExtendInfo ext = new ExtendInfo();
                            JSONObject quoteObj = extObj.optJSONObject("note");
                            if (quoteObj != null) {
                                Quotation quote = new Quotation();
                                quote.setChapterId(quoteObj.optInt("chapter"));
                                quote.setBookId(quoteObj.optInt("book"));
                                quote.setChapterName(quoteObj.optString("chapter_name"));
                                quote.setSummary(quoteObj.optString("summary"));
                                quote.setMakeTime(quoteObj.optString("makeTime"));
                                ext.setNote(quote);
                            }
                            note.setExt(ext);
                        }
                        noteList.add(note);
                    }
                }
                noteInfo.setList(noteList);
                noteInfo.setNoteCount(body.optInt("noteCount"));
                noteInfo.setRel(body.optString("rel"));
                JSONObject pageInfo = body.optJSONObject("pageInfo");
                if (pageInfo != null) {
                    NotePageInfo notePageInfo = new NotePageInfo();
                    notePageInfo.setCurrentPage(pageInfo.optInt("current_page"));
                    notePageInfo.setPageSize(pageInfo.optInt("page_size"));
                    notePageInfo.setTotalPage(pageInfo.optInt("total_page"));
                    notePageInfo.setTotalRecord(pageInfo.optInt("total_record"));
                    noteInfo.setPageInfo(notePageInfo);
                }
            }
        }
        return noteInfo;
    }

    /**
     * Marks the panel released so pending results are dropped, then writes the hide-featured flag
     * under this book's key; book must be non-null here.
     */
    public void saveSwitchState() {
        released = true;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Book_" + book.getBookItem().mBookID, wonderfulSwitchOn);
        editor.commit();
    }

    /**
     * Only the load-error text triggers a retry, which reruns onLoadMore for the same page.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == loadErrorView) {
                onLoadMore();
            }
        }
    };

    private PageActionListener noteItemListener = new PageActionListener() {
        @Override
        public void onPageSelected(int position) {
            UiTypeProvider selectedNote = adapter.getNote(position);
            if (selectedNote != null) {
                // UI types 2 and 3 open the note and type 6 toggles the note source; other types
                // do nothing.
                switch (selectedNote.getUIType()) {
                    case 2:
                    case 3:
                        openNote(position);
                        break;
                    case 6:
                        toggleSource();
                        break;
                }
            }
        }

        @Override
        public void onPageRemoved(int position) {
            if (noteActionListener != null && adapter != null) {
                final UiTypeProvider item = adapter.getNote(position);
                if (item != null && (2 == item.getUIType()
                        || 3 == item.getUIType())) {
                    noteActionListener.onItemDropped(adapter.getNote(position), adapter, position);
                }
            }
        }
    };

    public BaseBook getBook() {
        return book;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getBgColor() {
        return bgColor;
    }
}
