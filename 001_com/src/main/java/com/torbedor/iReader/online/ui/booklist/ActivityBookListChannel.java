/*
 * Shows the book-list channel screen: a sectioned list of book lists that pages in more entries at
 * the bottom, and a panel of tag groups. Server replies reach anonymous HttpCallback handlers,
 * which parse JSON into BookListItemBean objects in the shared items list and post view updates
 * through getHandler(). loadChannel fills the sections and records the last section's class id and
 * next start offset. loadMore then uses those to fetch further pages of that last section. The
 * loading flag, nextStart and seenIds are shared by the scroll listener, the footer view and both
 * parsers, so loadChannel must have set classId before paging can start.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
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
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.LimitGridView;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.HttpChannel2;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.trends.AudioPlayEntryUtils;

public class ActivityBookListChannel extends ActivityBase {
    //列表页支持的两种类型，1为分类型列表，2为标签搜索列表
    public static final int LIST_TYPE_CLASS = 1;
    public static final int LIST_TYPE_TAG = 2;
    //列表页跳转入口的标志，是默认的入口还是标签搜索的入口
    public static final int ENTRY_TYPE_DEFAULT = 1;
    public static final int ENTRY_TYPE_MORE = 2;
    //入口参数，包含两个type，列表页的类型和列表页的跳转入口
    public static final String EXTRA_TYPE = "booklist_type";
    public static final String EXTRA_ENTRY_TYPE = "entry_type";
    //分类型列表参数，分类id
    public static final String EXTRA_CLASS_ID = "booklist_class_id";
    //标签搜索列表参数，标签内容文字
    public static final String EXTRA_TAG_STR = "booklist_tag_str";
    //频道每一行的背景图
    public static final Integer[] ICON_BGS = {
            R.drawable.booklist_channel_item_icon_bg1, R.drawable.booklist_channel_item_icon_bg2,
            R.drawable.booklist_channel_item_icon_bg3, R.drawable.booklist_channel_item_icon_bg4,
            R.drawable.booklist_channel_item_icon_bg5};
    /**
     * Cover size in pixels, worked out once from 90×120 dp when the class loads; it is passed as
     * the decode size for cached and downloaded cover bitmaps.
     */
    public static final int ITEM_WIDTH = Util.dipToPixel(APP.getAppContext(), 90);
    public static final int ITEM_HEIGHT = Util.dipToPixel(APP.getAppContext(), 120);
    private View searchLoadingView;
    private View searchLoadingIcon;
    private PlayTrendsView playTrendsView;
    private BookListChannelLayout channelLayout;
    private View noNetView;
    private View searchNoNetView;
    private ListView listView;
    private BookListAdapter adapter;
    private TextView loadMoreText;
    private View loadMoreProgress;
    private LinearLayout tagsLayout;
    private View footerView;
    /**
     * has_more value of the last section from the channel reply; once parsing ends, "yes" removes
     * the load-more footer and any other value turns paging on.
     */
    private String hasMore;
    /**
     * Id of the last section in the channel reply, sent as class_id on every load-more request.
     */
    private String classId;
    /**
     * 1-based start offset of the next page to request; parseChannel sets it to the last section's
     * size plus one and parseMore advances it by pageSize.
     */
    private int nextStart;
    private int pageSize;
    /**
     * Total number of book lists in the paged section, as reported by the latest load-more reply;
     * paging stops once nextStart passes it.
     */
    private int totalCount;
    /**
     * Adapter position of the row last opened, so the like and favourite counts sent back from the
     * detail screen update the right bean.
     */
    private int clickedPosition;
    /**
     * Gate for loadMore: a request is only sent while this is true, and loadMore clears it at once
     * so repeated scroll callbacks cannot send a second request before the reply arrives.
     */
    private boolean loading = false;
    /**
     * Tag group name to its tag texts; a LinkedHashMap so the rows render in the order the server
     * listed the groups.
     */
    private LinkedHashMap<String, ArrayList<String>> tagGroups = new LinkedHashMap<>();
    /**
     * Master list of beans shared by both parsers and onActivityResult; the adapter only ever sees
     * a copy passed through setItems.
     */
    private ArrayList<BookListItemBean> items = new ArrayList<>();
    /**
     * Ids already added from the paged section, so a page that overlaps earlier results does not
     * add the same book list twice.
     */
    private HashSet<String> seenIds = new HashSet<>();

    public ActivityBookListChannel() {
        super();
        // The first page starts at 1, and each page asks for 10 entries unless parseChannel moves
        // the start.
        nextStart = 1;
        pageSize = 10;
    }

    /**
     * Cycles through the five row backgrounds by position, e.g. position 7 gives 7 % 5 = 2, the
     * third background.
     */
    public static int getIconBackground(int position) {
        return ICON_BGS[position % ICON_BGS.length];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel);
        // The views must be bound by initViews before loadChannel, because loadChannel switches
        // noNetView and listView visibility straight away.
        BaseAccountLogin.checkAccountState();
        initViews();
        loadChannel();
        // When opened through the "more" entry, the channel layout is toggled 300 ms after
        // creation rather than on the spot.
        int type = getIntent().getIntExtra(EXTRA_ENTRY_TYPE, ENTRY_TYPE_DEFAULT);
        if (type == ENTRY_TYPE_MORE) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelLayout.smoothToggle();
                }
            }, 300);
        }

    }

    //标签搜索渲染
    private void renderTags() {
        // Builds one inflated row per tag group, each with a title and a four-per-line grid of tag
        // buttons, and appends it to tagsLayout.
        Set<Map.Entry<String, ArrayList<String>>> entrys = tagGroups.entrySet();
        Iterator<Map.Entry<String, ArrayList<String>>> iterator = entrys.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ArrayList<String>> entry = iterator.next();
            String key = entry.getKey();
            final ArrayList<String> value = entry.getValue();
            View view = View.inflate(this, R.layout.booklist_channel_tag_item, null);
            //标签名
            TextView tagsName = (TextView) view.findViewById(R.id.booklist_tags_name);
            tagsName.setText(key);
            //标签栏目
            LimitGridView mHotSearchGridView = (LimitGridView) view.findViewById(R.id.booklist_tags_limit);
            mHotSearchGridView.setGridViewMode(1);
            mHotSearchGridView.setFixedLineCount(4);
            // Enough rows for all tags at four per line, e.g. 9 tags give 9 / 4 + 1 = 3 rows; an
            // exact multiple such as 8 also gives 3.
            mHotSearchGridView.setMaxRowCount(value.size() / 4 + 1);
            mHotSearchGridView.setMinSpacingX(Util.dipToPixel(this, 7.5f));
            mHotSearchGridView.setMinSpacingY(Util.dipToPixel(this, 7.5f));
            // A tapped tag opens the more-list screen in tag mode with that tag's text, then logs
            // a tagClick event with the same text.
            mHotSearchGridView.setItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
                    intent.putExtra(ActivityBookListChannel.EXTRA_TAG_STR, value.get(position));
                    intent.putExtra(ActivityBookListChannel.EXTRA_TYPE, ActivityBookListChannel.LIST_TYPE_TAG);
                    startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<String, String>();
                    map.put("tag", value.get(position));
                    BEvent.event("tagClick", map);
                }
            });
            // Each getView call inflates a new view and builds fresh normal and pressed rounded
            // backgrounds; items and ids are positions in the group's tag list.
            mHotSearchGridView.setAdapter(new BaseAdapter() {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater layoutInflater = LayoutInflater.from(ActivityBookListChannel.this);
                    View rootView = layoutInflater.inflate(R.layout.booklist_channel_general_text_view, parent, false);
                    TextView textView = (TextView) rootView.findViewById(R.id.search_general__text_view_text);

                    Drawable normalDrawable = new RoundRectDrawable(Color.rgb(248, 248, 248));
                    ((RoundRectDrawable) normalDrawable).setFrameColor(Color.rgb(238, 238, 238));
                    ((RoundRectDrawable) normalDrawable).setHasFrame(true);

                    Drawable pressedDrawable = new RoundRectDrawable(Color.rgb(240, 240, 240));
                    ((RoundRectDrawable) pressedDrawable).setFrameColor(Color.rgb(230, 230, 230));
                    ((RoundRectDrawable) pressedDrawable).setHasFrame(true);
                    // Combines the two rounded shapes into one state drawable, so the lighter
                    // frame shows normally and the darker one while pressed.
                    Drawable backgroundDrawable = Util.getStateDrawable(normalDrawable, pressedDrawable); // 设置触控效果

                    textView.setBackgroundDrawable(backgroundDrawable);
                    String key = value.get(position);
                    textView.setText(key);
                    return rootView;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public Object getItem(int position) {
                    return value.get(position);
                }

                @Override
                public int getCount() {
                    return value.size();
                }
            });

            mHotSearchGridView.getAdapter().notifyDataSetChanged();
            // Rows are only ever added here, never removed, so each call to renderTags adds one
            // row per group under any rows already shown.
            tagsLayout.addView(view);
        }
    }

    //标题栏
    @Override
    public void assembleToolbar() {
        // Sets the title and menu, wires the menu actions, then adds the audio play-trend
        // indicator to the toolbar.
        mToolbar.setTitle(R.string.booklist_channel_title);
        mToolbar.inflateMenu(R.menu.menu_booklist_channel);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_booklist_channel_my_bklist:
                        Intent intent = new Intent(ActivityBookListChannel.this, ActivityMyBookList.class);
                        startActivity(intent);
                        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        break;
                    case R.id.menu_booklist_channel_search:
                        //搜索书单
                        try {
                            android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<String, String>();
                            map.put("pos", "bkchannel");
                            BEvent.event("search", map);
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "searchResult");
                            // The plugin gets the action "searchResult" and a quoted data string
                            // asking for book-list type results.
                            bundle.putString("data", "{'type':\'bkList\'}");
                            PluginFactory.launchSearchPlugin(ActivityBookListChannel.this, bundle, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Play-trend indicator sized from dimension resources, coloured from the theme's big-title
        // colour, and registered with AudioPlayEntryUtils so audio playback state can drive it.
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);

        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addTrendsView(playTrendsView);
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    /**
     * Binds views, sets up the retry views, the search entry and the load-more footer, then
     * attaches the adapter and the scroll listener.
     */
    private void initViews() {
        searchLoadingView = findViewById(R.id.booklist_search_loadding);
        searchLoadingIcon = findViewById(R.id.booklist_search_loadding_iv);
        noNetView = findViewById(R.id.booklist_channel_no_net);
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry tap while getNetType() returns -1 only shows a toast; otherwise it runs
                // the channel request again.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    loadChannel();
                }
            }
        });
        searchNoNetView = findViewById(R.id.booklist_search_no_net);
        searchNoNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    loadSearchTags();
                }
            }
        });
        findViewById(R.id.booklist_channel_search_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelSearch.class);
                startActivity(intent);
                Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                BEvent.event("bklistSearch");
            }
        });
        channelLayout = (BookListChannelLayout) findViewById(R.id.channel_layout);
        tagsLayout = (LinearLayout) findViewById(R.id.booklist_channel_search_tags_ll);
        listView = (ListView) findViewById(R.id.booklist_channel_listview);
        //加载更多的底部视图
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        loadMoreProgress = footerView.findViewById(R.id.load_more_progress);
        AnimationDrawable mFooterViewAnim = (AnimationDrawable) loadMoreProgress.getBackground();
        mFooterViewAnim.start();
        loadMoreText = (TextView) footerView.findViewById(R.id.load_more_text);
        // Footer tap after a failed page: it disables itself, shows the working text and spinner,
        // and sets loading before calling loadMore so the guard lets the request through.
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerView.setEnabled(false);
                loadMoreProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                loading = true;
                loadMore();
            }
        });
        // The footer stays unclickable until a load-more request fails.
        footerView.setEnabled(false);
        listView.addFooterView(footerView);
        adapter = new BookListAdapter();
        listView.setAdapter(adapter);
        // Scroll listener given to APP.setPauseOnScrollListener; only onScroll is used, to trigger
        // paging.
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last visible row is the last row, footer included, e.g. first 5 +
                // 6 visible == 11 total; this fires on every scroll callback at the bottom, and
                // loadMore filters the repeats.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadMore();
                }
            }
        });
    }

    /**
     * Requests the next page of the section in classId, starting at nextStart, with pageSize
     * entries.
     */
    public void loadMore() {
        if (loading) {
            // Cleared before the request, so the flag stays false until parseMore or the footer
            // error path decides whether paging may go on.
            loading = false;
            HttpChannel2 httpsChannel = new HttpChannel2(new HttpCallback() {

                @Override
                public void onHttpEvent(int n, Object obj) {
                    switch (n) {
                        // Event 0 is handled as a failure: the footer becomes clickable with the
                        // error text, and a tap on it retries the same page.
                        case 0:
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    footerView.setEnabled(true);
                                    loading = false;
                                    loadMoreProgress.setVisibility(View.GONE);
                                    loadMoreText.setText(getResources().getString(R.string.cloud_note_error));
                                }
                            });
                            break;
                        // Event 5 carries the response body as a String; a null body is ignored,
                        // which leaves loading false with no more pages requested.
                        case 5:
                            if (obj != null) {
                                parseMore((String) obj);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            String url = URL.URL_BOOKLIST_CHANNEL_MORE;
            android.support.v4.util.ArrayMap<String, String> postData = new android.support.v4.util.ArrayMap<String, String>();
            postData.put("user_name", Account.getInstance().getUserName());
            postData.put("class_id", classId);
            // nextStart is only advanced after a reply has been parsed, so a failed request
            // retries the same offset.
            postData.put("start", String.valueOf(nextStart));
            postData.put("size", String.valueOf(pageSize));
            BaseAccountLogin.signParams(postData);
            httpsChannel.post(URL.appendURLParamNoSign(url), postData);
        }
    }

    /**
     * Parses one page of the paged section, appends new beans to items, then on the handler moves
     * nextStart on and decides whether paging continues.
     */
    private void parseMore(String result) {
        try {
            JSONObject pjo = new JSONObject(result);
            JSONObject bodyJo = pjo.optJSONObject("body");
            JSONObject booklist_infoJo = bodyJo.optJSONObject("booklist_info");
            totalCount = booklist_infoJo.optInt("total");
            JSONArray book_listsJa = booklist_infoJo.optJSONArray("book_lists");
            for (int j = 0; j < book_listsJa.length(); j++) {
                JSONObject mjo = book_listsJa.optJSONObject(j);
                BookListItemBean mBookListChannelItemBean = new BookListItemBean();
                mBookListChannelItemBean.description = mjo.optString("description");
                mBookListChannelItemBean.commentNum = mjo.optInt("comment_num");
                mBookListChannelItemBean.createTime = mjo.optString("create_time");
                mBookListChannelItemBean.userNick = mjo.optString("user_nick");
                mBookListChannelItemBean.id = mjo.optString("id");
                mBookListChannelItemBean.name = mjo.optString("name");
                mBookListChannelItemBean.count = mjo.optInt("count");
                mBookListChannelItemBean.like = mjo.optInt("like");
                mBookListChannelItemBean.cover = mjo.optString("cover");
                mBookListChannelItemBean.userLevel = mjo.optInt("user_level");
                mBookListChannelItemBean.type = mjo.optString("type");
                mBookListChannelItemBean.favNum = mjo.optInt("fav_num");
                JSONArray tagsJa = mjo.optJSONArray("tags");
                // Each tag is appended with a trailing 、 and the last separator is cut off below,
                // so tags A and B add "A、B".
                for (int k = 0; k < tagsJa.length(); k++) {
                    mBookListChannelItemBean.tags += (tagsJa.optString(k) + "、");
                }
                if (tagsJa.length() > 0) {
                    mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0, mBookListChannelItemBean.tags.length() - 1);
                }
                // Only ids not seen before are kept, so pages that overlap add no duplicate rows.
                if (!seenIds.contains(mBookListChannelItemBean.id)) {
                    seenIds.add(mBookListChannelItemBean.id);
                    items.add(mBookListChannelItemBean);
                }
            }

            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // Worked example: with size 6, nextStart starts at 7; after one page of 10 it
                    // is 17, and if total is 15 then 17 > 15, so the footer shows END and loading
                    // stays false.
                    nextStart += pageSize;
                    if (nextStart <= totalCount) {
                        loading = true;
                        loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                        loadMoreProgress.setVisibility(View.VISIBLE);
                    } else {
                        loading = false;
                        loadMoreText.setText("END");
                        loadMoreProgress.setVisibility(View.GONE);
                    }
                    if (adapter != null) {
                        // The adapter gets a fresh copy of the whole list, old and new beans
                        // together.
                        adapter.setItems(items);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the sectioned channel; with no network (getNetType() == -1) it shows the no-network
     * view instead of the list and sends nothing.
     */
    public void loadChannel() {
        if (Device.getNetType() == -1) {
            noNetView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            noNetView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            HttpChannel2 httpsChannel = new HttpChannel2(new HttpCallback() {

                @Override
                public void onHttpEvent(int n, Object obj) {
                    switch (n) {
                        case 0:
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    noNetView.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.INVISIBLE);
                                }
                            });
                            break;
                        case 5:
                            if (obj != null) {
                                parseChannel((String) obj);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            String url = URL.URL_BOOKLIST_CHANNEL;
            // Only the user name is sent, and signParams adds the signature fields before the
            // post.
            Map<String, String> postData = new android.support.v4.util.ArrayMap<String, String>();
            postData.put("user_name", Account.getInstance().getUserName());
            BaseAccountLogin.signParams(postData);
            httpsChannel.post(URL.appendURLParamNoSign(url), postData);
        }
    }


    /**
     * Fetches the tag groups behind a loading animation; the no-network view's retry tap calls
     * this again.
     */
    public void loadSearchTags() {
        if (Device.getNetType() == -1) {
            searchNoNetView.setVisibility(View.VISIBLE);
        } else {
            searchNoNetView.setVisibility(View.GONE);
            searchLoadingView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) searchLoadingIcon.getBackground()).start();

            HttpChannel2 httpsChannel = new HttpChannel2(new HttpCallback() {
                @Override
                public void onHttpEvent(int n, Object obj) {
                    switch (n) {
                        case 0:
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure the loading view is taken out of tagsLayout
                                    // altogether, not just hidden, and the retry view is shown.
                                    tagsLayout.removeView(searchLoadingView);
                                    tagsLayout.invalidate();
                                    searchNoNetView.setVisibility(View.VISIBLE);
                                }
                            });
                            break;
                        case 5:
                            if (obj != null) {
                                parseSearchTags((String) obj);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            String url = URL.URL_BOOKLIST_SEARCH_TAG;
            Map<String, String> postData = new android.support.v4.util.ArrayMap<String, String>();
            BaseAccountLogin.signParams(postData);
            httpsChannel.post(URL.appendURLParamNoSign(url), postData);
        }
    }

    /**
     * Turns the channel reply into beans for every section; the first bean of each section also
     * carries the header data the adapter uses to draw the section title.
     */
    private void parseChannel(String result) {
        try {
            JSONObject pjo = new JSONObject(result);
            JSONArray bodyJa = pjo.optJSONArray("body");
            for (int i = 0; i < bodyJa.length(); i++) {
                JSONObject mpjo = bodyJa.optJSONObject(i);
                String hasMore = mpjo.optString("has_more");
                String className = mpjo.optString("class_name");
                String titleId = mpjo.optString("id");
                int size = mpjo.optInt("size");
                JSONObject booklist_infoJo = mpjo.optJSONObject("booklist_info");
                JSONArray book_listsJa = booklist_infoJo.optJSONArray("book_lists");
                int total = booklist_infoJo.optInt("total");
                // Only the last section sets the paging fields, so load-more always continues the
                // section shown at the bottom; e.g. a last section of size 6 gives nextStart 7.
                if (i == (bodyJa.length() - 1)) {
                    this.hasMore = hasMore;
                    classId = titleId;
                    nextStart = size + 1;
                }
                for (int j = 0; j < book_listsJa.length(); j++) {
                    JSONObject mjo = book_listsJa.optJSONObject(j);
                    BookListItemBean mBookListChannelItemBean = new BookListItemBean();
                    // Header fields go on the first bean only, and the adapter shows a section
                    // title just for beans whose classId is non-empty.
                    if (j == 0) {
                        mBookListChannelItemBean.hasMore = hasMore;
                        mBookListChannelItemBean.classId = titleId;
                        mBookListChannelItemBean.total = total;
                        mBookListChannelItemBean.size = size;
                    }
                    mBookListChannelItemBean.className = className;
                    mBookListChannelItemBean.description = mjo.optString("description");
                    mBookListChannelItemBean.commentNum = mjo.optInt("comment_num");
                    mBookListChannelItemBean.createTime = mjo.optString("create_time");
                    mBookListChannelItemBean.userNick = mjo.optString("user_nick");
                    mBookListChannelItemBean.id = mjo.optString("id");
                    mBookListChannelItemBean.name = mjo.optString("name");
                    mBookListChannelItemBean.count = mjo.optInt("count");
                    mBookListChannelItemBean.like = mjo.optInt("like");
                    mBookListChannelItemBean.cover = mjo.optString("cover");
                    mBookListChannelItemBean.userLevel = mjo.optInt("user_level");
                    mBookListChannelItemBean.type = mjo.optString("type");
                    mBookListChannelItemBean.favNum = mjo.optInt("fav_num");
                    JSONArray tagsJa = mjo.optJSONArray("tags");
                    for (int k = 0; k < tagsJa.length(); k++) {
                        mBookListChannelItemBean.tags += (tagsJa.optString(k) + "、");
                    }
                    if (tagsJa.length() > 0) {
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0, mBookListChannelItemBean.tags.length() - 1);
                    }
                    // Only the last section's ids go into seenIds, since parseMore only ever adds
                    // beans from that section; beans from earlier sections are added without a
                    // check.
                    if (i == bodyJa.length() - 1) {
                        if (!seenIds.contains(mBookListChannelItemBean.id)) {
                            seenIds.add(mBookListChannelItemBean.id);
                            items.add(mBookListChannelItemBean);
                        }
                    } else {
                        items.add(mBookListChannelItemBean);
                    }
                }

            }
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // This reads the field set from the last section: "yes" removes the footer,
                    // leaving that section reachable through its header link, while any other
                    // value sets loading so scrolling to the bottom starts paging.
                    if ("yes".equals(hasMore)) {
                        listView.removeFooterView(footerView);
                    } else {
                        loading = true;
                    }
                    if (adapter != null && (items != null && items.size() > 0)) {
                        adapter.setItems(items);
                    } else {
                        // With no beans the footer is removed in a further post rather than at
                        // once.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listView.removeFooterView(footerView);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // A reply that fails to parse, such as a missing body or booklist_info, is shown with
            // the same no-network view as a failed request.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    noNetView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds tagGroups from the reply, then renders the rows on the handler; any parse error
     * hides the loading view and shows the retry view.
     */
    private void parseSearchTags(String result) {
        try {
            // Cleared first so a retry replaces the earlier groups and does not merge with them.
            tagGroups.clear();
            JSONObject pjo = new JSONObject(result);
            JSONArray bodyJa = pjo.optJSONArray("body");
            for (int i = 0; i < bodyJa.length(); i++) {
                JSONObject mpjo = bodyJa.optJSONObject(i);
                JSONArray valueArray = mpjo.optJSONArray("values");
                String name = mpjo.optString("name");
                ArrayList<String> valueList = new ArrayList<>();
                for (int j = 0; j < valueArray.length(); j++) {
                    String s = valueArray.getString(j);
                    valueList.add(s);
                }
                tagGroups.put(name, valueList);
            }
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    searchLoadingView.setVisibility(View.GONE);
                    tagsLayout.invalidate();
                    renderTags();
                }
            });

        } catch (Exception e) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    searchLoadingView.setVisibility(View.GONE);
                    tagsLayout.invalidate();
                    searchNoNetView.setVisibility(View.VISIBLE);
                }
            });
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the right-slide exit animation, the reverse of the push_left animation used when
        // screens are opened from here.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the channel layout reports state 11, Back toggles the layout and is consumed
            // instead of leaving the screen.
            if (channelLayout.state == 11) {
                channelLayout.smoothToggle();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Adapter over a copy of the activity's items; rows reuse a ViewHolder and draw a section
     * title, a cover and the text block.
     */
    private class BookListAdapter extends BaseAdapter {
        private ArrayList<BookListItemBean> items = new ArrayList<>();

        public void setItems(ArrayList<BookListItemBean> list) {
            if (list != null) {
                // A shallow clone: the adapter keeps its own list but shares the bean objects, so
                // later changes to the activity's list show up only after the next setItems.
                items = (ArrayList<BookListItemBean>) list.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself and not the bean; rows are read from items by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are created once per recycled row and kept in the tag; every field below must
            // be reset on each bind, because a reused row still holds the last bean's state.
            final BookListItemBean mBookListChannelItemBean = items.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ActivityBookListChannel.this, R.layout.booklist_channel_item, null);
                holder.itemText = (BookListItemTextView) convertView.findViewById(R.id.booklist_item_textview);
                holder.picView = (ImageView) convertView.findViewById(R.id.booklist_pic_bg);
                holder.bottomLayout = convertView.findViewById(R.id.booklist_bottom_ll);
                holder.titleBg = convertView.findViewById(R.id.booklist_channel_title_bg);
                holder.titleLayout = convertView.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) convertView.findViewById(R.id.booklist_title_name);
                holder.titleMore = (TextView) convertView.findViewById(R.id.booklist_title_more);
                holder.iconView = (BookListChannelIconView) convertView.findViewById(R.id.booklist_pic);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hidden by default and shown again only for section headers after the first row, so
            // there is no divider above the very first section.
            holder.titleBg.setVisibility(View.GONE);

            // 数据封装
            holder.itemBean = mBookListChannelItemBean;

            // 栏目标题
            if (!TextUtils.isEmpty(mBookListChannelItemBean.classId)) {
                holder.titleLayout.setVisibility(View.VISIBLE);
                // The "more" link shows only when the server said "yes" and the section holds more
                // lists than it displayed, e.g. total 25 with size 6.
                if (TextUtils.equals("yes", mBookListChannelItemBean.hasMore) &&
                        mBookListChannelItemBean.total > mBookListChannelItemBean.size) {
                    holder.titleMore.setVisibility(View.VISIBLE);
                    holder.titleMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<String, String>();
                            // The listener reads holder.itemBean when tapped, not the bean
                            // captured at bind time, so a recycled row opens whatever section it
                            // currently shows.
                            map.put("block", holder.itemBean.className);
                            BEvent.event("bklist_more", map);
                            Intent intent = new Intent(ActivityBookListChannel.this, ActivityBookListChannelMore.class);
                            intent.putExtra(ActivityBookListChannel.EXTRA_CLASS_ID, holder.itemBean.classId);
                            intent.putExtra(ActivityBookListChannel.EXTRA_TYPE, ActivityBookListChannel.LIST_TYPE_CLASS);
                            startActivity(intent);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        }
                    });
                } else {
                    holder.titleMore.setVisibility(View.GONE);
                }
                holder.titleName.setText(mBookListChannelItemBean.className);
                if (position != 0) {
                    holder.titleBg.setVisibility(View.VISIBLE);
                }
            } else {
                holder.titleLayout.setVisibility(View.GONE);
            }
            // The placeholder background cycles by position, so neighbouring rows get different
            // colours.
            holder.picView.setImageResource(getIconBackground(position));
            // The cache key is derived from the cover URL; a cached bitmap at the item size is
            // shown at once, otherwise the icon is reset and a download is started.
            holder.cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(mBookListChannelItemBean.cover);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holder.cacheKey, ITEM_WIDTH, ITEM_HEIGHT);
            if (BitmapUtil.isInvalid(bitmap)) {
                holder.iconView.reset();
                VolleyLoader.getInstance().get(mBookListChannelItemBean.cover, holder.cacheKey, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The response is applied only if the holder still waits for the same key,
                        // so a recycled row never shows a cover that finished loading for an
                        // earlier item; download errors leave the reset icon.
                        if (!BitmapUtil.isInvalid(response.mBitmap) &&
                                response.mCacheKey.equals(holder.cacheKey)) {
                            holder.iconView.setBitmapAnim(response.mBitmap);
                        }
                    }
                }, ITEM_WIDTH, ITEM_HEIGHT);
            } else {
                holder.iconView.setBitmap(bitmap);
            }
            // Prefixes in Chinese label the tags, the book count ("本") and the user level before
            // passing everything to the text view.
            holder.itemText.setText(mBookListChannelItemBean.name,
                    mBookListChannelItemBean.userNick,
                    "标签：" + mBookListChannelItemBean.tags,
                    mBookListChannelItemBean.description,
                    mBookListChannelItemBean.count + "本",
                    "LV" + mBookListChannelItemBean.userLevel,
                    String.valueOf(mBookListChannelItemBean.favNum),
                    String.valueOf(mBookListChannelItemBean.like));

            holder.bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Remembers the position before opening the detail screen so
                        // onActivityResult can update that row's counts.
                        clickedPosition = position;
                        BookListNavigator.openOnlineBookListForResult(ActivityBookListChannel.this, holder.itemBean.id);
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("rec_pos", holder.itemBean.className + "_" + position);
                        map.put("bklist", holder.itemBean.id);
                        BEvent.event("bkChannel_view", map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            return convertView;
        }
    }

    private static class ViewHolder {
        private BookListChannelIconView iconView;
        private BookListItemTextView itemText;
        private ImageView picView;
        private View bottomLayout;
        private View titleBg;
        private TextView titleName;
        private TextView titleMore;
        private View titleLayout;
        private String cacheKey;
        private BookListItemBean itemBean;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the result coming back from the detail screen under the request code of this
        // case.
        switch(requestCode){
            //目前只有点击列表item进去详情才会传递喜欢和收藏数回来
            case 4353:
                if(data != null){
                    // -1 marks an extra that was not sent; that count keeps its current value.
                    int collect = data.getIntExtra("collect",-1);
                    int doLike = data.getIntExtra("doLike",-1);
                    if(items != null){
                        // clickedPosition is an adapter position, which matches the index in items
                        // because the adapter holds a copy of items in the same order.
                        BookListItemBean mBookListChannelItemBean = items.get(clickedPosition);
                        if(mBookListChannelItemBean != null && adapter != null){
                          if(collect != -1){
                              mBookListChannelItemBean.favNum = collect;
                          }
                            if(doLike != -1){
                              mBookListChannelItemBean.like = doLike;
                          }
                          // Hands the adapter a new copy and notifies it, so the row redraws with
                          // the updated favourite and like counts.
                          adapter.setItems(items);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
