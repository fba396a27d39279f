/*
 * Runs a book-list search screen. Typing in the input switches a suggestion list between saved
 * search history and live suggestions. Submitting a keyword, by the keyboard action, the search
 * button or a tapped history or suggestion row, resets paging and requests page 1 through
 * SearchHistoryManager. Each response is posted to the main thread and checked against the current
 * keyword and expected page. Its items are de-duplicated by id, appended to bookItems and drawn by
 * ResultAdapter. Scrolling to the end requests the next page while hasMore is true and nothing is
 * loading. setState toggles the result, error, empty and suggestion views. A result returned from
 * an opened row updates that row's favorite and like counts.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.booklist.PagedResult;
import app.booklist.SearchHistoryManager;
import app.model.Suggestion;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

public class ActivityBookListChannelSearch extends ActivityBase {
    /**
     * Sent as the page size of every request; the page numbers actually used come from the
     * server's currentPage and totalPage.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Screen states for setState. STATE_RESULTS also hides the soft keyboard, while
     * STATE_SUGGESTIONS and STATE_RESET touch only a few views and leave the rest as they were.
     */
    private static final int STATE_RESULTS = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_RESULTS_WITH_TITLE = 2;
    private static final int STATE_EMPTY = 3;
    private static final int STATE_SUGGESTIONS = 4;
    private static final int STATE_RESET = 5;

    /**
     * Trimmed keyword of the active search. Response handlers drop any reply whose key differs, so
     * a late reply for an earlier keyword never reaches the list.
     */
    private String keyword = "";

    /**
     * Bound to the main looper; search and suggestion callbacks post through it before touching
     * views or the item lists.
     */
    private Handler handler = null;

    /**
     * Footer row of the result list, holding the spinner part and the reconnect part; it is hidden
     * once the last page has loaded.
     */
    private View loadingFooter = null;

    private EditText searchInput = null;
    private View clearInputView;

    private AnimationDrawable loadingAnim = null;

    private View titleView;
    private View refreshView;
    private ListView resultList;
    private View resultRoot;
    private View errorView;
    private View emptyView;

    /**
     * Backs ResultAdapter in display order.
     */
    private ArrayList<BookListItemBean> bookItems = new ArrayList<BookListItemBean>();
    /**
     * Ids already in bookItems, so a book list returned on two pages is shown once; it is cleared
     * together with bookItems in resetResults.
     */
    private HashSet<String> bookIds = new HashSet<String>();

    /**
     * Last page applied, with 0 meaning none yet. Requests ask for page + 1, and replies for any
     * other page number are ignored.
     */
    private int page = 0;

    /**
     * Set from currentPage < totalPage after each page; the scroll listener loads more only while
     * it is true.
     */
    private boolean hasMore = true;

    /**
     * True from requestPage until the matching reply is handled, which keeps scrolling from
     * starting a second overlapping request.
     */
    private boolean loading = false;

    private BaseAdapter resultAdapter = new ResultAdapter();
    /**
     * Type passed to searchBookLists: 0 for typed searches, or a tapped suggestion's hits value.
     * Paging and the error refresh reuse it.
     */
    private int searchType = 0;

    /**
     * Shows historyAdapter while the input is empty and suggestAdapter otherwise; the row click
     * handler checks which one is set.
     */
    private ListView suggestList;
    private BookListSearchAdapter suggestAdapter;

    private final HistoryAdapter historyAdapter = new HistoryAdapter();

    /**
     * Replaced from SearchHistoryManager after every clear or delete; HistoryAdapter reads this
     * field on each call, so it sees the new list.
     */
    private LinkedList<String> historyList = new LinkedList<String>();
    private TextView clearHistoryView;

    private String searchSource = "sousuoci"; //输入词 --- sousuoci, 历史词 --- lishici ,联想词 --- houxuanci

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        resultAdapter = new ResultAdapter();
        suggestAdapter = new BookListSearchAdapter(this);
        // The layout must be set before initViews, which finds all views by id.
        setContentView(R.layout.book_list_channel_search_view);

        // Gives the decor view's first child the common window background; any failure, such as a
        // missing child, is swallowed so the screen still opens.
        try {
            ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
            View rootContainer = decorView.getChildAt(0);
            rootContainer
                    .setBackgroundResource(R.drawable.drawable_common_window_background);
        } catch (Throwable e) {
        }
        initViews();
    }

    @Override
    public void onBackPressed() {
        // Back and toolbar navigation both go through exit, so they share finish's no-animation
        // transition.
        exit();
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        clearInputView = findViewById(R.id.book_list__search_book_result_view__clear_view);
        clearInputView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        // Inflated without a parent because addFooterView attaches it to the list later.
        loadingFooter = LayoutInflater.from(this).inflate(
                R.layout.online_loading_prompt_view, null);
        // The spinner image's background is an AnimationDrawable that the show and hide loading
        // helpers start and stop.
        loadingAnim = (AnimationDrawable) loadingFooter.findViewById(
                R.id.online_loading_prompt_view__image).getBackground();
        // The reconnect part is visible only after a failed or empty page load; tapping it retries
        // through footerClickListener.
        reconnectView = (LinearLayout) loadingFooter.findViewById(R.id.reConnection);
        reconnectView.setOnClickListener(footerClickListener);

        searchInput = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action submits; other actions return false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String key = searchInput.getText().toString();
                    search(key);
                    return true;
                }
                return false;
            }
        });

        View searchView = findViewById(R.id.book_list__search_book_result_view__search_view);
        searchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = searchInput.getText().toString();
                search(key);
            }
        });

        titleView = findViewById(R.id.book_list__search_book_result_view__search_title);
        TextView titleLeftView = (TextView) titleView.findViewById(
                R.id.common_left_title_tv);
        titleLeftView.setText(R.string.book_list__search_book__result_title);

        resultRoot = findViewById(R.id.book_list__search_book_result_view__result_root);
        resultList = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
        // Registers scrollListener, which drives paging, on the result list.
        APP.setPauseOnScrollListener(resultList, scrollListener);
        // The footer is added before setAdapter, which older Android versions require for
        // addFooterView.
        resultList.addFooterView(loadingFooter);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // Rows handle their own clicks through the listener set in ResultAdapter.getView.
                if (position >= resultList.getAdapter().getCount()) {
                    return;
                }
            }
        });

        // Loaded once here; it is shown while the input is empty.
        historyList = SearchHistoryManager.getInstance().getHistory();
        suggestList = (ListView) findViewById(
                R.id.book_list__search_book_result_view__suggest_list);
        suggestList.setAdapter(historyAdapter);
        suggestList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                // The search text comes from the row view's tag, which HistoryAdapter sets to the
                // row's history entry.
                final String key = (String) view.getTag();
                if (!TextUtils.isEmpty(key)) {
                    // A tapped row defaults to type 0 and source "lishici". Only when
                    // suggestAdapter is showing and the item is a Suggestion do the type become
                    // its hits and the source "houxuanci".
                    int type = 0;
                    searchSource = "lishici";
                    if (suggestList.getAdapter() == suggestAdapter) {
                        Object object = suggestAdapter.getItem(position);
                        if (object instanceof Suggestion) {
                            type = ((Suggestion) object).hits;
                            searchSource = "houxuanci";
                        }
                    }
                    // Setting the text fires textWatcher first. startSearch runs afterwards, so
                    // its STATE_RESULTS replaces any suggestion state the watcher set.
                    searchInput.setText(key);
                    searchInput.setSelection(key.length());
                    startSearch((String) view.getTag(), type);
                }
            }
        });

        clearHistoryView = (TextView) findViewById(R.id.searching_view__clear_history_view);

        // The clear-history button gets a framed round rect in the accent color, and a pressed
        // variant, combined into a state drawable.
        RoundRectDrawable normalLabelbg = new RoundRectDrawable(0);
        normalLabelbg.setHasFrame(true);
        normalLabelbg.setFrameColor(getResources().getColor(R.color.color_common_text_accent));
        RoundRectDrawable pressedLabelbg = new RoundRectDrawable(0);
        pressedLabelbg.setHasFrame(true);
        pressedLabelbg.setFrameColor(getResources().getColor(R.color.color_common_text_accent_pressed));
        clearHistoryView.setBackgroundDrawable(Util.getStateDrawable(normalLabelbg, pressedLabelbg));

        clearHistoryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After clearing, history is reread and the button stays visible only if entries
                // remain. The clear event is sent only when the list came back empty.
                SearchHistoryManager.getInstance().clearHistory();
                historyList = SearchHistoryManager.getInstance().getHistory();
                historyAdapter.notifyDataSetChanged();
                if (historyList.size() > 0) {
                    clearHistoryView.setVisibility(View.VISIBLE);
                } else {
                    clearHistoryView.setVisibility(View.GONE);
                    BEvent.event("bklist_historyClear");
                }
            }
        });
        // Initial visibility of the clear-history button follows whether any history exists.
        if (historyList.size() > 0) {
            clearHistoryView.setVisibility(View.VISIBLE);
        } else {
            clearHistoryView.setVisibility(View.GONE);
        }

        errorView = findViewById(R.id.book_list__search_book_result_view__error);
        refreshView = errorView.findViewById(R.id.online_general_error_view__refresh);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying after a first-page error repeats the last keyword and type; startSearch
                // resets paging and records history and the search event again.
                startSearch(keyword, searchType);
            }
        });
        emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.book_list_channel_search_title);
    }

    @Override
    public void onNavigationClick(View view) {
        exit();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // ///////////////////////////// 分页加载更多 ///////////////////////////////
    private LinearLayout reconnectView;

    /**
     * Pages the result list forward when its end comes into view.
     */
    private OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view,
                             int firstVisibleItem,
                             int visibleItemCount,
                             int totalItemCount) {
            // Fires when the last visible position is the last item, footer included. Example: 20
            // items plus the footer give 21; with first 14 and 7 visible, 14 + 7 = 21 triggers.
            if (firstVisibleItem + visibleItemCount == totalItemCount &&
                    totalItemCount > 0) {
                if (hasMore) {
                    // Scrolling does not load while a request is in flight or while the reconnect
                    // view shows after a failure; the user must tap retry instead.
                    if (loading == false
                            && reconnectView.getVisibility() == View.GONE) {
                        // Keeps the list positioned at its last visible row while the next page
                        // loads.
                        resultList.setSelection(resultList.getLastVisiblePosition());
                        loadMore();
                    }
                }
            }
        }
    };

    private OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the reconnect part of the footer retries a page load.
            if (v == reconnectView) {
                loadMore();
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (clearInputView != null) {
                if (suggestAdapter != null) {
                    // Suggestions are emptied on every change, so rows for the old text never mix
                    // with rows for the new text.
                    suggestAdapter.clear();
                }
                // Empty input restores history and hides the clear-input icon. INVISIBLE keeps its
                // layout space. The clear-history button shows only if the suggestion list is
                // actually on screen.
                if (s.length() == 0) {
                    suggestList.setAdapter(historyAdapter);
                    historyAdapter.notifyDataSetChanged();
                    // hide clear input view
                    clearInputView.setVisibility(View.INVISIBLE);
                    setState(STATE_RESET);
                    if (suggestList.isShown()) {
                        clearHistoryView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        clearHistoryView.setVisibility(View.GONE);
                    }
                } else {
                    // Local history matches for the text appear at once through setHistories.
                    // Remote suggestions are fetched only while the input has focus, so text set
                    // without focus leaves the current view as it is.
                    clearHistoryView.setVisibility(View.GONE);
                    suggestList.setAdapter(suggestAdapter);
                    suggestAdapter.setHistories(
                            searchInput.getText().toString(),
                            SearchHistoryManager.getInstance().searchHistory(s.toString()));
                    if (searchInput.isFocused()) {
                        // show suggest list
                        setState(STATE_SUGGESTIONS);
                        SearchHistoryManager.getInstance().fetchSuggestions(
                                s.toString(),
                                new SearchHistoryManager.SuggestionListener() {

                                    @Override
                                    public void onSuccess(final String key,
                                                          final Suggestion[] suggestions) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Replies for text the user has since changed are
                                                // dropped; the comparison ignores case. Example:
                                                // typing "ab" then "abc" discards a late reply for
                                                // "ab".
                                                if (!key.equalsIgnoreCase(searchInput.getText().toString())) {
                                                    return;
                                                }
                                                // update suggest adapter
                                                suggestAdapter.setSuggestions(
                                                        key,
                                                        suggestions);
                                            }
                                        });
                                    }

                                    // Suggestion errors are ignored; the local history matches
                                    // stay shown.
                                    @Override
                                    public void onError(int code, String message) {
                                    }
                                });

                    }

                    clearInputView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Central switch of view visibility for the screen states; each case sets the views it cares
     * about.
     */
    private void setState(int state) {
        switch (state) {
            // A failed first page shows only the error view inside the result area.
            case STATE_ERROR:
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                resultList.setVisibility(View.GONE);
                suggestList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            // Results without the count title; used while the first page is loading.
            case STATE_RESULTS:
                UiUtil.hideVirtualKeyboard(this, searchInput);
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
                suggestList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_RESULTS_WITH_TITLE:
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.VISIBLE);
                suggestList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            // Empty search keeps the title, which then shows a count of 0, and shows the empty
            // view.
            case STATE_EMPTY:
                resultRoot.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                suggestList.setVisibility(View.GONE);
                break;
            // Hides the whole result area and leaves the views inside it unchanged for when it
            // returns.
            case STATE_SUGGESTIONS:
                resultRoot.setVisibility(View.GONE);
                suggestList.setVisibility(View.VISIBLE);
                break;
            // Shows the result area again; the suggestion list is hidden only when results exist,
            // otherwise it keeps its current visibility.
            case STATE_RESET:
                resultRoot.setVisibility(View.VISIBLE);
                if (bookItems != null && bookItems.size() > 0) {
                    suggestList.setVisibility(View.GONE);
                }
                break;
        }
    }

    // /////////////////////// 分页数据处理 ///////////////////////////
    private void loadMore() {

        showLoadingIndicator();
        requestPage();
    }

    private void requestPage() {
        // Set before the request so scroll events during the call cannot start another.
        loading = true;

        // Asks for the page after the last applied one; after page 2 has loaded this requests page
        // 3.
        SearchHistoryManager.getInstance().searchBookLists(
                keyword,
                searchType,
                page + 1,
                PAGE_SIZE,
                new SearchHistoryManager.BookListSearchListener() {
                    @Override
                    public void onSuccess(final String key,
                                          final int page,
                                          final PagedResult<BookListItemBean[]> result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Drops replies for a previous keyword or for a page other than
                                // the one this screen expects next.
                                if (!keyword.equals(key)) {
                                    return;
                                }
                                if (ActivityBookListChannelSearch.this.page + 1 != page) {
                                    return;
                                }
                                loading = false;

                                loadingAnim.stop();
                                // An empty reply on the first page shows the empty state with
                                // count 0. On later pages it switches the footer to the retry
                                // view.
                                if (result == null || result.data.length == 0) {
                                    if (ActivityBookListChannelSearch.this.page == 0) {
                                        TextView tv = (TextView) titleView
                                                .findViewById(R.id.common_right_content_tv);
                                        String format = getString(R.string.booklist_search_title_count);
                                        tv.setText(String.format(format, 0));
                                        setState(STATE_EMPTY);
                                    } else {
                                        hideLoadingIndicator();
                                    }
                                    return;
                                }

                                // The title shows the server's total record count, not the number
                                // of items loaded so far.
                                TextView tv = (TextView) titleView
                                        .findViewById(R.id.common_right_content_tv);
                                String format = getString(R.string.booklist_search_title_count);
                                tv.setText(String.format(format, result.totalRecord));
                                setState(STATE_RESULTS_WITH_TITLE);

                                // Adopts the server's page number. Example: currentPage 2 of
                                // totalPage 3 keeps hasMore true, while 3 of 3 sets it false and
                                // hides the footer.
                                ActivityBookListChannelSearch.this.page = result.currentPage;
                                hasMore = result.currentPage < result.totalPage;
                                // Items whose id is already present are skipped, so overlapping
                                // pages add nothing twice.
                                for (BookListItemBean book : result.data) {
                                    if (!bookIds.contains(book.id)) {
                                        bookIds.add(book.id);
                                        bookItems.add(book);
                                    }
                                }

                                if (!hasMore) {
                                    loadingFooter.setVisibility(View.GONE);
                                }

                                resultAdapter.notifyDataSetChanged();
                            }
                        });

                    }

                    @Override
                    public void onError(final String key, final int page) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!keyword.equals(key)) {
                                    return;
                                }
                                if (ActivityBookListChannelSearch.this.page + 1 != page) {
                                    return;
                                }
                                loading = false;
                                hideLoadingIndicator();
                                if (ActivityBookListChannelSearch.this.page == 0) {
                                    setState(STATE_ERROR);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Draws bookItems. The count excludes the footer, which the ListView adds on its own.
     */
    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bookItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end return null instead of throwing.
            if (position >= bookItems.size())
                return null;
            return bookItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, with the ViewHolder kept as the row view's tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookListItemBean mBookListChannelItemBean = bookItems.get(position);
            final ViewHolder holder;
            View view = convertView;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(ActivityBookListChannelSearch.this,
                        R.layout.booklist_channel_item, null);
                holder.cover = (ImageView) view.findViewById(R.id.booklist_pic_bg);

                holder.titleLayout = view.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) view.findViewById(R.id.booklist_title_name);
                holder.titleMore = (TextView) view.findViewById(R.id.booklist_title_more);
                holder.iconView = (BookListChannelIconView) view.findViewById(R.id.booklist_pic);

                holder.itemText = (BookListItemTextView) view
                        .findViewById(R.id.booklist_item_textview);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.bean = mBookListChannelItemBean;
            // Search results never show the per-item title bar.
            holder.titleLayout.setVisibility(View.GONE);
            // A placeholder background is chosen from the row position by
            // ActivityBookListChannel.getIconBackground.
            holder.cover
                    .setImageResource(ActivityBookListChannel
                            .getIconBackground(position));
            // Cache key derived from the cover URL. It is stored on the holder so an async image
            // reply can check that the row still shows the same cover.
            holder.picKey = FileDownloadConfig.getDownloadFullIconPathHashCode(mBookListChannelItemBean.cover);
            Bitmap bmp = VolleyLoader.getInstance().getCachedBitmap(
                    holder.picKey,
                    ActivityBookListChannel.ITEM_WIDTH,
                    ActivityBookListChannel.ITEM_HEIGHT);
            // A valid cached bitmap is drawn directly. Otherwise the icon is reset and the image
            // is requested. The reply is applied only if its cache key still equals the holder's
            // picKey, because a recycled row may by then show another book list.
            if (BitmapUtil.isInvalid(bmp)) {
                holder.iconView.reset();
                VolleyLoader.getInstance().get(
                        mBookListChannelItemBean.cover,
                        holder.picKey,
                        new ImageListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }

                            @Override
                            public void onResponse(ImageContainer response,
                                                   boolean isImmediate) {
                                if (!BitmapUtil.isInvalid(response.mBitmap) &&
                                        response.mCacheKey.equals(holder.picKey)) {
                                    holder.iconView.setBitmapAnim(response.mBitmap);
                                    holder.iconView.postInvalidate();
                                }
                            }
                        }, ActivityBookListChannel.ITEM_WIDTH,
                        ActivityBookListChannel.ITEM_HEIGHT);
            } else {
                holder.iconView.setBitmap(bmp);
            }

            // Builds the text fields: tags get a label prefix, the book count a "本" suffix and the
            // user level an "LV" prefix.
            holder.itemText.setText(mBookListChannelItemBean.name,
                    mBookListChannelItemBean.description,
                    "标签：" + mBookListChannelItemBean.tags,
                    mBookListChannelItemBean.userName, mBookListChannelItemBean.count + "本",
                    "LV" + mBookListChannelItemBean.userLevel,
                    String.valueOf(mBookListChannelItemBean.favNum),
                    String.valueOf(mBookListChannelItemBean.like));
            // A click records clickedPosition for onActivityResult, opens the book list for a
            // result and logs the position and id. Any exception just ends the click.
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final ViewHolder holder = (ViewHolder) v.getTag();
                    try {
                        clickedPosition = position;
                        BookListNavigator.openOnlineBookListForResult(
                                ActivityBookListChannelSearch.this,
                                holder.bean.id);
                        ArrayMap<String, String> mMap = new ArrayMap<String, String>();
                        mMap.put("pos", String.valueOf(position));
                        mMap.put("bklist", holder.bean.id);
                        BEvent.event("searchresult_view", mMap);
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            return view;
        }
    }

    /**
     * Per-row cache of child views, plus the bean and image key the row currently shows.
     */
    private static class ViewHolder {
        private ImageView cover;
        private BookListChannelIconView iconView;
        private TextView titleName;
        private TextView titleMore;
        private View titleLayout;
        private BookListItemTextView itemText;
        private BookListItemBean bean;
        private String picKey;
    }

    /**
     * Typed searches always use type 0 and source "sousuoci".
     */
    private void search(String key) {
        searchSource = "sousuoci";
        startSearch(key, 0);
    }

    private void startSearch(String key, int type) {
        // A null or whitespace-only key only shows a toast and leaves the current results and
        // state as they were.
        if (key == null) {
            APP.showToast(getString(R.string.book_list_general__input_null));
        } else {
            String strKey = key.trim();
            if (TextUtils.isEmpty(strKey)) {
                APP.showToast(getString(R.string.book_list_general__input_null));
            } else {
                // Paging is reset before the keyword changes. The footer is shown again because
                // the previous search may have hidden it. notifyDataSetChanged empties the visible
                // list before page 1 is requested.
                resetResults();
                keyword = strKey;
                searchType = type;
                loadingFooter.setVisibility(View.VISIBLE);
                setState(STATE_RESULTS);
                resultAdapter.notifyDataSetChanged();
                showLoadingIndicator();
                requestPage();
                // History is recorded, and the search event logged, only for a non-empty trimmed
                // key.
                SearchHistoryManager.getInstance().addHistory(strKey);

                ArrayMap<String, String> mMap = new ArrayMap<String, String>();
                mMap.put("src", searchSource);
                mMap.put("word", strKey);
                BEvent.event("bklist_searchSrc", mMap);
            }
        }
    }

    /**
     * Restores first-page paging state; it is called only from startSearch before a new keyword is
     * set.
     */
    private void resetResults() {
        bookItems.clear();
        bookIds.clear();
        page = 0;
        hasMore = true;
        loading = false;
    }

    // 显示进度条,“加载中”
    private void showLoadingIndicator() {
        // Runs immediately on the calling thread, unlike hideLoadingIndicator, which applies its
        // change on a later pass of the main looper.
        loadingAnim.start();
        loadingFooter.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reconnectView.setVisibility(View.GONE);
    }

    // 隐藏进度提示,显示可点击的”重新加载“
    private void hideLoadingIndicator() {
        // Posted, so the retry footer appears after any code that follows the call in the current
        // handler pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnim.stop();
                loadingFooter.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reconnectView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void exit() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Zero enter and exit animations, so the screen closes without a transition.
        Util.overridePendingTransition(this, 0, 0);
    }

    /**
     * Index of the last tapped result row; onActivityResult updates that item.
     */
    private int clickedPosition;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Extras default to -1 when absent, so only the values supplied overwrite favNum or
            // like. The size check skips the update when the list has since shrunk below the
            // stored position.
            case 4353:
                if (data != null) {
                    int collect = data.getIntExtra("collect", -1);
                    int doLike = data.getIntExtra("doLike", -1);
                    if (bookItems != null && bookItems.size() > clickedPosition) {
                        BookListItemBean mBookListChannelItemBean = bookItems.get(clickedPosition);
                        if (mBookListChannelItemBean != null && resultAdapter != null) {
                            if (collect != -1) {
                                mBookListChannelItemBean.favNum = collect;
                            }
                            if (doLike != -1) {
                                mBookListChannelItemBean.like = doLike;
                            }
                            resultAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows search history. Every call reads the historyList field, so replacing that field and
     * notifying refreshes the list.
     */
    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(ActivityBookListChannelSearch.this,
                        R.layout.searching_view__content_item_view,
                        null);
            }
            TextView titleView = (TextView) view
                    .findViewById(R.id.searching_view__content_item_view__title);
            titleView.setText(historyList.get(position));
            Drawable d = getResources().getDrawable(
                    R.drawable.searching_view__content_item_view__history_icon);
            titleView.setCompoundDrawablesWithIntrinsicBounds(d,
                    null, null, null);
            ImageView delView = (ImageView) view
                    .findViewById(R.id.searching_view__content_item_view__delete);
            delView.setVisibility(View.VISIBLE);
            // The delete icon carries its row position. A tap removes that index from the manager,
            // rereads history, updates the clear button and redraws.
            delView.setTag(position);
            delView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    SearchHistoryManager.getInstance().removeHistory(position);
                    historyList = SearchHistoryManager.getInstance().getHistory();
                    if (historyList.size() > 0) {
                        clearHistoryView.setVisibility(View.VISIBLE);
                    } else {
                        clearHistoryView.setVisibility(View.GONE);
                    }
                    HistoryAdapter.this.notifyDataSetChanged();
                }
            });
            // The row tag is the history string, which the suggestion list's click handler reads
            // as the search key.
            view.setTag(historyList.get(position));
            return view;
        }
    }
}
