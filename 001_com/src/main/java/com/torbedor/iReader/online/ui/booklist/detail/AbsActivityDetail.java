/*
 * Base activity for a book list detail screen. onCreate runs init, which calls the subclass hooks
 * initData and findViews, wires the no-network view, and then either shows that view or calls
 * loadDetail. Further pages of books are fetched by loadMoreListener through bookListRequester,
 * parsed by BookListDetailParser, appended by showBooks and counted by onLoadedCount. Once paging
 * ends, showReplenishBooks attaches the replenished-books footer built from bean. hasMore,
 * isLoading, pageIndex and loadedCount are shared by these steps and reset together by reload,
 * while share and openAddBook both read the same bean and show a toast instead of acting when it
 * is null.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.ListLayoutView;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbsActivityDetail extends ActivityBase {

    /**
     * String constants grouped by entity: book list fields here, then book item and replenished
     * book fields below.
     */
    class BooklistKeys {
        final static String NAME = "name";

        final static String DESCRIPTION = "description";

        final static String EMPTY_J = "";

        final static String TAGS = "tags";

        final static String USER_NAME = "user_name";

        final static String EMPTY_R = "";

        final static String COUNT = "count";

        final static String AVATAR = "avatar";
        final static String USER_NICK = "user_nick";
        final static String CREATE_TIME = "create_time";
        final static String UPDATE_TIME = "update_time";
        final static String USER_LEVEL = "user_level";
        final static String IS_PUBLIC = "is_public";
        final static String BOOKS = "books";

        final static String COMMENT_NUM = "comment_num";
        final static String LIKE = "like";
        final static String LIKABLE = "likable";
        final static String TOTAL = "total";
        final static String ADDITION_BOOKS = "addition_books";
        final static String TOTAL_ALT = "total";
        final static String TYPE = "type";
        final static String STATUS = "status";
        final static String FAVORITE_ABLE = "favorite_able";
        final static String CAN_ADD = "can_add";

    }

    class BookItemKeys {
        final static String AUTHOR = "author";

        final static String BOOK_TYPE = "book_type";

        final static String EMPTY_D = "";

        final static String EMPTY_F = "";

        final static String DESCRIPTION = "description";

        final static String COVER = "cover";

        final static String NAME = "name";
        final static String LIKE = "like";
        final static String CAN_ADD_BOOKSHELF = "can_add_bookshelf";
        final static String COPYRIGHT = "copyright";
        final static String LIKABLE = "likable";
        final static String IS_REMOVED = "is_removed";
        final static String READABLE = "readable";

        final static String EMPTY_L = "";
    }

    class ReplenishBookKeys {
        final static String NAME = "name";

        final static String EMPTY_B = "";

        final static String AUTHOR = "author";

        final static String NICK_NAME = "nick_name";

        static final String BOOK_ID = "book_id";

        static final String LIKE_NUM = "like_num";
    }

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    /**
     * 是否还有更多页可加载
     */
    protected boolean hasMore = true;

    protected int totalCount;

    protected boolean isLoading;
    /**
     * 书单ID
     */
    protected String bookListId;
    /**
     * 详情页 书单列表
     */
    protected ViewLoadMore listView;
    /**
     * 滚动加载更多监听
     */
    protected ViewLoadMore.OnLoadMoreListener loadMoreListener = new ViewLoadMore.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // isLoading blocks overlapping requests. It is set here and cleared on the UI thread
            // on every exit path (resetLoading, the empty-page runnable, the post-append runnable
            // or the network-error runnable), so a scroll during a pending request is ignored.
            if (hasMore && !isLoading) {
                isLoading = true;
                bookListRequester.getBookListDetailPage(bookListId, pageIndex, getBookListId(), new HttpCallback() {

                    @Override
                    public void onHttpEvent(int what, Object arg) {
                        switch (what) {
                            // 数据返回
                            case 5:
                                // A null body only clears isLoading; hasMore stays true, so the
                                // next scroll retries the same pageIndex.
                                if (arg == null) {
                                    resetLoading();
                                    return;
                                }
                                String str = (String) arg;
                                try {
                                    JSONObject json = new JSONObject(str);
                                    JSONArray array = new JSONArray();
                                    String msg = json.getString("msg");
                                    // The body is read only when msg equals BooklistKeys.EMPTY_R,
                                    // ignoring case; any other msg just clears isLoading.
                                    if (BooklistKeys.EMPTY_R.equalsIgnoreCase(msg)) {
                                        array = json.getJSONArray("body");
                                        if (array == null) {
                                            resetLoading();
                                            return;
                                        }
                                        // An empty page ends paging at once, whatever totalCount
                                        // says, and shows the replenished books as the list
                                        // footer.
                                        if (array.length() == 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hasMore = false;
                                                    showReplenishBooks();
                                                    isLoading = false;
                                                }
                                            });
                                            return;
                                        }
                                        final ArrayList<AbsBeanDetail> list = BookListDetailParser.parseBookList(array);
                                        // A body that parses to no books only clears isLoading;
                                        // hasMore and pageIndex stay unchanged, so the same page
                                        // is requested again on the next scroll.
                                        if (list == null || list.size() <= 0) {
                                            resetLoading();
                                            return;
                                        }
                                        // showBooks posts the append and the pageIndex increment
                                        // through the handler, while the count update below goes
                                        // through runOnUiThread.
                                        showBooks(list);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onLoadedCount(list.size());
                                                isLoading = false;
                                            }
                                        });
                                    } else {
                                        resetLoading();
                                        return;
                                    }
                                } catch (Exception e) {
                                    // Any JSON error, such as a missing "msg" or "body" field,
                                    // ends here and only clears isLoading.
                                    resetLoading();
                                    return;
                                }
                                break;
                            // 网络错误
                            case 0:
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On a network error the list shows its no-net state;
                                        // hasMore is left as it was, so loading can resume later.
                                        listView.setNoNet();
                                        isLoading = false;
                                    }
                                });
                                return;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    };
    /**
     * Sends every click to the abstract onViewClick, so subclasses dispatch by view; noNetView and
     * the load-more row built in addLoadMoreView both use it.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClick(v);
        }
    };
    /**
     * Next page to request. It starts at 1 and advances only after a page has been appended to
     * bookListAdapter.
     */
    protected int pageIndex = 1;
    protected BookListDetailAdapter bookListAdapter;
    /**
     * 详情页 引导用户补充书籍
     */
    protected ListLayoutView replenishListView;
    /**
     * 补充书籍资源适配器
     */
    protected BookListReplenishAdapter replenishAdapter;
    /**
     * 没有网络时显示的View
     */
    protected View noNetView;
    protected BookListRequester bookListRequester;
    /**
     * Running total of books appended so far, compared against totalCount in onLoadedCount.
     */
    protected int loadedCount = 0;
    protected BeanDetail bean;
    protected TextView bookNameTv;
    protected TextView commentCountTv;
    protected TextView likeCountTv;
    protected TextView authorTv;
    protected TextView createTimeTv;
    protected TextView descriptionTv;
    protected TextView tagTv;
    protected TextView userNameTv;
    protected View loadingView;
    protected TextView typeTv;
    protected TextView bookCountTv;
    protected TextView statusTv;
    protected RelativeLayout loadMoreLayout;
    protected ViewCenterDrawableTV emptyView;
    protected int position;
    protected static final String CAN_SHARE_KEY = "canShare";
    protected TextView rightContentTv;
    protected TextView leftTitleTv;
    protected TextView hotTv;
    protected ViewCenterDrawableTV defaultTv;
    protected View replenishFooterView;
    private LinearLayout repenishTitleLayout;
    private View divideLine;
    private TextView titleTv;
    /**
     * 创建者增加书补充的最大值
     */
    public static final int MAX_ADD_BOOK_NUM = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * Order matters. initData runs first so subclass fields exist before views are looked up, and
     * findViews must assign noNetView before setNoNetListener and loadData use it. The method is
     * final so subclasses cannot reorder it, and reload calls it again.
     */
    protected final void init() {
        initData();
        findViews();
        setNoNetListener();
        loadData();
    }

    protected void loadData() {
        // A network type of -1 takes the offline path: the no-net view is shown and onNoNetwork
        // runs instead of loadDetail.
        if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
            noNetView.setVisibility(View.VISIBLE);
            onNoNetwork();
        } else {
            loadDetail();
        }
    }

    /**
     * Empty hook that subclasses can override to react when loadData finds no network.
     */
    protected void onNoNetwork() {
    }

    protected void setNoNetListener() {
        noNetView.setOnClickListener(clickListener);
    }

    protected void findViews() {

        listView = (ViewLoadMore) findViewById(R.id.listView_lv);
        // The replenish footer is inflated with the application context and kept detached;
        // showReplenishBooks adds it to listView only when paging ends.
        replenishFooterView = View.inflate(getApplicationContext(), R.layout.booklist_detail_replenish_part, null);
        rightContentTv = (TextView) replenishFooterView.findViewById(R.id.common_right_content_tv);
        repenishTitleLayout = (LinearLayout) replenishFooterView.findViewById(R.id.replenish_title_ll);
        replenishListView = (ListLayoutView) replenishFooterView.findViewById(R.id.booklist_replenish_book_lv);


        leftTitleTv = (TextView) replenishFooterView.findViewById(R.id.common_left_title_tv);
        hotTv = (TextView) replenishFooterView.findViewById(R.id.hot_tv);
        divideLine = replenishFooterView.findViewById(R.id.divide_line);
        defaultTv = (ViewCenterDrawableTV) replenishFooterView.findViewById(R.id.replenish_default_tv);
        leftTitleTv.setText(APP.getString(R.string.booklist_detail_repenish));
        noNetView = findViewById(R.id.booklist_channel_no_net);
        // The edit variant removes the title padding and shows the divider line.
        if (this instanceof ActivityDetailEdit) {
            repenishTitleLayout.setPadding(0, 0, 0, 0);
            divideLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts only while hasMore is true. Example: with totalCount 25 and pages of 10, loadedCount
     * reaches 10 and then 20 with hasMore kept true; the third page makes it 30, which is not
     * below 25, so hasMore turns false and the replenish footer is shown. If totalCount is still
     * 0, the first page ends paging.
     */
    protected void onLoadedCount(int size) {
        if (hasMore) {
            loadedCount += size;
            if (loadedCount < totalCount) {
                hasMore = true;
            } else {
                hasMore = false;
                showReplenishBooks();
            }
        }
    }

    /**
     * 往书单添加书籍
     * AbsBeanDetail
     */
    protected void showBooks(final ArrayList arrayList) {
        // The append is deferred through getHandler. pageIndex advances only when bookListAdapter
        // exists; otherwise the same page is requested again.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (bookListAdapter != null) {
                    bookListAdapter.addItems(arrayList);
                    bookListAdapter.notifyDataSetChanged();
                    pageIndex++;
                }
            }
        });
    }

    /**
     * 添加待补充的书籍
     */
    protected void showReplenishBooks() {
        // Nothing is shown until bean is loaded. For ActivityDetailEdit with no replenished books,
        // the footer still appears, with defaultTv visible.
        if (bean == null) {
            return;
        }

        if (bean.mReplenishBookList != null && bean.mReplenishBookList.size() > 0) {
            replenishAdapter = new BookListReplenishAdapter(this,
                    bean.mReplenishBookList,
                    bookListId,
                    bean.mBeanUpdate.mName,
                    bean.mBeanUpdate.mCanAdd);
            replenishListView.setAdapter(replenishAdapter);
            replenishAdapter.notifyDataSetChanged();
            // The load-more row is added only when more than three replenished books exist in
            // total; for example, an mTotalRepNum of 5 adds a row labeled with 5.
            if (bean.mBeanUpdate.mTotalRepNum > 3) {
                loadMoreLayout = addLoadMoreView(replenishListView, bean.mBeanUpdate.mTotalRepNum);
            }
            listView.removeFooter();
            defaultTv.setVisibility(View.GONE);
            listView.addFooterView(replenishFooterView);
            listView.setHasAddBooksFootView(true);
        } else {
            if (this instanceof ActivityDetailEdit) {
                listView.removeFooter();
                defaultTv.setVisibility(View.VISIBLE);
                listView.addFooterView(replenishFooterView);
            }
        }

    }

    /**
     * Inflates a row with a fixed height of 45dp, labels it with the total through
     * IMenu.file2ShelfHTML and appends it to the given layout; its clicks reach onViewClick
     * through clickListener.
     */
    protected RelativeLayout addLoadMoreView(ViewGroup layout, int totalNum) {
        RelativeLayout footLayout = (RelativeLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.booklist_detail_item_load_more, null);

        final TextView clickLoadMoreTv = (TextView) footLayout
                .findViewById(R.id.click_load_more_tv);
        clickLoadMoreTv.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_load_more),
                totalNum));
        layout.addView(footLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Util.dipToPixelRounded(APP.getAppContext(), 45)));
        footLayout.setOnClickListener(clickListener);
        return footLayout;
    }

    @Override
    public void finish() {
        super.finish();
        // The right-slide animation is applied after super.finish, so it is used for the exit in
        // place of the default transition.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * onCreate初始化数据
     */
    protected abstract void initData();

    /**
     * 加载书籍资料详情
     */
    protected abstract void loadDetail();

    /**
     * View单击事件回调, 处理不同View的不同操作
     * {@link View.OnClickListener#onClick(View)}
     */
    protected abstract void onViewClick(View v);

    protected abstract String getBookListId();

    protected void share() {
        // The share event is logged before the network and bean checks, so it is recorded even
        // when sharing is refused.
        ArrayMap<String,String> vargs = new ArrayMap();
        vargs.put("", bookListId);
        vargs.put("pos", "bklist");
        BEvent.event("share", vargs);
        if (BookListUtils.isNetworkUnavailable()) {
            return;
        }
        // The checks run in order: a status of "check" blocks sharing, then a list that is not
        // "public" is refused, then a list with books is shared. A null bean fails every earlier
        // guard and falls through to the net-error toast.
        if (bean != null && "check".equalsIgnoreCase(bean.mStatus)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
        } else if (bean != null && !"public".equalsIgnoreCase(bean.mBeanUpdate.mIsPublic)) {
            APP.showToast(R.string.booklist_share_not_support);
        } else if (bean != null && bean.mDetailBookList != null && bean.mDetailBookList.size() > 0) {
            // Takes the first entry as a BeanDetailBook; its cover URL becomes the share image.
            BeanDetailBook book = (BeanDetailBook) bean.mDetailBookList.get(0);
            if (book != null) {
                String url = URL.URL_BOOKLIST_SHARE + bean.mBeanUpdate.mId +
                        "" + bean.mBeanUpdate.mId + "&act=share";
                JSONObject json = BookListUtils.buildBookListJson(
                        APP.getString(R.string.my_booklist_my)
                                + ""
                                + bean.mBeanUpdate.mName,
                        bean.mBeanUpdate.mDescription,
                        URL.appendURLParam(url),
                        book.mBookCoverUrl);
                Share.getInstance().shareWeb(this, json, new ShareCallback());
            } else {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        } else if (bean == null) {
            APP.showToast(R.string.tip_net_error);
        } else if (bean != null && (bean.mDetailBookList == null || bean.mDetailBookList.size() == 0)) {
            APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
        }
    }

    @SuppressLint("")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For this request code, the returned "commentCount" extra replaces bean.mCommentNum
            // and falls back to the current value when the extra is absent. Only the edit screen
            // refreshes commentCountTv.
            case 4355:
                if (data != null && bean != null) {
                    bean.mCommentNum = data.getIntExtra("commentCount", bean.mCommentNum);
                    if (this instanceof ActivityDetailEdit && commentCountTv != null) {
                        commentCountTv.setText(bean.mCommentNum + "");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears isLoading on the UI thread, where the other exit paths also clear it.
     */
    private void resetLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isLoading = false;
            }
        });
    }

    /**
     * 重新加载当前页面
     */
    protected void reload() {
        // Resets all paging state before init so the list starts again from page 1; init also
        // re-runs findViews and fetches the detail again.
        pageIndex = 1;
        hasMore = true;
        loadedCount = 0;
        totalCount = 0;
        isLoading = false;
        init();
    }

    /**
     * 是否到达当前书单补充的最大限制
     */
    protected boolean hasReachedLimit() {
        // Requires a non-null bean; openAddBook checks that first. Shows a toast and returns true
        // once the list's total book count reaches MAX_ADD_BOOK_NUM: 299 still allows adding, 300
        // blocks it.
        if (bean.mDetailBookList != null &&
                bean.mBeanUpdate.getTotalBookCount() >= MAX_ADD_BOOK_NUM) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return true;
        }
        return false;
    }

    /**
     * 增加补充书籍 入口
     *
     * @param fromWhere     来源
     * @param requestCode   请求码
     */
    protected void openAddBook(int fromWhere, int requestCode) {
        // Each guard gives its own feedback and returns before the add-book screen opens.
        if (BookListUtils.isNetworkUnavailable()) {
            return;
        }
        if (bean == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        if (hasReachedLimit()) {
            return;
        }
        Intent intent = new Intent(this, ActivityBookListAddBook.class);
        int bookListIdInt = 0;
        // A non-numeric bookListId is logged and sent as 0.
        try {
            bookListIdInt = Integer.parseInt(bookListId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("BOOK_LIST_ID", bookListIdInt);
        intent.putExtra("FROM_SOURCE", fromWhere);
        intent.putExtra("BOOK_LIST_NAME", bean.mBeanUpdate.mName);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", bean.mBeanUpdate.getTotalBookCount());
        startActivityForResult(intent, requestCode);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }
}
