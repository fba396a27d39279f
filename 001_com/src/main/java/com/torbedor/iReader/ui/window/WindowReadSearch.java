/*
 * Runs the in-book search panel. A keyword comes from the edit box through the search button, the
 * keyboard's search action or a hardware Enter, and goes to searchListener as type 1. Scrolling to
 * the bottom or top of the results asks for more as type 2 or 3, starting from the last or first
 * item's stored positions. Results live in the SearchResultData taken from the searcher, which the
 * adapter reads directly; the searcher reports back through onSearchStart, onSearchChange,
 * onSearchEnd and onSearchOK. build must run before any method that touches the views, and the
 * footer row shows that more results may follow in the current direction.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.ISearcher;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.SearchListView;
import com.torbedor.iReader.read.Search.SearchResultData;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.ui.extension.pop.item.SearchStartListener;
import com.torbedor.iReader.ui.extension.view.SearchTextView;

public class WindowReadSearch extends AbsWindow {


    private EditText searchEdit;
    private ImageView clearButton;
    private View searchButton;

    private SearchListView resultList;
    private View footerView;
    private View emptyView;
    private TextView initPrompt;
    private TextView promptView;

    private ZYToolbar toolbar;

    /**
     * Set true when this window starts a search or onSearchStart is called, and false in
     * onSearchOK or when onSearchEnd finishes a direction; while true, scrolling to either edge
     * starts no new search.
     */
    private boolean searchInProgress;
    /**
     * Only the first constructor sets this and searchResultData; the other two leave both null, so
     * methods that call searcher directly need a window made with the first one.
     */
    private ISearcher searcher;
    public SearchBaseAdapter mSearchBaseAdapter;
    /**
     * Shared with the searcher: it holds the results, keyword, saved position and the searchFirst,
     * searchEnd and needSetSearchEnd flags, and the adapter reads it live, so new rows appear once
     * onSearchChange notifies.
     */
    private SearchResultData searchResultData;

    public WindowReadSearch(Context context, ISearcher searcher) {
        super(context);
        this.searcher = searcher;
        mSearchBaseAdapter = new SearchBaseAdapter();
        searchResultData = this.searcher.getSearchResultData();
    }

    public WindowReadSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchBaseAdapter = new SearchBaseAdapter();
    }

    public WindowReadSearch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSearchBaseAdapter = new SearchBaseAdapter();
    }

    /**
     * Restores a previous search from searchResultData. The keyword is put back only when results
     * exist: keyword "foo" with size 0 leaves the box empty. Needs build to have run.
     */
    public void loadSearchRecord() {
        int position = 0;
        String keywords = "";
        if (searchResultData != null) {
            position = searchResultData.getPosition();
            if (searchResultData.getKeywords() == null || searchResultData.getSize() == 0) {
                keywords = "";
            } else {
                keywords = searchResultData.getKeywords();
            }
        }
	    /*
		 * 设置edit历史所搜内容
		 */
        searchEdit.setText(keywords);
	    /*
		 *如果搜索完毕，则不显示footview
		 */
        if (!isSearchEnd() && resultList.getFooterViewsCount() == 0) {
            resultList.addFooterView(footerView, null, true);
        }
        resultList.setAdapter(mSearchBaseAdapter);
        resultList.requestFocus();
        if (!TextUtils.isEmpty(keywords)) {
            searchEdit.setSelection(keywords.length());
        }
	    /*
		 * 设置listview历史position和visible
		 */
        if (mSearchBaseAdapter.getCount() > 0 && resultList.getVisibility() == View.INVISIBLE) {
            initPrompt.setVisibility(View.GONE);
            emptyView.setVisibility(View.INVISIBLE);
            resultList.setVisibility(View.VISIBLE);
            resultList.setSelection(position);
        }
    }

    /**
     * 开始执行查找
     */
    public void onStartInit() {
        // Readies the UI for a new keyword search: it hides both prompts, ensures the footer and
        // shows the list. The type 1 search calls it before resetting the searcher.
        if (initPrompt.getVisibility() == View.VISIBLE) {
            initPrompt.setVisibility(View.GONE);
        }
        if (emptyView.getVisibility() == View.VISIBLE) {
            emptyView.setVisibility(View.INVISIBLE);
        }
        if (mSearchBaseAdapter == null) {
            mSearchBaseAdapter = new SearchBaseAdapter();
        }
        if (resultList.getFooterViewsCount() == 0) {
            resultList.addFooterView(footerView, null, true);
        }
        resultList.setAdapter(mSearchBaseAdapter);
        resultList.setVisibility(View.VISIBLE);
    }

    public void hideInput() {
        UiUtil.hideVirtualKeyboard(getContext(), searchEdit);
        if (searchEdit.getVisibility() == VISIBLE && searchEdit.isFocused()) {
            searchEdit.clearFocus();
        }
    }

    /**
     * 搜索结束回调，结果在UI线程中处理
     *
     * @param findItem 是否找到结果
     */
    public synchronized void onSearchEnd(final boolean findItem) {
        // The callback may come off the UI thread, so the work is posted to the main looper;
        // searchResultData is read when the runnable runs, not when onSearchEnd is called.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() { //ui线程
                int searchCount = searchResultData.getSize();

                // A flag 1 pass that ended with fewer than 20 hits, the list not at its bottom,
                // the start not yet reached and the searcher idle keeps searching with direction
                // false. Example: 5 hits → needSetSearchEnd is set and searchMore runs from item
                // 0's start position, like an upward slide; when that later ends as flag 2,
                // finishSearchFooter drops the footer.
                if (searcher.getSearchFlag() == 1
                	&& !searchResultData.isSearchFirst() && searchCount < 20 && !resultList.isAtBottom() 
                    && !searcher.isSearching()) {
                    /*
                     * 不足20条且未滚动到底部时，继续向上搜索
                     */
                    searchResultData.setNeedSetSearchEnd(true);
                    if (searchCount > 0 && searchResultData.getItem(0) != null) {//已找到
                        String position = searchResultData.getItem(0).mSearchPositionS;
                        // With no hit yet there is no item to continue from, so the search
                        // restarts from the current position with the stored keyword and direction
                        // false.
                        searcher.searchMore(position, false);
                    } else {
                        searcher.searchFromCurrentPosition(searchResultData.getKeywords(), false);
                    }
                } else {// 当前方向找完

                    // Read from searchResultData, which searchKeywords updates only for non-blank
                    // input.
                    String keywords = getKeywords();// 搜索的关键字
                    // The empty view is shown only when this pass found nothing, no earlier result
                    // is listed and a keyword exists, so a blank query never shows the no-result prompt.
                    if (!findItem && searchCount == 0 && !TextUtils.isEmpty(keywords)) {
                        // 没有搜索结果
                        resultList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        String format = APP.getString(R.string.search_keywords_null);
                        String str = String.format(format, keywords);
                        promptView.setText(str);
                    }

                    // Flag 1 ending sets searchEnd, which stops the bottom-scroll trigger in
                    // onScroll; flag 2 ending sets searchFirst, which stops the top-scroll
                    // trigger.
                    if (searcher.getSearchFlag() == 1) {
                        if (resultList.getFooterViewsCount() > 0) {
                            resultList.removeFooterView(footerView);
                        }
                        setSearchEnd(true);
                    } else if (searcher.getSearchFlag() == 2) {
                        setSearchFirst(true);
                        finishSearchFooter();
                    }

                    // Cleared so scroll triggers may fire again, though the ends marked above stay
                    // blocked.
                    searchInProgress = false;
                    APP.showToast(R.string.search_end);
                }
            }
        });


    }

    /**
     * 搜索数据变化后刷新列表，向上搜索时保持当前选中项的位置
     */
    public synchronized void onSearchChange() {
        // For flag 2 the item held by the list's selection is looked up again in the changed data
        // and reselected, keeping the view on it; any lookup value not above 0 selects row 0.
        mSearchBaseAdapter.notifyDataSetChanged();
        if (searcher.getSearchFlag() == 2) {
            Object item = resultList.getSelection();
            int positionOfItem = mSearchBaseAdapter.getPositionOfItem(item);
            resultList.setSelection(positionOfItem > 0 ? positionOfItem : 0);
        }
    }

    public void onSearchStart() {
        searchInProgress = true;
    }

    public void onSearchOK() {
        searchInProgress = false;
        // Drops the footer only if onSearchEnd's continuation branch set needSetSearchEnd.
        finishSearchFooter();

    }

    /**
     * Gives the first visible row index, the kind of index loadSearchRecord passes to
     * setSelection.
     */
    public int getSelect() {
        return resultList.getFirstVisiblePosition();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        resultList.setOnItemClickListener(listener);
    }

    @Override
    @SuppressLint("InflateParams")
    public void build(int style) {
        // Every view field is assigned here or in initSearchViews, so no other method may run
        // before build.
        super.build(style);
        enableAnimation();

        // With a non-null parent, inflate attaches the layout to this window and returns this
        // window.
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_read_search_list, this);
        root.setBackgroundColor(getResources().getColor(R.color.color_common_window_background));
        View rootView = root.findViewById(R.id.search_root);
        if (DisplayUtil.isFullScreen) {
        }
        rootView.setPadding(0, 0, 0, 0);
        initSearchViews();

        // Looked up after initSearchViews, which does not use the list.
        resultList = (SearchListView) root.findViewById(R.id.reading__search_text_view__result);

        // Inflated without a parent; loadSearchRecord and onStartInit attach it to the list when
        // needed.
        footerView = mInflater.inflate(R.layout.pop_read_search_list_footer, null);
        // Hidden until a search starts or a restored record has rows; loadSearchRecord checks for
        // this INVISIBLE state.
        resultList.setVisibility(View.INVISIBLE);
        resultList.setOnScrollListener(scrollListener);
        resultList.setSearchListViewListener(listViewListener);
        FrameLayout toolbarLayout = (FrameLayout) root.findViewById(R.id.toolbar_framelayout);
        // Safe inset values at index 0 and 2 become left and right padding, and the navigation bar
        // height the bottom.
        toolbarLayout.setPadding(DisplayUtil.getSafeInsets()[0], 0, DisplayUtil.getSafeInsets()[2], Util.getNavigationBarHeight(getContext()));

        initPrompt = (TextView) root.findViewById(R.id.tv_init_prompt);
        emptyView = root.findViewById(R.id.llNotResult);
        promptView = (TextView) emptyView.findViewById(R.id.tv_prompt);

        if (DisplayUtil.isFullScreen && !mIsScreenPortrait) {//横向全面屏左右内边距
            resultList.setPadding(DisplayUtil.getSafeInsets()[0], 0, DisplayUtil.getSafeInsets()[2], 0);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isMultiWindowMode) {
        // In multi-window mode outside the bottom pane, the toolbar grows by the status bar height
        // and is padded down by it; otherwise it uses the plain title bar height.
        ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();

        if (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom) {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height) + Util.getStatusBarHeight();
            toolbar.setPadding(0, Util.getStatusBarHeight(), 0, 0);
        } else {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
            toolbar.setPadding(0, 0, 0, 0);
        }
        toolbar.setLayoutParams(layoutParams);
        toolbar.invalidate();
        // Uses the passed mode, not APP.isInMultiWindowMode: outside the bottom pane in
        // multi-window mode the list has no bottom padding, otherwise it is padded by the
        // navigation bar height.
        if (isMultiWindowMode && !APP.isInMultiWindowBottom) {
            resultList.setPadding(resultList.getPaddingLeft(), resultList.getPaddingTop(), resultList.getPaddingRight(), 0);
        } else {
            resultList.setPadding(resultList.getPaddingLeft(), resultList.getPaddingTop(), resultList.getPaddingRight(), DeviceInfor.getNavigationBarHeight(APP.getCurrActivity()));
        }

    }

    @Override
    public void onEnterAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
        startAnimation(animation);
    }

    @Override
    public void onCloseAnimation() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
        // mAnimationListener is attached only to the exit animation.
        animation.setAnimationListener(mAnimationListener);
        startAnimation(animation);
    }

    @Override
    protected boolean contains(float x, float y) {
        // Reports every point as inside this window.
        return true;
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any drag or fling lowers the keyboard.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                hideInput();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            View firstChild = resultList.getChildAt(0);

            // Fires when the last row is visible, the end is not reached, nothing is searching and
            // the list is not empty. Example: first 10 + visible 5 == total 15. The total includes
            // the footer, but the item sent on is the last adapter row.
            if (firstVisibleItem + visibleItemCount == totalItemCount && !isSearchEnd()
                    && !searcher.isSearching() && !searchInProgress && totalItemCount != 0
                ) {
                resultList.setSelection(resultList.getLastVisiblePosition());

                // 滑到底部时从最后一条继续向下搜索
                Object lastItem = mSearchBaseAdapter.getItem(mSearchBaseAdapter.getCount() - 1);
                if (searchListener != null && lastItem != null) {
                    searchListener.onStartSearch(2, lastItem);
                }
            } else if (firstVisibleItem == 0 && firstChild != null && firstChild.getTop() == getPaddingTop()
                    && !isSearchFirst() && !searchInProgress) {

                Object firstItem = mSearchBaseAdapter.getItem(0);
                resultList.setSelection(firstItem);
                if (searchListener != null && firstItem != null) {
                    searchListener.onStartSearch(3, firstItem);
                }
            }
        }
    };

    private SearchListView.ScrollListener listViewListener = new SearchListView.ScrollListener() {
        // Both callbacks do nothing; paging is driven by scrollListener.
        @Override
        public void onLoadForward() {

        }

        @Override
        public void onLoadBack() {

        }
    };

    /**
     * Reads searchResultData on every call, so notifyDataSetChanged is enough after the searcher
     * changes it.
     */
    public class SearchBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchResultData == null ? 0 : searchResultData.getSize();
        }

        @Override
        public synchronized Object getItem(int position) {
            if (searchResultData == null) {
                return 0;
            } else {
                int count = getCount();

                // Positions outside 0 to count-1 give null, which getView and onScroll check
                // before using the item.
                return (position < count && position >= 0) ? searchResultData.getItem(position) : null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // For a null item the convertView is returned as given.
            SearchItem item = (SearchItem) getItem(position);
            if (item != null) {
                SearchTextView summaryView;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.pop_read_search_list_item, null);
                    summaryView = (SearchTextView) convertView.findViewById(R.id.search_content_id);
                } else {
                    // Recycled rows keep their SearchTextView in the tag, which is set again below
                    // on every bind.
                    summaryView = (SearchTextView) convertView.getTag();
                }

                // The summary is shown against the keyword currently in searchResultData, so rows
                // follow a changed keyword when rebound.
                summaryView.setSearchKeyWords(item.mSearchSummary, getKeywords());
                convertView.setTag(summaryView);
            }

            return convertView;
        }

        // 返回某个搜索项在结果数据中的位置
        int getPositionOfItem(Object o) {
            return searchResultData == null ? 0 : searchResultData.getPositionByItem(o);
        }
    }

    /**
     * Acts only when needSetSearchEnd is set and a footer exists, then clears the flag so it runs
     * once; the jump to the last row is posted to run after the current message.
     */
    private void finishSearchFooter() {

        if (searchResultData.isNeedSetSearchEnd() && resultList.getFooterViewsCount() > 0) {
            resultList.removeFooterView(footerView);
            searchResultData.setNeedSetSearchEnd(false);
            new Handler(getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() { //ui线程
                    resultList.setSelection(searchResultData.getSize() - 1);
                }
            });
        }
    }

    private boolean isSearchFirst() {
        return searchResultData != null && searchResultData.isSearchFirst();
    }

    private void setSearchFirst(boolean isFrist) {
        if (searchResultData != null) {
            searchResultData.setSearchFirst(isFrist);
        }

    }

    private boolean isSearchEnd() {
        return searchResultData != null && searchResultData.isSearchEnd();
    }

    private void setSearchEnd(boolean isEnd) {
        if (searchResultData != null) {
            searchResultData.setSearchEnd(isEnd);
        }
    }

    private void setKeywords(String keywords) {
        if (searchResultData != null)
            searchResultData.setKeyWords(keywords);
    }

    private String getKeywords() {
        return searchResultData == null ? null : searchResultData.getKeywords();
    }

    /**
     * Blank input becomes "", which type 1 rejects with a toast. Non-blank text is stored
     * untrimmed, so "  ab " is kept with its spaces.
     */
    private void searchKeywords() {
        hideInput();
        String keywords = searchEdit.getText().toString();
        if (!TextUtils.isEmpty(keywords.trim())) {
            setKeywords(keywords);
        } else {
            keywords = "";
        }
        //开始搜索结果
        if (searchListener != null) {
            searchListener.onStartSearch(1, keywords);
        }
    }

    /**
     * VISIBLE shows the button only when the box has text; values other than VISIBLE and INVISIBLE
     * are ignored.
     */
    private void setClearButtonVisible(int visible) {
        switch (visible) {
            case View.VISIBLE:
                if (clearButton.getVisibility() != View.VISIBLE
                    && !searchEdit.getText().toString().equals("")) {
                    clearButton.setVisibility(View.VISIBLE);
                }
                break;

            case View.INVISIBLE:
                if (clearButton.getVisibility() != View.INVISIBLE) {
                    clearButton.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    private void initSearchViews() {

        toolbar = (ZYToolbar) findViewById(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        toolbar.setNavigationVisible(true);
        toolbar.setCoverColor(ThemeManager.getInstance().getColor(R.color.theme_statusbar_cover_color));
        // The toolbar is immersive in portrait full screen with the system bar hidden, or in
        // multi-window mode outside the bottom pane.
        toolbar.setImmersive((DisplayUtil.isFullScreen && mIsScreenPortrait && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
            || (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom));
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        addThemeView(toolbar);


        View searchEditLayout = findViewById(R.id.search_layout);
        // A gradient window background theme gets a transparent search bar; otherwise it uses the
        // title bar drawable.
        if (!ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            searchEditLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        } else {
            searchEditLayout.setBackgroundColor(0);
        }

        searchEditLayout.setVisibility(View.VISIBLE);
        FrameLayout frameLayout = (FrameLayout) searchEditLayout.findViewById(R.id.search_title_edit_background);
        frameLayout.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.booklibrary_search_input_view_background));
        //编辑框
        searchEdit = (EditText) searchEditLayout.findViewById(R.id.search_edit_id);
        // Any failure setting the cursor colour is caught and printed, so the rest of the views
        // still get set up.
        try {
            Util.setCursorColor(searchEdit, ThemeManager.getInstance().getColor(R.color.theme_red_font_color)); // 设置光标颜色
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnClickListener(clickListener);
        searchEdit.setOnEditorActionListener(editorActionListener);

        //清空按钮
        clearButton = (ImageView) searchEditLayout.findViewById(R.id.search_clear_btn);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(clickListener);
        //搜索按钮
        searchButton = searchEditLayout.findViewById(R.id.search_tv);
        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchKeywords();
            }
        });

        // 唤起虚拟键盘
        searchEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtil.requestVirtualKeyboard(getContext(), searchEdit);
            }
        }, 800);

    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The software search action and a hardware Enter both start a search; returning true
            // consumes every editor action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { // 软键盘搜索按钮被点击
                searchKeywords();
            } else if (actionId == EditorInfo.IME_NULL) { // 硬件键盘回车键被点击
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    searchKeywords();
                }
            }
            return true;
        }
    };

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Emptying the text fires afterTextChanged, which hides the clear button.
            if (clearButton == v) {
                searchEdit.setText("");
            } else if (v == searchEdit) {
            }
        }
    };

    private SearchStartListener searchListener = new SearchStartListener() {

        // Type 1 carries the keyword String, type 2 the last SearchItem (searchMore from its end
        // position, direction true), and type 3 the first SearchItem (from its start position,
        // direction false).
        @Override
        public void onStartSearch(int type, Object obj) {
            switch (type) {
                case 1:
                    // The feature task is added before the blank check, so it also counts rejected
                    // blank searches.
                    TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_8);
                    String keywords = (String) obj;
                    if (!TextUtils.isEmpty(keywords) && !keywords.trim().equals("")) {
                        // Order matters: the UI is readied, the searcher is reset and the adapter
                        // is notified so old rows disappear before the new search starts.
                        onStartInit();//update ui
                        searcher.reset();//initSearchResultData
                        onSearchChange();
                        BEvent.event("content_search", keywords);
                        searcher.searchFromCurrentPosition(keywords, true);
                        searchInProgress = true;
                    } else {// 如果搜索内容为空，提示不能为空
                        APP.showToast(R.string.search_keywords_no_null);
                    }
                    break;

                case 2:
                    SearchItem lastSearchItem = (SearchItem) obj;
                    if (lastSearchItem != null) {
                        BEvent.event("SR_down_slide");
                        searcher.searchMore(lastSearchItem.mSearchPositionE, true);
                        searchInProgress = true;
                    }
                    break;

                case 3:
                    SearchItem firstSearchItem = (SearchItem) obj;
                    if (firstSearchItem != null) {
                        BEvent.event("SR_up_slide");
                        searcher.searchMore(firstSearchItem.mSearchPositionS, false);
                        searchInProgress = true;
                    }
                    break;
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Shows or hides the clear button after each edit, depending on whether text is left.
            setClearButtonVisible(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * Adds to the current bottom padding, so calls accumulate: two calls with 50 add 100.
     */
    public void setContentPadding(int paddingBottom) {
        //重新设置paddingBottom时，不能用resultList.getPaddingBottom()=0,或者直接用原本的margin，因为build中是有设置全面屏的padding的
        resultList.setPadding(resultList.getPaddingLeft(), resultList.getPaddingTop(), resultList.getPaddingRight(), resultList.getPaddingBottom() + paddingBottom);
    }

}
