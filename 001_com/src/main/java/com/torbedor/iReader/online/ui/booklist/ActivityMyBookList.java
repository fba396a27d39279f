/*
 * Shows the signed-in user's created and favorited book lists as two swipeable pages. Each page is
 * a pull-to-refresh ListView with a load-more footer, fed by signed POST requests. Both pages
 * follow one flow: requestList posts start and size, parseListResponse turns the JSON body into
 * BookListItemBean rows, and a posted Runnable updates the footer, empty and no-network views and
 * hands a copy of the rows to that page's BookListAdapter. Per-page ready flags block a second
 * request while one is in flight, and has-more flags gate paging on scroll. A long-press runs
 * confirmDelete then deleteBookList; a tap opens the list detail, whose result patches the tapped
 * row in onActivityResult.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.booklist.detail.ActivityDetailEdit;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.trends.AudioPlayEntryUtils;

/**
 * Acts as its own pager, refresh and tab listener. onRefresh serves both SwipeRefreshLayouts and
 * picks the page from the pager's current item.
 */
public class ActivityMyBookList extends ActivityBase implements ViewPager.OnPageChangeListener,
        SwipeRefreshLayout.OnRefreshListener, SlidingTabStrip.TabClickListener {
    /**
     * The two type values double as page ids. Several branches test the literals 1 and 2 instead,
     * and getTabTitle(type - 1) maps them to pager positions 0 and 1.
     */
    private static final int TYPE_MY_LIST = 1;
    private static final int TYPE_COLLECT_LIST = 2;
    private SlidingTabStrip tabStrip;
    private ZYViewPager viewPager;
    private MyBookListPagerAdapter pagerAdapter;
    private ListView collectListView;
    private SwipeRefreshLayout collectRefreshLayout;
    private View collectFooter;
    private TextView collectFooterText;
    private View collectFooterProgress;
    private BookListAdapter collectAdapter;
    private ArrayList<BookListItemBean> collectItems = new ArrayList<BookListItemBean>();
    /**
     * A 1-based offset sent as "start". A refresh resets it to 1, each successful parse advances
     * it by collectPageSize, and each removed row takes 1 off it.
     */
    private int collectStart = 1;
    private int collectPageSize = 10;
    /**
     * Total count from the server's body.total. It decides whether the empty view shows and
     * whether another page remains.
     */
    private int collectTotal = 0;
    /**
     * True only while the server reports more rows than are loaded. loadMore clears it before
     * requesting, so repeated scroll callbacks at the bottom send a single request.
     */
    private boolean collectHasMore = false;
    private ListView myListView;
    private SwipeRefreshLayout myRefreshLayout;
    private View myFooter;
    private TextView myFooterText;
    private View myFooterProgress;
    private BookListAdapter myAdapter;
    private ArrayList<BookListItemBean> myItems = new ArrayList<BookListItemBean>();
    private int myStart = 1;
    private int mySize = 10;
    private int myTotal = 0;
    private boolean myHasMore = false;
    /**
     * Set when the create menu is tapped or when other screens raise their static flags. onResume
     * consumes it and reloads the created list from the first page.
     */
    private boolean needReload = false;
    private boolean dataChanged = false;
    /**
     * False while a created-list request is in flight. requestList refuses to post until the HTTP
     * callback sets it back to true.
     */
    private boolean myReady = true;
    private boolean collectReady = true;
    public static boolean sPendingRefresh = false;
    private View collectEmptyView;
    private View myEmptyView;
    private View headerLayout;
    private View collectNoNetView;
    private View myNoNetView;
    private PlayTrendsView trendsView;// 播放动画

    /**
     * initViews builds both pages, and each builder sends its first request right away, so both
     * lists start loading on creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_booklist);
        initViews();
        BEvent.event("myBklist_entry");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flags are static fields owned by the detail screens. They are cleared here so one
        // edit triggers exactly one reload.
        if (ActivityDetailEdit.dataChanged || BookListDetailFragment.sNeedRefresh) {
            needReload = true;
            ActivityDetailEdit.dataChanged = false;
            BookListDetailFragment.sNeedRefresh = false;
        }
        if (needReload) {
            needReload = false;
            // Resetting to 1 makes parseListResponse clear myItems, so the reload replaces the
            // rows instead of appending a duplicate page.
            myStart = 1;
            myRefreshLayout.setRefreshing(true);
            requestList(TYPE_MY_LIST);
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.my_booklist_title);
        mToolbar.inflateMenu(R.menu.menu_booklist_create);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Set before launching the creator so the next onResume reloads the created list.
                // The 4360 request code is not matched in onActivityResult, so this flag is what
                // brings in the new list.
                needReload = true;
                Intent intent = new Intent(ActivityMyBookList.this, ActivityBookListCreater.class);
                intent.putExtra("CreateType", 0);
                startActivityForResult(intent, 4360);
                Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("page_type", "booklist");
                map.put("cli_res_type", "add");
                BEvent.clickEvent(map, true, null);
                return true;
            }
        });

        // Builds the audio-play animation icon, sizes it from dimension resources, tints it with
        // the current theme title colour, and registers it with AudioPlayEntryUtils.
        trendsView = new PlayTrendsView(this);
        trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        trendsView.setApplyTheme(false);
        trendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        trendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        trendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addTrendsView(trendsView);
        AudioPlayEntryUtils.addView(trendsView);
    }

    @Override
    public void onThemeChanged(boolean trueChange) {
        super.onThemeChanged(trueChange);
        // Reapplies the title bar background, which initViews also set, so the header follows a
        // theme switch.
        headerLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    private void initViews() {
        tabStrip = (SlidingTabStrip) findViewById(R.id.my_booklist_strip);
        viewPager = (ZYViewPager) findViewById(R.id.my_booklist_view_pager);
        headerLayout = findViewById(R.id.ll_header);
        ArrayList<View> viewList = new ArrayList<View>();
        // Page order matters: index 0 is the created list and index 1 the favorites. onRefresh,
        // getTabTitle and updateCurrentTab all assume it.
        viewList.add(buildMyListView());
        viewList.add(buildCollectView());
        pagerAdapter = new MyBookListPagerAdapter(viewList);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        // Page and tab events are delegated here, so onPageSelected and onPageScrollStateChanged
        // receive the strip's pager callbacks.
        tabStrip.setDelegatePageListener(this);
        tabStrip.setDelegateTabClickListener(this);
        headerLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    private View buildMyListView() {
        View myBookListView = View.inflate(this, R.layout.my_booklist_item, null);
        myNoNetView = myBookListView.findViewById(R.id.booklist_channel_no_net);
        // Tapping the no-network placeholder retries only when Device.getNetType() is not -1;
        // otherwise it shows a toast and sends nothing.
        myNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    requestList(TYPE_MY_LIST);
                }
            }
        });
        myEmptyView = myBookListView.findViewById(R.id.my_booklist_item_no_ll);
        ImageView myNoDataIv = (ImageView) myBookListView.findViewById(R.id.my_booklist_item_no_iv);
        TextView myNoDataTv = (TextView) myBookListView.findViewById(R.id.my_booklist_item_no_tv);
        myNoDataIv.setImageResource(R.drawable.tip_no_book);
        myNoDataTv.setText(getResources().getString(R.string.my_booklist_no_book));
        myListView = (ListView) myBookListView.findViewById(R.id.my_booklist_listview);
        myRefreshLayout = (SwipeRefreshLayout) myBookListView.findViewById(R.id.refreshLayout);
        myRefreshLayout.setOnRefreshListener(this);
        myRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
        // The spinner shows before the first request; parseListResponse or the failure branch of
        // requestList turns it off.
        myRefreshLayout.setRefreshing(true);
        APP.setPauseOnScrollListener(myListView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer, so this is true whenever the last row or
                // footer is visible, and it fires on every scroll callback there; loadMore's flag
                // check turns that into one request per page.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMore(TYPE_MY_LIST);
                }
            }
        });
        myAdapter = new BookListAdapter(TYPE_MY_LIST);
        // Starts hidden; parseListResponse shows it only when the server total is zero or less.
        myEmptyView.setVisibility(View.GONE);

        myFooter = View.inflate(this, R.layout.booklist_channel_footerview, null);
        myFooterProgress = myFooter.findViewById(R.id.load_more_progress);
        AnimationDrawable mFooterViewAnim = (AnimationDrawable) myFooterProgress.getBackground();
        mFooterViewAnim.start();
        myFooterText = (TextView) myFooter.findViewById(R.id.load_more_text);
        myFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure clears myHasMore, so the tap sets it back to true to let loadMore pass
                // its check, and disables the footer to stop a second tap while the retry runs.
                myFooter.setEnabled(false);
                myFooterProgress.setVisibility(View.VISIBLE);
                myFooterText.setText(getResources().getString(
                        R.string.dealing_tip));
                myHasMore = true;
                loadMore(TYPE_MY_LIST);
            }
        });

        // The footer stays disabled until a failed request enables it, so tapping it only acts as
        // a retry after an error.
        myFooter.setEnabled(false);
        myListView.addFooterView(myFooter);
        myListView.setAdapter(myAdapter);
        requestList(TYPE_MY_LIST);
        return myBookListView;
    }

    /**
     * Requests the next page of the given list only if its has-more flag is set, clearing the flag
     * first. Any other type value does nothing.
     */
    public void loadMore(int type) {
        if (type == TYPE_COLLECT_LIST) {
            if (collectHasMore) {
                collectHasMore = false;
                requestList(type);
            }
        } else if (type == TYPE_MY_LIST) {
            if (myHasMore) {
                myHasMore = false;
                requestList(type);
            }
        }
    }

    /**
     * Builds the favorites page the same way as the created page, with its own empty text, footer
     * and no-network retry, and sends its first request.
     */
    private View buildCollectView() {
        View collectView = View.inflate(this, R.layout.my_booklist_item, null);

        collectNoNetView = collectView.findViewById(R.id.booklist_channel_no_net);
        collectNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    requestList(TYPE_COLLECT_LIST);
                }
            }
        });
        ImageView collectNoDataIv = (ImageView) collectView.findViewById(R.id.my_booklist_item_no_iv);
        TextView collectNoDataTv = (TextView) collectView.findViewById(R.id.my_booklist_item_no_tv);
        collectNoDataIv.setImageResource(R.drawable.tip_no_book);
        collectNoDataTv.setText(getResources().getString(R.string.my_booklist_find));
        collectRefreshLayout = (SwipeRefreshLayout) collectView.findViewById(R.id.refreshLayout);
        collectRefreshLayout.setOnRefreshListener(this);
        collectRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
        collectRefreshLayout.setRefreshing(true);
        collectListView = (ListView) collectView.findViewById(R.id.my_booklist_listview);
        // The created list registers its scroll listener through APP.setPauseOnScrollListener;
        // this list uses a plain setOnScrollListener.
        collectListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMore(TYPE_COLLECT_LIST);
                }
            }
        });
        collectAdapter = new BookListAdapter(TYPE_COLLECT_LIST);
        collectEmptyView = collectView.findViewById(R.id.my_booklist_item_no_ll);
        collectEmptyView.setVisibility(View.GONE);

        collectFooter = View.inflate(this, R.layout.booklist_channel_footerview, null);
        collectFooterProgress = collectFooter.findViewById(R.id.load_more_progress);
        AnimationDrawable mFooterViewAnim = (AnimationDrawable) collectFooterProgress.getBackground();
        mFooterViewAnim.start();
        collectFooterText = (TextView) collectFooter.findViewById(R.id.load_more_text);
        collectFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectFooter.setEnabled(false);
                collectFooterProgress.setVisibility(View.VISIBLE);
                collectFooterText.setText(getResources().getString(
                        R.string.dealing_tip));
                collectHasMore = true;
                loadMore(TYPE_COLLECT_LIST);
            }
        });

        collectFooter.setEnabled(false);
        collectListView.addFooterView(collectFooter);
        collectListView.setAdapter(collectAdapter);
        requestList(TYPE_COLLECT_LIST);
        return collectView;
    }

    /**
     * Posts a signed request for one page of the given list. The callback resets that list's ready
     * flag on any event, posts error UI on event 0 and parses the string on event 5.
     */
    private void requestList(int type) {
        // The callback object is built before the ready check below, so a blocked call creates a
        // channel and returns without posting it.
        HttpChannel2 httpsChannel = new HttpChannel2(new HttpCallback() {
            @Override
            public void onHttpEvent(int event, final Object data) {
                // The ready flag is reset for every event code, including ones the switch ignores,
                // so any callback frees the list for the next request.
                if (type == TYPE_COLLECT_LIST) {
                    collectReady = true;
                } else if (type == TYPE_MY_LIST) {
                    myReady = true;
                }
                switch (event) {
                    case 0:// 请求失败
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (type == 2) {
                                    collectRefreshLayout.setRefreshing(false);
                                    collectFooter.setEnabled(true);
                                    collectHasMore = false;
                                    collectFooterProgress.setVisibility(View.GONE);
                                    collectFooterText.setText(getResources().getString(
                                            R.string.cloud_note_error));
                                    // The no-network placeholder replaces the list only when
                                    // nothing has loaded yet. With rows present, they stay visible
                                    // and only the footer shows the error text, doubling as a
                                    // retry button.
                                    if (collectItems.size() == 0) {
                                        collectNoNetView.setVisibility(View.VISIBLE);
                                        collectRefreshLayout.setVisibility(View.INVISIBLE);
                                    } else {
                                        collectNoNetView.setVisibility(View.INVISIBLE);
                                        collectRefreshLayout.setVisibility(View.VISIBLE);
                                    }
                                    // The empty view is hidden on failure so it never shows at the
                                    // same time as the no-network placeholder.
                                    collectEmptyView.setVisibility(View.INVISIBLE);
                                } else if (type == 1) {
                                    myRefreshLayout.setRefreshing(false);
                                    myFooter.setEnabled(true);
                                    myHasMore = false;
                                    myFooterProgress.setVisibility(View.GONE);
                                    myFooterText.setText(getResources().getString(
                                            R.string.cloud_note_error));
                                    if (myItems.size() == 0) {
                                        myNoNetView.setVisibility(View.VISIBLE);
                                        myRefreshLayout.setVisibility(View.INVISIBLE);
                                    } else {
                                        myNoNetView.setVisibility(View.INVISIBLE);
                                        myRefreshLayout.setVisibility(View.VISIBLE);
                                    }
                                    myEmptyView.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                        break;
                    case 5:// 收到字符串结果
                        // Parsing happens inside the callback; parseListResponse posts every view
                        // change through getHandler().
                        if (data != null) {
                            parseListResponse((String) data, type);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        String url = "";
        ArrayMap<String, String> postData = new ArrayMap<>();
        postData.put("user_name", Account.getInstance().getUserName());
        if (type == TYPE_COLLECT_LIST) {
            // A request already in flight for this list makes the call a no-op. The flag is set
            // false only after the url is chosen, just before posting.
            if (!collectReady) return;
            url = URL.URL_BOOKLIST_COLLECT_LIST;
            postData.put("start", String.valueOf(collectStart));
            postData.put("size", String.valueOf(collectPageSize));
            collectReady = false;
        } else if (type == TYPE_MY_LIST) {
            if (!myReady) return;
            url = URL.URL_BOOKLIST_MY_LIST;
            postData.put("start", String.valueOf(myStart));
            postData.put("size", String.valueOf(mySize));
            myReady = false;
        }
        if (!TextUtils.isEmpty(url)) {
            // The parameters are signed in the map, then posted to a URL built without a
            // signature.
            BaseAccountLogin.signParams(postData);
            httpsChannel.post(URL.appendURLParamNoSign(url), postData);
        }
    }

    /**
     * Fills the page's item list from the JSON body, then posts the paging, footer and visibility
     * updates. Any exception, including a missing body or book_lists, goes to the catch block,
     * which re-enables the footer with an error message.
     */
    private void parseListResponse(String result, final int type) {
        try {
            JSONObject jo = new JSONObject(result);
            JSONObject bodyObj = jo.optJSONObject("body");
            JSONArray bookListArray = bodyObj.optJSONArray("book_lists");
            if (type == TYPE_COLLECT_LIST) {
                collectTotal = bodyObj.optInt("total");
                // A positive total with an empty first page is treated as zero so the empty view
                // shows. Example: total 3 but book_lists is [] when collectStart is 1, so
                // collectTotal becomes 0.
                if (collectTotal > 0 && collectStart == 1 && bookListArray.length() == 0) {
                    collectTotal = 0;
                }
                // A start of 1 means a first load or a refresh, so the old rows are dropped before
                // the new page is appended.
                if (collectStart == 1) {
                    collectItems.clear();
                }
            } else if (type == TYPE_MY_LIST) {
                // The created list takes total as sent, without the empty-first-page adjustment
                // the favorites list applies.
                myTotal = bodyObj.optInt("total");
                if (myStart == 1) {
                    myItems.clear();
                }
            }

            // Each array element becomes one bean with its fields copied by key. Keys that are
            // missing fall back to optInt's 0 and optString's empty string.
            for (int i = 0; i < bookListArray.length(); i++) {
                JSONObject mjo = bookListArray.optJSONObject(i);
                BookListItemBean mBookListChannelItemBean = new BookListItemBean();
                mBookListChannelItemBean.count = mjo.optInt("count");
                mBookListChannelItemBean.updateTime = mjo.optString("update_time");
                mBookListChannelItemBean.description = mjo.optString("description");
                mBookListChannelItemBean.createBy = mjo.optString("create_by");
                mBookListChannelItemBean.favNum = mjo.optInt("fav_num");
                mBookListChannelItemBean.name = mjo.optString("name");
                mBookListChannelItemBean.id = mjo.optString("id");
                mBookListChannelItemBean.like = mjo.optInt("like");
                mBookListChannelItemBean.commentNum = mjo.optInt("comment_num");
                mBookListChannelItemBean.cover = mjo.optString("cover");
                mBookListChannelItemBean.type = mjo.optString("type");
                mBookListChannelItemBean.createTime = mjo.optString("create_time");
                mBookListChannelItemBean.favoriteTime = mjo.optString("favorite_time");
                mBookListChannelItemBean.isPublic = mjo.optString("is_public");

                if (type == TYPE_COLLECT_LIST) {
                    collectItems.add(mBookListChannelItemBean);
                } else if (type == TYPE_MY_LIST) {
                    myItems.add(mBookListChannelItemBean);
                }
            }
            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    if (type == TYPE_COLLECT_LIST) {
                        collectRefreshLayout.setRefreshing(false);
                        // The offset advances by the page size, not by the rows received. Example:
                        // with a total of 23 and a size of 10, start goes 1, 11, 21, 31.
                        collectStart += collectPageSize;

                        if (collectTotal <= 0) {
                            collectEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            collectEmptyView.setVisibility(View.GONE);
                        }

                        // Paging ends once the next start passes the total. In the 23-row example,
                        // after the third page start is 31, which is greater than 23, so the
                        // footer shows END and loses its click listener.
                        if (collectStart > collectTotal) {
                            collectHasMore = false;
                            collectFooterText.setText("END");
                            collectFooterProgress.setVisibility(View.GONE);
                            collectFooter.setOnClickListener(null);
                            // The footer is removed only when everything fits in one page.
                            // Example: total 7 and page size 10 give start 11, which is greater
                            // than 7, and 7 <= 10, so the END footer is dropped.
                            if (collectTotal <= collectPageSize) {
                                collectListView.removeFooterView(collectFooter);
                            }
                        } else {
                            collectHasMore = true;
                            collectFooterText.setText(getResources().getString(
                                    R.string.dealing_tip));
                            collectFooterProgress.setVisibility(View.VISIBLE);
                        }
                        collectNoNetView.setVisibility(View.INVISIBLE);
                        collectRefreshLayout.setVisibility(View.VISIBLE);

                        // setItems gives the adapter a clone, so later changes to collectItems do
                        // not reach the list until setItems runs again.
                        if (collectAdapter != null) {
                            collectAdapter.setItems(collectItems);
                        }
                    } else if (type == TYPE_MY_LIST) {
                        myRefreshLayout.setRefreshing(false);
                        // Same paging arithmetic as the favorites branch, using mySize and
                        // myTotal.
                        myStart += mySize;
                        if (myTotal <= 0) {
                            myEmptyView.setVisibility(View.VISIBLE);
                        } else {
                            myEmptyView.setVisibility(View.GONE);
                        }
                        myNoNetView.setVisibility(View.INVISIBLE);
                        myRefreshLayout.setVisibility(View.VISIBLE);
                        if (myStart > myTotal) {
                            myHasMore = false;
                            myFooterText.setText("END");
                            myFooterProgress.setVisibility(View.GONE);
                            myFooter.setOnClickListener(null);
                            if (myTotal <= mySize) {
                                myListView.removeFooterView(myFooter);
                            }
                        } else {
                            myHasMore = true;
                            myFooterText.setText(getResources().getString(
                                    R.string.dealing_tip));
                            myFooterProgress.setVisibility(View.VISIBLE);
                        }

                        if (myAdapter != null) {
                            myAdapter.setItems(myItems);
                            // myStart - mySize equals 1 only after a first-page load or refresh,
                            // so the list scrolls to the top then but keeps its position when a
                            // later page is appended.
                            if ((myStart - mySize) == 1) {
                                myListView.setSelection(0);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A parse error re-enables the footer with the error text and clears has-more, so only
            // a footer tap or a pull-to-refresh retries.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (type == 2) {
                        collectFooter.setEnabled(true);
                        collectHasMore = false;
                        collectFooterProgress.setVisibility(View.GONE);
                        collectFooterText.setText(getResources().getString(
                                R.string.cloud_note_error));
                    } else if (type == 1) {
                        myFooter.setEnabled(true);
                        myHasMore = false;
                        myFooterProgress.setVisibility(View.GONE);
                        myFooterText.setText(getResources().getString(
                                R.string.cloud_note_error));
                    }
                }
            });

            e.printStackTrace();
        }
    }

    /**
     * Both refresh layouts share this listener. Pager item 0 reloads the created list; any other
     * item reloads the favorites, each from start 1.
     */
    @Override
    public void onRefresh() {
        if (viewPager.getCurrentItem() == 0) {
            myStart = 1;
            myRefreshLayout.setRefreshing(true);
            requestList(TYPE_MY_LIST);
        } else {
            collectStart = 1;
            collectRefreshLayout.setRefreshing(true);
            requestList(TYPE_COLLECT_LIST);
        }
    }

    /**
     * Serves the two prebuilt page views in a fixed order. instantiateItem adds the stored view
     * itself, so each page keeps its state when it is removed and added again.
     */
    class MyBookListPagerAdapter extends PagerAdapter {
        private List<View> views;

        public MyBookListPagerAdapter(List<View> viewlist) {
            this.views = viewlist;
        }

        public void setViews(List<View> viewlist) {
            this.views = viewlist;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page view itself, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return views == null ? 0 : views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getItemPosition(Object obj){
            // POSITION_NONE makes the pager rebuild every page whenever the adapter is notified of
            // a change.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }
    }

    /**
     * Caches a row's child views. item and coverPath are read by the row listeners and image
     * callbacks to find which bean and cover the recycled row shows now.
     */
    private static class BookListViewHolder {
        private ImageView coverImage;
        private ImageView badgeIcon;
        private View container;
        private TextView nameText;
        private TextView draftText;
        private TextView countText;
        private TextView timeText;
        private TextView favCountText;
        private TextView likeCountText;
        private TextView commentCountText;
        private BookListItemBean item;
        private String coverPath;

    }

    /**
     * Shows one list's rows. listType selects the time label, the tap rules and the delete
     * endpoint, and items is the adapter's own copy, separate from the activity's list.
     */
    private class BookListAdapter extends BaseAdapter {
        private int listType;
        private ArrayList<BookListItemBean> items = new ArrayList<BookListItemBean>();

        public BookListAdapter(int type) {
            this.listType = type;
        }

        /**
         * A null list is ignored and keeps the current rows. Otherwise the list is shallow-cloned,
         * so the adapter and activity share bean objects but not the list itself.
         */
        public void setItems(ArrayList<BookListItemBean> list) {
            if (list != null) {
                this.items = (ArrayList<BookListItemBean>) list
                        .clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            BookListViewHolder holder;
            final BookListItemBean mBookListChannelItemBean = items.get(position);
            // New rows get a DrawableCover built on a default bitmap. Later binds update that
            // drawable in place instead of replacing it.
            if (convertView == null) {
                holder = new BookListViewHolder();
                convertView = View.inflate(ActivityMyBookList.this, R.layout.booklist_my_item, null);
                holder.badgeIcon = (ImageView) convertView.findViewById(R.id.booklist_qiu_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.booklist_name);
                holder.draftText = (TextView) convertView.findViewById(R.id.booklist_draft);
                holder.countText = (TextView) convertView.findViewById(R.id.booklist_count);
                holder.timeText = (TextView) convertView.findViewById(R.id.booklist_time);
                holder.favCountText = (TextView) convertView.findViewById(R.id.booklist_sc_count);
                holder.likeCountText = (TextView) convertView.findViewById(R.id.booklist_zan_count);
                holder.commentCountText = (TextView) convertView.findViewById(R.id.booklist_msg_count);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.booklist_pic);
                // 设置默认封面
                Bitmap def = VolleyLoader.getInstance().get(
                        ActivityMyBookList.this, R.drawable.notification_cover);
                DrawableCover drawable = new DrawableCover(ActivityMyBookList.this, null, def, null, -1);
                holder.coverImage.setImageDrawable(drawable);
                convertView.setTag(holder);
            } else {
                holder = (BookListViewHolder) convertView.getTag();
            }
            holder.item = mBookListChannelItemBean;
            // Only beans whose type is "2" show the badge icon.
            if ("2".equals(mBookListChannelItemBean.type)) {
                holder.badgeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.badgeIcon.setVisibility(View.GONE);
            }
            // The cache path is stored on the holder before loading so the callbacks below can
            // tell whether the row still shows the same cover.
            holder.coverPath = FileDownloadConfig.getDownloadFullIconPath(mBookListChannelItemBean.cover);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverPath);
            Drawable drawable = holder.coverImage.getDrawable();
            // The cover only updates when the drawable is a DrawableCover. Rows built in this
            // method always get one.
            if (drawable != null && drawable instanceof DrawableCover) {
                final DrawableCover mDrawableCover = (DrawableCover) drawable;
                // 缓存中没有可用的封面时从网络加载
                if (BitmapUtil.isInvalid(bitmap)) {
                    mDrawableCover.resetAnim(holder.coverImage);
                    VolleyLoader.getInstance().get(mBookListChannelItemBean.cover, holder.coverPath, new ImageListener() {
                                @Override
                                public void onErrorResponse(ErrorVolley error) {
                                    if (error != null) {
                                        // The error and success callbacks check the cache key
                                        // against holder.coverPath, so a late result for a
                                        // recycled row that now shows another list is ignored.
                                        if (error.mCacheKey.equals(holder.coverPath)) {
                                            Bitmap def = VolleyLoader.getInstance().get(
                                                    ActivityMyBookList.this, R.drawable.book_cover_default);
                                            mDrawableCover.resetDefaultBitmap(def);
                                            mDrawableCover.invalidateSelf();
                                        }
                                    }

                                }

                                @Override
                                public void onResponse(ImageContainer response, boolean isImmediate) {
                                    if (!BitmapUtil.isInvalid(response.mBitmap) && response.mCacheKey.equals(holder.coverPath)) {
                                        mDrawableCover.setCoverAnim(response.mBitmap, holder.coverImage);
                                        mDrawableCover.invalidateSelf();
                                    }
                                }
                            }
                    );
                } else {
                    // A valid cached bitmap is set straight away with no network request.
                    mDrawableCover.setCover(bitmap);
                    mDrawableCover.invalidateSelf();
                }
            }
            // The favorites list shows favoriteTime and the created list shows createTime, each
            // behind its own label.
            if (listType == TYPE_COLLECT_LIST) {
                holder.timeText.setText("收藏于：" + mBookListChannelItemBean.favoriteTime);
            } else if (listType == TYPE_MY_LIST) {
                holder.timeText.setText("编辑于：" + mBookListChannelItemBean.createTime);
            }
            holder.nameText.setText(mBookListChannelItemBean.name);
            // The count text is the number followed by a fixed unit suffix; the favorite, like and
            // comment counts are plain numbers.
            holder.countText.setText(mBookListChannelItemBean.count + "本");
            holder.favCountText.setText(String.valueOf(mBookListChannelItemBean.favNum));
            holder.likeCountText.setText(String.valueOf(mBookListChannelItemBean.like));
            holder.commentCountText.setText(String.valueOf(mBookListChannelItemBean.commentNum));

            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // The holder read from the tag gives the bean the row shows at press time, not
                    // the one captured when the listener was set.
                    final BookListViewHolder holder = (BookListViewHolder) v
                            .getTag();
                    if (listType == 2) {
                        BEvent.event("bklist_bkDel");
                    }
                    confirmDelete(listType, holder.item.id, holder.item.name, position, new DeleteCallback() {

                                @Override
                                public void onSuccess() {
                                    getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Both lists must drop the bean: setItems cloned the
                                            // list, so removing it from items alone would leave it
                                            // in the activity's list and it would come back on the
                                            // next setItems.
                                            items.remove(holder.item);
                                            if (listType == 2) {
                                                // Taking 1 off the offset keeps the next page
                                                // request in line with the server list, which now
                                                // has one row fewer before the loaded position.
                                                collectStart -= 1;
                                                collectItems.remove(holder.item);
                                            } else if (listType == 1) {
                                                myStart -= 1;
                                                myItems.remove(holder.item);
                                            }
                                            APP.showToast(listType == 1 ?
                                                    APP.getString(R.string.booklist_delete_success) :
                                                    APP.getString(R.string.booklist_collect_cancel_success));

                                            // When the last row is deleted, the page's empty view
                                            // shows without a reload.
                                            if (items.size() <= 0) {
                                                if (listType == 2 && collectEmptyView != null) {
                                                    collectEmptyView.setVisibility(View.VISIBLE);
                                                } else if (listType == 1 && myEmptyView != null) {
                                                    myEmptyView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                            notifyDataSetChanged();
                                        }
                                    });

                                }

                                @Override
                                public void onFailure() {
                                    APP.showToast(APP.getString(R.string.booklist_delete_error));
                                }
                            }
                    );

                    ActivityMyBookList.this.trackClick("bl", mBookListChannelItemBean.id,
                            mBookListChannelItemBean.name, position, "press");
                    return true;
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BookListViewHolder holder = (BookListViewHolder) v.getTag();
                    if (listType == 2) {
                        // Favorited lists that are private or hold no books cannot be opened. A
                        // toast shows and nothing is tracked for the tap.
                        if ("private".equals(holder.item.isPublic)) {
                            APP.showToast(R.string.booklist_private_toast);
                            return;
                        }
                        if (holder.item.count == 0) {
                            APP.showToast(R.string.booklist_delete_all_toast);
                            return;
                        }
                    }

                    try {
                        // Stored so onActivityResult can find which row the detail screen changed.
                        // Any exception from opening the detail is swallowed, and the click is
                        // still tracked.
                        selectedPosition = position;
                        BookListNavigator.openOnlineBookListForResult(
                                ActivityMyBookList.this, holder.item.id);
                    } catch (Exception e) {
                    }
                    ActivityMyBookList.this.trackClick("bl", mBookListChannelItemBean.id, mBookListChannelItemBean.name, position, "click");
                }
            });

            return convertView;
        }
    }

    /**
     * Maps pager position 0 and 1 to the two tab titles; any other position gives an empty string.
     */
    public String getTabTitle(int position) {
        String title = "";
        switch (position) {
            case 0:
                title = "已创建";
                break;
            case 1:
                title = "已收藏";
                break;
        }
        return title;
    }

    @Override
    public void onTabClick(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Records the tab change. The "type" extra reports slide or click depending on whether a drag
     * was in progress, and any failure while building the event is ignored.
     */
    @Override
    public void onPageSelected(int index) {
        updateCurrentTab(index);

        try {
            EventMapData data = new EventMapData();
            data.page_type = "booklist";
            data.cli_res_type = "tab";
            data.cli_res_name = getTabTitle(index);

            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("type", isSliding ? "slide" : "click");
            data.ext = ext;
            Util.clickEvent(data);
        } catch (Throwable e) {
            // ignore
        }
    }

   /**
    * True from SCROLL_STATE_DRAGGING until SCROLL_STATE_IDLE. The settling state leaves it
    * unchanged, so a page chosen by a drag is still reported as a slide.
    */
   private boolean isSliding = false;
    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:// 空闲状态
                isSliding = false;
                break;

            case ViewPager.SCROLL_STATE_DRAGGING:// 滑动状态
                isSliding = true;
                break;

            default:
                break;
        }
    }

    /**
     * lastTab starts as TYPE_COLLECT_LIST and is only ever set to it again, so the "tg" value sent
     * when entering the favorites tab is 2.
     */
    private int lastTab = TYPE_COLLECT_LIST;
    private int currentTabType = TYPE_MY_LIST;
    public void updateCurrentTab(int tabIndex) {
        // currentTabType decides which list onActivityResult patches and which tab title
        // trackClick reports.
        this.currentTabType = (tabIndex == 0) ? TYPE_MY_LIST : TYPE_COLLECT_LIST;

        if (tabIndex == 1) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", String.valueOf(lastTab));
            BEvent.event("enterMybklist", map);
        }

        lastTab = TYPE_COLLECT_LIST;
    }
    /**
     * Sends a click event for a book list row or action. block_name comes from
     * getTabTitle(currentTabType - 1), so type 1 gives position 0's title and type 2 gives
     * position 1's.
     */
    private void trackClick(String resType, String booklistId, String booklistName, int index, String type) {
        EventMapData data = new EventMapData();
        data.page_type = "booklist";
        data.cli_res_type = resType;
        data.cli_res_id = booklistId;
        data.cli_res_name = booklistName;
        data.cli_res_pos = String.valueOf(index);
        data.block_type = "tab";
        data.block_name = getTabTitle(currentTabType - 1);

        ArrayMap<String , String> ext = new ArrayMap<>();
        ext.put("type", type);

        data.ext = ext;
        Util.clickEvent(data);
    }

    /**
     * Reports the outcome of a delete request. onSuccess runs after the server replies with msg
     * "OK"; onFailure runs on a request failure or any other reply.
     */
    interface DeleteCallback {

        void onSuccess();

        void onFailure();

    }

    /**
     * Shows a confirm dialog worded for deleting a created list (type 1) or unfavoriting (any
     * other type). Only a confirmation starts the delete and records the delete click.
     */
    private void confirmDelete(final int type,
                               final String booklistId, final String booklistName, final int position,
                               final DeleteCallback deleteBookListCallBack) {
        String title;
        if (type == 1) {
            title = APP.getString(R.string.remove_book_list);
        } else {
            title = APP.getString(R.string.booklist_collect_cancel);
        }

        APP.showDialog(title,
                (type == 1) ? APP.getString(R.string.booklist_channel_delete_toast)
                        : APP.getString(R.string.booklist_channel_collect_cancel_toast),
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int index, Object arg) {
                        // Dialog index 11 counts as confirmation. Index 1 records nothing, and any
                        // other index records the event with 0 and deletes nothing.
                        boolean isOk = index == 11;
                        if (index != 1) {
                            BEvent.event("ps_clouds_bk_select", isOk ? 1 : 0);
                            if(isOk) {
                                deleteBookList(type, booklistId, deleteBookListCallBack);
                                trackClick("delete", booklistId, booklistName, position, "");
                            }
                        }
                    }
                }, null);
    }

    /**
     * Posts the delete for one list while a progress dialog shows. With no network (type -1) it
     * shows a toast and neither callback runs.
     */
    private void deleteBookList(int type, String booklistId,
                                final DeleteCallback deleteBookListCallBack) {
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
        } else {
            HttpChannel2 httpsChannel = new HttpChannel2(     new HttpCallback() {
                @Override
                public void onHttpEvent(int event, Object data) {
                    switch (event) {
                        case 0:// 请求失败
                            APP.hideProgressDialog();
                            deleteBookListCallBack.onFailure();
                            break;
                        case 5:// 收到字符串结果
                            APP.hideProgressDialog();
                            if (data != null) {
                                String result = (String) data;
                                try {
                                    JSONObject jo = new JSONObject(result);
                                    String msg = jo.optString("msg");
                                    // Only a msg equal to "OK", ignoring case, counts as success;
                                    // a missing msg or any other value is a failure.
                                    if (TextUtils.isEmpty(msg)
                                            || !msg.equalsIgnoreCase("OK")) {
                                        deleteBookListCallBack.onFailure();
                                    } else {
                                        deleteBookListCallBack.onSuccess();
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // The progress text depends on the list type; the cancel listener does nothing, so
            // cancelling the dialog does not stop the request.
            String progressTip;
            if (type == 1) {
                progressTip = APP.getString(R.string.booklist_delete_ing);
            } else {
                progressTip = APP.getString(R.string.booklist_collect_cancel_ing);
            }
            APP.showProgressDialog(progressTip, new APP.ProgressCancelListener() {
                        @Override
                        public void onCancel(Object dlg) {
                        }
                    }, null
            );
            String url = "";
            ArrayMap<String, String> postData = new ArrayMap<>();
            postData.put("user_name", Account.getInstance().getUserName());
            postData.put("booklist_id", booklistId);
            // Type 2 posts to the unfavorite endpoint and type 1 to the created-list delete
            // endpoint; any other type leaves url empty and posts nothing.
            if (type == TYPE_COLLECT_LIST) {
                url = URL.URL_BOOKLIST_DELETE_COLLECT;
            } else if (type == TYPE_MY_LIST) {
                url = URL.URL_BOOKLIST_DELETE_MY;
            }
            if (!TextUtils.isEmpty(url)) {
                BaseAccountLogin.signParams(postData);
                httpsChannel.post(URL.appendURLParamNoSign(url), postData);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish() so the closing animation is the reverse of
        // the one used when screens are opened from here.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Handles the return from a list detail (request 4353) by copying the returned favorite and
     * like counts into the tapped row of the current tab's list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4353:// 书单详情页返回
                if (data != null) {
                    // An extra the detail screen did not set reads as -1, and that leaves the
                    // matching field unchanged.
                    int collect = data.getIntExtra("collect", -1);
                    int doLike = data.getIntExtra("doLike", -1);
                    // Only the current tab's list is patched. The size check skips the update if
                    // the list has shrunk below selectedPosition since the tap.
                    if (currentTabType == TYPE_COLLECT_LIST && collectItems != null) {
                        if (collectItems.size() > selectedPosition) {
                            BookListItemBean mBookListChannelItemBean = collectItems
                                    .get(selectedPosition);
                            if (mBookListChannelItemBean != null && collectAdapter != null) {
                                if (collect != -1 && mBookListChannelItemBean.favNum != collect) {
                                    mBookListChannelItemBean.favNum = collect;
                                    dataChanged = true;
                                }
                                if (doLike != -1) {
                                    mBookListChannelItemBean.like = doLike;
                                }
                                // setItems re-clones the list and notifies the adapter, so the
                                // changed counts show even though the same bean objects were
                                // edited.
                                collectAdapter.setItems(collectItems);
                            }
                        }
                    }
                    if (currentTabType == TYPE_MY_LIST && myItems != null) {
                        if (myItems.size() > selectedPosition) {
                            BookListItemBean mBookListChannelItemBean = myItems.get(selectedPosition);
                            if (mBookListChannelItemBean != null && myAdapter != null) {
                                if (collect != -1 && mBookListChannelItemBean.favNum != collect) {
                                    mBookListChannelItemBean.favNum = collect;
                                    dataChanged = true;
                                }
                                if (doLike != -1) {
                                    mBookListChannelItemBean.like = doLike;
                                }
                                myAdapter.setItems(myItems);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Index of the last tapped row, set in the row click listener and read in onActivityResult; it
     * defaults to 0 before any tap.
     */
    private int selectedPosition;
}
