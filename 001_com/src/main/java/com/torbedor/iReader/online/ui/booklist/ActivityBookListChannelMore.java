/*
 * Shows a paged list of book lists, for either a channel or a tag as chosen by the intent's
 * booklist_type extra, and loads more pages as the user scrolls to the end. onCreate builds the
 * list and its footer, then loadBookLists posts a signed request with the current start offset and
 * pageSize. The HTTP callback hands the body to parseBookLists, which appends entries with unseen
 * ids to items and posts a UI-thread update that advances start, sets the loading flag and gives
 * ChannelAdapter a copy of items. The loading flag gates each further page: the scroll listener
 * and the footer go through loadNextPage, which clears the flag before loading, so a page is
 * requested once until the next response sets the flag again. A book list opened from a row
 * reports back through onActivityResult, which patches the fav and like counts of the clicked
 * entry.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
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
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel2;

import app.trends.AudioPlayEntryUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// 书单频道加载更多
public class ActivityBookListChannelMore extends ActivityBase {
    private ListView listView;
    private View footerView;
    private View noNetView;
    /**
     * Item offset of the next page to request; the value 1 also marks the first load, the only one
     * that checks the network and may show noNetView.
     */
    private int start = 1;
    private int pageSize = 10;
    private int totalCount;
    /**
     * True only while another page may be fetched; loadNextPage consumes it, so repeated scroll
     * events at the bottom send one request per page.
     */
    private boolean loading = false;
    private TextView loadMoreText;
    private View loadMoreProgress;
    private ChannelAdapter adapter;
    /**
     * Filled only by channel-type responses and used as the toolbar title after each page.
     */
    private String className = "";
    private PlayTrendsView playTrendsView;
    /**
     * Every entry parsed so far, across all pages, in arrival order; the adapter receives copies
     * of this list, so the beans are shared between the two.
     */
    private ArrayList<BookListItemBean> items = new ArrayList<>();
    /**
     * Row position of the last clicked item, read back in onActivityResult to find the entry whose
     * counts changed.
     */
    private int clickedPosition;
    /**
     * Ids already added to items, so an entry that shows up again on a later page is skipped
     * rather than listed twice.
     */
    private HashSet<String> itemIds = new HashSet<>();
    // A failed page: the footer becomes clickable to retry and shows the error text.
    private final Runnable showLoadError = new Runnable() {
        @Override
        public void run() {
            footerView.setEnabled(true);
            // Clearing the flag stops the scroll listener from retrying by itself; only a click on
            // the now enabled footer starts another request.
            loading = false;
            loadMoreProgress.setVisibility(View.GONE);
            loadMoreText.setText(getResources().getString(R.string.cloud_note_error));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist_channel_more);
        // Views must exist before the first load, because loadBookLists toggles noNetView and
        // listView and its callbacks update the footer.
        initViews();
        loadBookLists();
    }

    private void initViews() {
        noNetView = findViewById(R.id.booklist_channel_no_net);
        noNetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A net type of -1 is handled as no connection: tapping the placeholder then only
                // shows a toast, otherwise it retries the first page.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.booklist_nonet_toast);
                } else {
                    loadBookLists();
                }
            }
        });
        listView = (ListView) findViewById(R.id.booklist_channel_more_listview);
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        loadMoreProgress = footerView.findViewById(R.id.load_more_progress);
        // The progress background is an animation started once here; later code only toggles its
        // visibility.
        AnimationDrawable mFooterViewAnim = (AnimationDrawable) loadMoreProgress.getBackground();
        mFooterViewAnim.start();
        loadMoreText = (TextView) footerView.findViewById(R.id.load_more_text);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer is disabled again and loading set to true so that the loadNextPage
                // call below passes its guard and starts the retry.
                footerView.setEnabled(false);
                loadMoreProgress.setVisibility(View.VISIBLE);
                loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                loading = true;
                loadNextPage();
            }
        });
        // Disabled until a load fails, so a tap on the footer does nothing during normal paging.
        footerView.setEnabled(false);
        listView.addFooterView(footerView);
        adapter = new ChannelAdapter();
        listView.setAdapter(adapter);
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer row, so this holds once the footer comes into
                // view; loadNextPage decides whether a request is actually sent.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadNextPage();
                }
            }
        });
    }

    public void loadNextPage() {
        // Resetting the flag before loading means the guard stays closed until parseBookLists sets
        // it again after the response.
        if (loading) {
            loading = false;
            loadBookLists();
        }
    }

    @Override
    public void assembleToolbar() {
        // The playback trend view is sized from dimension resources, added to the toolbar and
        // registered with AudioPlayEntryUtils.
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(this.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                this.getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                this.getResources()
                    .getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(
                ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addTrendsView(playTrendsView);
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    /**
     * Cached per row view through setTag, so a recycled row reuses its looked-up child views;
     * coverKey tracks which cover the row currently wants.
     */
    private static class ViewHolder {
        private View titleLayout;
        private TextView titleView;
        private TextView moreView;
        private ImageView cover;
        private BookListChannelIconView iconView;
        private BookListItemTextView itemText;
        private BookListItemBean item;
        private String coverKey;

    }

    private class ChannelAdapter extends BaseAdapter {
        private ArrayList<BookListItemBean> items = new ArrayList<>();

        /**
         * A null list is ignored. Otherwise the adapter keeps a shallow copy, so later appends to
         * the activity's list show only after the next call here.
         */
        public void setItems(ArrayList<BookListItemBean> items) {
            if (items != null) {
                this.items = (ArrayList<BookListItemBean>) items.clone();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the bean; getView reads beans straight from the adapter's
            // own list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookListItemBean bean = items.get(position);
            final ViewHolder holderRef;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ActivityBookListChannelMore.this,
                        R.layout.booklist_channel_item, null);
                holder.cover = (ImageView) convertView.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = convertView.findViewById(R.id.booklist_title_ll);
                holder.titleView = (TextView) convertView.findViewById(R.id.booklist_title_name);
                holder.moreView = (TextView) convertView.findViewById(R.id.booklist_title_more);
                holder.iconView = (BookListChannelIconView) convertView
                        .findViewById(R.id.booklist_pic);
                holder.itemText = (BookListItemTextView) convertView.findViewById(R.id.booklist_item_textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holderRef = holder;
            holderRef.item = bean;
            // The title section is always hidden in this list.
            holderRef.titleLayout.setVisibility(View.GONE);

            // A placeholder background chosen by position is set first, so a recycled row does not
            // show the previous cover while the new one loads.
            holderRef.cover.setImageResource(ActivityBookListChannel.getIconBackground(position));

            // The key is stored in the holder before any request, so a late response can be
            // matched against what the row shows now.
            holderRef.coverKey = FileDownloadConfig.getDownloadFullIconPathHashCode(bean.cover);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(holderRef.coverKey,
                    ActivityBookListChannel.ITEM_WIDTH, ActivityBookListChannel.ITEM_HEIGHT);
            // On a cache miss the icon is reset and the cover fetched asynchronously; on a hit the
            // bitmap is set at once without animation.
            if (BitmapUtil.isInvalid(bitmap)) {
                holderRef.iconView.reset();
                VolleyLoader.getInstance().get(bean.cover, holderRef.coverKey, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer container,
                                           boolean isImmediate) {
                        // A recycled row may have been rebound to another cover before this
                        // response arrives; comparing the cache key with the holder's current key
                        // drops such stale bitmaps.
                        if (!BitmapUtil.isInvalid(container.mBitmap)
                            && container.mCacheKey.equals(holderRef.coverKey)) {
                            holderRef.iconView.setBitmapAnim(container.mBitmap);
                            holderRef.iconView.postInvalidate();
                        }
                    }
                }, ActivityBookListChannel.ITEM_WIDTH, ActivityBookListChannel.ITEM_HEIGHT);
            } else {
                holderRef.iconView.setBitmap(bitmap);
            }
            // Tags, count and level get fixed labels added around the raw values; favNum and like
            // are shown as plain numbers.
            holderRef.itemText.setText(bean.name, bean.userNick, "标签：" + bean.tags,
                    bean.description, bean.count + "本", "LV" + bean.userLevel,
                    String.valueOf(bean.favNum), String.valueOf(bean.like));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Recorded before navigating so onActivityResult can find this entry; the
                        // bean id is read from the holder, which holds the bean bound at this
                        // position.
                        clickedPosition = position;
                        BookListNavigator.openOnlineBookListForResult(ActivityBookListChannelMore.this, holderRef.item.id);
                    } catch (Exception e) {
                    }
                }
            });
            return convertView;
        }
    }

    public void loadBookLists() {
        // Only the first page depends on the network check; later pages are sent regardless and a
        // failure shows up in the footer instead.
        if (start == 1) {
            if (Device.getNetType() == -1) {
                noNetView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                return;
            } else {
                noNetView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        HttpChannel2 httpsChannel = new HttpChannel2(new HttpCallback() {
            @Override
            public void onHttpEvent(int state, Object obj) {
                // State 0 is handled as a failure and shown through showLoadError on the handler;
                // state 5 with a non-null body is parsed; other states are ignored.
                switch (state) {
                    case 0:
                        getHandler().post(showLoadError);
                        break;
                    case 5:
                        if (obj != null) {
                            parseBookLists((String) obj);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // 频道页
        if (getIntent().getIntExtra("booklist_type", 0) == 1) {
            String url = URL.URL_BOOKLIST_CHANNEL_MORE;
            String classId = getIntent().getStringExtra("booklist_class_id");
            ArrayMap<String, String> postData = new ArrayMap<>();
            postData.put("user_name", Account.getInstance().getUserName());
            postData.put("class_id", classId);
            postData.put("start", String.valueOf(start));
            postData.put("size", String.valueOf(pageSize));
            // Both variants sign the same four parameters, user_name, id or tag, start and size,
            // before posting.
            BaseAccountLogin.signParams(postData);
            httpsChannel.post(URL.appendURLParamNoSign(url), postData);
        } else {// 标签页
            String url = URL.URL_BOOKLIST_TAG_MORE;
            String tag = getIntent().getStringExtra("booklist_tag_str");
            if (!TextUtils.isEmpty(tag)) {
                mToolbar.setTitle(tag);
            }
            ArrayMap<String, String> postData = new ArrayMap<>();
            postData.put("user_name", Account.getInstance().getUserName());
            postData.put("tag", tag);
            postData.put("start", String.valueOf(start));
            postData.put("size", String.valueOf(pageSize));
            BaseAccountLogin.signParams(postData);
            httpsChannel.post(URL.appendURLParamNoSign(url), postData);
        }
    }

    /**
     * Only types 1 and 2 are parsed: type 1 reads the list under body.booklist_info along with
     * class_name, type 2 reads it straight from body. Any other type adds no items, though the
     * paging update below still runs.
     */
    private void parseBookLists(String json) {
        try {
            JSONObject pjo = new JSONObject(json);
            if (getIntent().getIntExtra("booklist_type", 0)
                == 1) {
                JSONObject mpjo = pjo.optJSONObject("body");
                className = mpjo.optString("class_name");
                JSONObject booklistInfo = mpjo.optJSONObject("booklist_info");
                // totalCount is replaced by each response, so the end check always uses the latest
                // total the server reported.
                totalCount = booklistInfo.optInt("total");
                JSONArray bookLists = booklistInfo.optJSONArray("book_lists");
                for (int j = 0; j < bookLists.length(); j++) {
                    JSONObject mjo = bookLists.optJSONObject(j);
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

                    JSONArray tagsArray = mjo.optJSONArray("tags") == null ? new JSONArray() : mjo.optJSONArray("tags");
                    // optJSONArray returns null when "tags" is missing; an empty array stands in
                    // then, so the entry is kept with no tags.
                    for (int k = 0; k < tagsArray.length(); k++) {
                        // Each tag is appended followed by the 、 separator; when any were appended
                        // the last character is cut below, so tags a and b give a、b.
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags + tagsArray.optString(k) + "、";
                    }
                    if (tagsArray.length() > 0) {
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0, mBookListChannelItemBean.tags.length() - 1);
                    }
                    // Duplicates by id are dropped here, so items can grow by fewer than pageSize
                    // even on a full page.
                    if (!itemIds.contains(mBookListChannelItemBean.id)) {
                        itemIds.add(mBookListChannelItemBean.id);
                        items.add(mBookListChannelItemBean);
                    }
                }
            } else if (getIntent().getIntExtra("booklist_type", 0)
                    == 2) {
                JSONObject bodyObj = pjo.optJSONObject("body");

                totalCount = bodyObj.optInt("total");
                JSONArray bookLists = bodyObj.optJSONArray("book_lists");
                for (int j = 0; j < bookLists.length(); j++) {
                    JSONObject mjo = bookLists.optJSONObject(j);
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

                    JSONArray tagsArray = mjo.optJSONArray("tags") == null ? new JSONArray() : mjo.optJSONArray("tags");
                    for (int k = 0; k < tagsArray.length(); k++) {
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags + tagsArray.optString(k) + "、";
                    }
                    if (tagsArray.length() > 0) {
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0, mBookListChannelItemBean.tags.length() - 1);
                    }
                    if (!itemIds.contains(mBookListChannelItemBean.id)) {
                        itemIds.add(mBookListChannelItemBean.id);
                        items.add(mBookListChannelItemBean);
                    }
                }
            }

            // Paging state and the adapter are updated on the UI thread, because the HTTP callback
            // may run elsewhere. The start offset advances here, even when the response held no
            // new items.
            getHandler().post(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // start is an item offset: it is sent as "start" and grows by pageSize each
                    // time. Example: with pageSize 10 it goes 1, 11, 21, and a total of 25 stops
                    // loading once start reaches 31.
                    start = start + pageSize;

                    if (start <= totalCount) {
                        loading = true;
                        loadMoreText.setText(getResources().getString(R.string.dealing_tip));
                        loadMoreProgress.setVisibility(View.VISIBLE);
                    } else {
                        loading = false;
                        loadMoreText.setText("END");
                        loadMoreProgress.setVisibility(View.GONE);

                        // With a single page or less the footer is removed outright instead of
                        // staying as an END row.
                        if (totalCount <= pageSize) {
                            listView.removeFooterView(footerView);
                        }
                    }
                    // 频道页需处理标题
                    if (!TextUtils.isEmpty(className)) {
                        mToolbar.setTitle(className);
                    }
                    // The adapter gets a fresh copy of the whole list on each page, which triggers
                    // notifyDataSetChanged.
                    if (adapter != null) {
                        adapter.setItems(items);
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            getHandler().post(showLoadError);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation is applied after super.finish so it replaces the default exit
        // transition.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4353:
                if (data != null) {
                    // An extra of -1, which is also the default when it is absent, leaves the
                    // matching count unchanged.
                    int collect = data.getIntExtra("collect", -1);
                    int doLike = data.getIntExtra("doLike", -1);
                    if (items != null) {
                        // The bean is looked up by the position saved at click time in the
                        // activity's list; since the adapter's copy shares the same beans,
                        // setItems below redraws the new counts.
                        BookListItemBean mBookListChannelItemBean = items.get(clickedPosition);
                        if (mBookListChannelItemBean != null && adapter != null) {
                            if (collect != -1) {
                                mBookListChannelItemBean.favNum = collect;
                            }
                            if (doLike != -1) {
                                mBookListChannelItemBean.like = doLike;
                            }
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
