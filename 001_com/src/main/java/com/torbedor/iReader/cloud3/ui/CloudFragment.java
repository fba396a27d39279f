/*
 * Builds the cloud shelf screen in code and passes user actions to CloudPresenter. The presenter
 * reads the current filter and sort choices back through the getters and delivers each page's
 * results to the on...Loaded callbacks. All four pages use one index, 0 to 3, across listViews,
 * stateViews, adapters, SORT_NAMES and getSortType, so a new page must be added to every one of
 * them. At most one adapter is in edit mode at a time; editAdapter points to it, and the bottom
 * edit bar acts only on it. Results of deletes and shelf additions are posted to the handler
 * before they touch any view.
 */
package com.torbedor.iReader.cloud3.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.cloud3.vo.AlreBexBase;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.cloud3.vo.IAlreBexStatus;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.CloudPresenter;

import app.alrebex.BookOpener;
import cloud.AlreBexDb;
import cloud.dalvetec.AddCloudBooksThread;
import cloud.dalvetec.NotepadDeleteTask;
import cloud.dalvetec.ReserveDeleteTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 云书架：书籍、有声、预订、笔记本四页，可搜索、排序、批量删除和加入书架。
 * 每次加载时 presenter 递增对应的 requestTag，回来的结果只有 tag 仍是最新时才显示。
 */
public class CloudFragment extends BaseFragment<CloudPresenter> implements IAlreBexStatus {
    /**
     * Handled in handleMessage; obj must be the item whose online detail page should open.
     */
    public static final int MSG_BOOK_EXIST = 920016;
    private static final int REQUEST_OPEN_BOOK = 4100;
    /**
     * Rows are page positions and columns are that page's sort or filter type values, so each type
     * field must stay below the length of its row.
     */
    private static final String[][] SORT_NAMES = {
            {"全部", "已购买", "未购买", "未在书架"},
            {"按时间", "按书名", "未在书架"},
            {"全部", "已上架", "未上架"},
            {"按时间", "按书名"}};

    public int localRequestTag;
    public int albumRequestTag;
    public int reserveRequestTag;
    public int notebookRequestTag;
    /**
     * Public, like the tags, so the presenter can use them directly; bookFilterType is private and
     * reached only through its getter.
     */
    public int albumSortType;
    public int notebookSortType;
    public int reserveFilterType;
    private int bookFilterType;
    /**
     * True while the search box holds text. It is set before the search is sent, so isSearching
     * already reflects the new text when the presenter runs.
     */
    private boolean searching;

    private ViewPager viewPager;
    private TextView sortView;
    private View editBar;
    private TextView deleteView;
    private ListView[] listViews = new ListView[4];
    private TextView[] stateViews = new TextView[4];
    private BaseAlreBexAdapter[] adapters = new BaseAlreBexAdapter[4];
    /**
     * The adapter currently in edit mode, or null when no page is being edited.
     */
    private BaseAlreBexAdapter editAdapter;

    /**
     * 加入书架的进度：0 开始，1 取消，2 完成。从工作线程回调。
     */
    public interface AddBookshelfListener {
        void onStatusChanged(int status);
    }

    public CloudFragment() {
        setPresenter(new CloudPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        LinearLayout searchBar = new LinearLayout(getActivity());
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel(getActivity(), 10);
        searchBar.setPadding(padding, padding, padding, padding);
        EditText searchEdit = new EditText(getActivity());
        searchEdit.setHint("搜索书名或作者");
        searchEdit.setSingleLine(true);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                searching = s.length() > 0;
                mPresenter.search(s.toString());
            }
        });
        searchBar.addView(searchEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sortView = new TextView(getActivity());
        sortView.setPadding(padding, 0, 0, 0);
        sortView.setText(SORT_NAMES[0][0]);
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSort();
            }
        });
        searchBar.addView(sortView);
        root.addView(searchBar);

        List<View> pages = new ArrayList<View>();
        // The adapters must exist before the createPage loop below, because createPage reads
        // adapters[position] and binds it to that page's list view.
        adapters[0] = new AlreBexAdapter(getActivity());
        adapters[0].setStatusListener(this);
        CloudAlbumAdapter albumAdapter = new CloudAlbumAdapter(getActivity());
        albumAdapter.setPresenter(mPresenter);
        adapters[1] = albumAdapter;
        adapters[2] = new ReserveAdapter();
        adapters[3] = new NotebookAdapter();
        for (int i = 0; i < 4; i++) {
            pages.add(createPage(i));
        }
        viewPager = new ViewPager(getActivity());
        // Gives the pager a view id so its saved state can be matched on restore; generateViewId
        // requires API 17.
        viewPager.setId(View.generateViewId());
        PagerTabStrip tabStrip = new PagerTabStrip(getActivity());
        ViewPager.LayoutParams tabParams = new ViewPager.LayoutParams();
        tabParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        tabParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tabParams.gravity = Gravity.TOP;
        // ViewPager lays out the tab strip as a decoration above the pages, and the strip takes
        // its titles from the pager adapter.
        viewPager.addView(tabStrip, tabParams);
        viewPager.setAdapter(new CloudAdapterViewPager(pages));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Leaving a page ends its edit mode, so the edit bar never acts on a page that is
                // no longer shown. The sort label then switches to the new page's current choice.
                exitEditMode();
                sortView.setText(SORT_NAMES[position][getSortType(position)]);
            }
        });
        root.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(createEditBar());
        for (int i = 0; i < 4; i++) {
            showLoading(i);
        }
        return root;
    }

    private View createPage(final int position) {
        FrameLayout page = new FrameLayout(getActivity());
        // Only the book page uses AlreBexListView; the other three pages use a plain ListView.
        final ListView listView = position == 0 ? new AlreBexListView(getActivity()) : new ListView(getActivity());
        final BaseAlreBexAdapter adapter = adapters[position];
        listView.setAdapter(adapter);
        // A long press on any row makes this page's adapter the edit adapter.
        adapter.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                enterEditMode(adapter);
                return true;
            }
        });
        adapter.setCheckedChangeListener(new BaseAlreBexAdapter.CheckedChangeListener() {
            @Override
            public void onCountChanged(int checkedCount, int checkedInShelfCount) {
                // Only the total checked count is shown; checkedInShelfCount is not used here.
                deleteView.setText("删除(" + checkedCount + ")");
            }

            @Override
            public void onItemClick(View view) {
                // 状态按钮也先经过这里，它的动作由 onEventChangeStatus 处理
                if (!adapter.editMode && view.getId() != R.id.alreBexStatus && view.getTag() instanceof AlreBexBase) {
                    onAlreBexClick((AlreBexBase) view.getTag());
                }
            }

            @Override
            public void onEmptyChanged(boolean isEmpty) {
                // Lets the adapter itself switch the empty message when its rows change outside
                // showData.
                showState(position, isEmpty ? "暂无内容" : null);
            }
        });
        page.addView(listView);
        TextView stateView = new TextView(getActivity());
        stateView.setGravity(Gravity.CENTER);
        // The state view is added after the list, so it draws on top of the list and covers it
        // whenever it shows text.
        page.addView(stateView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listViews[position] = listView;
        stateViews[position] = stateView;
        return page;
    }

    /**
     * The index of each button is the action code passed to onEditAction: 0 selects all, 1 adds to
     * the shelf and 2 deletes. The third button is kept as deleteView so its label can show the
     * checked count.
     */
    private View createEditBar() {
        LinearLayout bar = new LinearLayout(getActivity());
        int padding = Util.dipToPixel(getActivity(), 12);
        String[] names = {"全选", "加入书架", "删除"};
        for (int i = 0; i < names.length; i++) {
            TextView item = new TextView(getActivity());
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, padding, 0, padding);
            item.setText(names[i]);
            final int action = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditAction(action);
                }
            });
            bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (i == 2) {
                deleteView = item;
            }
        }
        bar.setVisibility(View.GONE);
        editBar = bar;
        return bar;
    }

    private void onEditAction(int action) {
        // The buttons are visible only in edit mode, but a click that arrives after edit mode has
        // ended is ignored here.
        if (editAdapter == null) {
            return;
        }
        switch (action) {
            case 0:
                editAdapter.selectAll();
                break;
            case 1:
                editAdapter.addToBookshelf(new AddBookshelfListener() {
                    @Override
                    public void onStatusChanged(final int status) {
                        // Status 0 (started) is ignored. Cancel (1) and done (2) are both posted
                        // to the handler so the views are changed on its thread; only 2 counts as
                        // done.
                        if (status == 0) {
                            return;
                        }
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                onBooksAdded(status == 2);
                            }
                        });
                    }
                });
                break;
            case 2:
                // The confirmation dialog opens only when at least one row is checked.
                if (editAdapter.checkedCount > 0) {
                    editAdapter.showRemoveDialog();
                }
                break;
        }
    }

    /**
     * On success, the selected rows are marked as on the shelf locally, so their state changes
     * without a reload. This must happen before exitEditMode, which clears mSelect. On cancel,
     * only the progress dialog is hidden. In both cases edit mode ends.
     */
    private void onBooksAdded(boolean done) {
        APP.hideProgressDialog();
        if (done && editAdapter != null) {
            List<AlreBexBase> books = editAdapter.getData();
            for (int i = 0; books != null && i < books.size(); i++) {
                if (books.get(i).mSelect) {
                    books.get(i).mIsInBookShelf = true;
                }
            }
            APP.sendEmptyMessage(3004);
            APP.showToast("已加入书架");
        }
        exitEditMode();
    }

    private void enterEditMode(BaseAlreBexAdapter adapter) {
        // Ends any earlier edit session first, so a previous page's adapter leaves edit mode and
        // its selection is cleared.
        exitEditMode();
        editAdapter = adapter;
        adapter.editMode = true;
        // Clears the selection so that no mSelect value left over from an earlier session is
        // carried into this one.
        adapter.clearSelection();
        editBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns whether edit mode was active, so that onBackPress can consume the key.
     */
    private boolean exitEditMode() {
        if (editAdapter == null) {
            return false;
        }
        editAdapter.clearSelection();
        editAdapter.editMode = false;
        editAdapter.notifyDataSetChanged();
        editAdapter = null;
        editBar.setVisibility(View.GONE);
        return true;
    }

    @Override
    public boolean onBackPress() {
        // The first back press only leaves edit mode; the next one goes to the base fragment.
        return exitEditMode() || super.onBackPress();
    }

    /** 点击条目：在书架上已下载的书直接打开，其它先问服务端这本书是否还在 */
    private void onAlreBexClick(AlreBexBase book) {
        // A notebook opens only when it has a local file path; otherwise the click does nothing.
        if (book instanceof CloudNotebookBean) {
            if (!TextUtils.isEmpty(book.getFilePath())) {
                BookOpener.open(book, getActivity(), REQUEST_OPEN_BOOK);
            }
        } else if (book instanceof AlreBex && ((AlreBex) book).mIsInBookShelf
                && (((AlreBex) book).mDownStatus == 4 || CartoonUtil.isCartoonType(((AlreBex) book).mResType))) {
            BookOpener.open(book, getActivity(), REQUEST_OPEN_BOOK);
        } else if (book instanceof Album) {
            mPresenter.launchClubPlayer(((Album) book).type, ((Album) book).id);
        } else {
            // Every other case goes to the presenter, including shelf books that are not yet
            // downloaded, books not on the shelf, and reserve items.
            mPresenter.onAlreBexClick(book);
        }
    }

    /** 书籍右侧状态按钮：加入书架 / 下载 / 打开 */
    @Override
    public void onEventChangeStatus(View view) {
        // The tag must be an AlreBex. The checks run in order: a book not on the shelf is added;
        // an openable book is opened; otherwise the book is marked with mDownStatus 1 and its id
        // is passed to PluginRely.addToBookShelf.
        AlreBex book = (AlreBex) view.getTag();
        if (!book.mIsInBookShelf) {
            // mSelect is set only around the add call and reset afterwards, so the row is not left
            // selected.
            book.mSelect = true;
            new AddCloudBooksThread(null, Collections.singletonList(book)).run();
            book.mSelect = false;
            book.mIsInBookShelf = true;
            APP.sendEmptyMessage(3004);
        } else if (book.mDownStatus == 4 || CartoonUtil.isCartoonType(book.mResType)) {
            BookOpener.open(book, getActivity(), REQUEST_OPEN_BOOK);
        } else {
            book.mDownStatus = 1;
            PluginRely.addToBookShelf(book.mBookId);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_BOOK_EXIST && msg.obj instanceof AlreBexBase) {
            // Reserve items carry a string id. Every other AlreBexBase is cast to AlreBex and uses
            // its numeric mBookId; for example, mBookId 1024 opens URL_BOOK_ONLINE_DETAIL +
            // "1024".
            String bookId = msg.obj instanceof CloudReserveBean.ReserveBookItem
                    ? ((CloudReserveBean.ReserveBookItem) msg.obj).id
                    : String.valueOf(((AlreBex) msg.obj).mBookId);
            UrlRouter.openUrl(getActivity(), URL.URL_BOOK_ONLINE_DETAIL + bookId, null);
            return true;
        }
        return super.handleMessage(msg);
    }

    private void changeSort() {
        int position = viewPager.getCurrentItem();
        // Moves to the next option and wraps around. For example, on the album page (three names)
        // type 2 becomes (2 + 1) % 3 = 0, which is "按时间". The field is stored before the presenter
        // is told, so the presenter reads the new value through the getters.
        int sortType = (getSortType(position) + 1) % SORT_NAMES[position].length;
        switch (position) {
            case 0:
                bookFilterType = sortType;
                break;
            case 1:
                albumSortType = sortType;
                break;
            case 2:
                reserveFilterType = sortType;
                break;
            case 3:
                notebookSortType = sortType;
                break;
        }
        sortView.setText(SORT_NAMES[position][sortType]);
        mPresenter.onSortChanged(position, sortType);
    }

    /**
     * Any position above 2 maps to notebookSortType.
     */
    private int getSortType(int position) {
        switch (position) {
            case 0:
                return bookFilterType;
            case 1:
                return albumSortType;
            case 2:
                return reserveFilterType;
            default:
                return notebookSortType;
        }
    }

    public boolean isSearching() {
        return searching;
    }

    public int getBookFilterType() {
        return bookFilterType;
    }

    public int getAlbumSortType() {
        return albumSortType;
    }

    public int getReserveFilterType() {
        return reserveFilterType;
    }

    public int getNotebookSortType() {
        return notebookSortType;
    }

    public void scrollTabToTop(int position) {
        // position must be 0 to 3.
        listViews[position].setSelection(0);
    }

    public void showLoading(int position) {
        showState(position, "加载中…");
    }

    /**
     * A null state hides the overlay; any other text shows it over the list.
     */
    private void showState(int position, String state) {
        stateViews[position].setText(state);
        stateViews[position].setVisibility(state == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The data is passed to the adapter even when the load failed, and the failure text then
     * covers it. A null or empty list on success shows the empty message.
     */
    private void showData(int position, List data, boolean success) {
        adapters[position].setData(data);
        if (!success) {
            showState(position, "加载失败");
        } else {
            showState(position, data == null || data.isEmpty() ? "暂无内容" : null);
        }
    }

    public void onLocalBooksLoaded(Cursor cursor, List books, boolean success, int tag) {
        // When a cursor is given, it replaces the books argument. It is always closed, even when
        // the tag is stale and the result is thrown away.
        if (cursor != null) {
            try {
                books = AlreBexDb.cursorToBooks(cursor);
            } finally {
                cursor.close();
            }
        }
        if (tag == localRequestTag) {
            showData(0, books, success);
        }
    }

    /**
     * hasMore is not used here; only the tag check decides whether the data is shown.
     */
    public void onBookDataLoaded(List<AlreBexBase> albums, boolean success, boolean hasMore, int tag) {
        if (tag == albumRequestTag) {
            showData(1, albums, success);
        }
    }

    public void onReserveLoaded(CloudReserveBean reserve, boolean success, int tag) {
        if (tag == reserveRequestTag) {
            applyReserveData(reserve, success);
        }
    }

    /**
     * Public and without a tag check, so the presenter can apply reserve data directly. A null
     * bean shows as empty, or as a failure when success is false.
     */
    public void applyReserveData(CloudReserveBean reserve, boolean success) {
        showData(2, reserve == null ? null : reserve.mBookList, success);
    }

    public void onNotebookLoaded(List<CloudNotebookBean> notebooks, boolean success, boolean hasMore, int tag) {
        if (tag == notebookRequestTag) {
            showData(3, notebooks, success);
        }
    }

    /** 预订与笔记本页：只显示名称、作者和时间 */
    private abstract class SimpleAdapter<T extends AlreBexBase> extends BaseAlreBexAdapter<T> {
        SimpleAdapter() {
            super(getActivity());
        }

        /**
         * Highlights the name and author with CloudPresenter.keyword and formats getTime into the
         * time view. The checkbox is checked only in edit mode, so a leftover mSelect never shows
         * outside it. The click listener is set again on every bind, so a recycled row acts on its
         * current book. In edit mode a click toggles the selection and updates the checkbox
         * directly, without a full refresh.
         */
        protected void bind(final ViewHolder holder, final T book, String author) {
            holder.setBookName(book.getBookName(), CloudPresenter.keyword);
            holder.setAuthor(author, CloudPresenter.keyword);
            date.setTime(book.getTime());
            holder.timeView.setText(dateFormat.format(date));
            holder.statusView.setVisibility(View.GONE);
            holder.includeView.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
            holder.checkBox.setChecked(editMode && book.mSelect);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode) {
                        toggleSelect(book);
                        holder.checkBox.setChecked(book.mSelect);
                    } else if (checkListener != null) {
                        checkListener.onItemClick(v);
                    }
                }
            });
        }

        /** 逗号分隔的选中条目位置 */
        protected String selectedPositions() {
            // For example, selected rows 0 and 2 give "0,2"; no selection gives "".
            StringBuilder pos = new StringBuilder();
            for (int i = 0; books != null && i < books.size(); i++) {
                if (books.get(i).mSelect) {
                    pos.append(pos.length() > 0 ? "," : "").append(i);
                }
            }
            return pos.toString();
        }

        protected void onDeleted(int status, String pos) {
            // Status 5 is the only result treated as success; pos is the comma list that was sent
            // as the request mark.
            if (status != 5) {
                APP.showToast("删除失败");
                return;
            }
            for (String p : pos.split(",")) {
                // The items are looked up and passed to the presenter before removeItemsAt runs,
                // because removing rows shifts the indices.
                T book = books.get(Integer.parseInt(p));
                if (book instanceof CloudNotebookBean) {
                    mPresenter.onNotebookClick((CloudNotebookBean) book);
                } else {
                    mPresenter.onReserveBookClick((CloudReserveBean.ReserveBookItem) book);
                }
            }
            removeItemsAt(pos);
            recountSelection();
            // Selections that remain after the recount lead to another deleteSelected call, which
            // chains the one-by-one notebook deletes; otherwise edit mode ends.
            if (checkedCount > 0) {
                deleteSelected();
            } else {
                exitEditMode();
            }
        }
    }

    private class ReserveAdapter extends SimpleAdapter<CloudReserveBean.ReserveBookItem> {
        @Override
        protected void bindViewHolder(ViewHolder holder, CloudReserveBean.ReserveBookItem book) {
            // The name is copied into the base name first, because bind and the search read
            // getBookName.
            book.setBookName(book.name);
            bind(holder, book, book.author);
            // Replaces the time that bind formatted with the createTime string from the server.
            holder.timeView.setText(book.createTime);
        }

        @Override
        protected void deleteSelected() {
            // Sends one request for all selected rows, with ids and isbns joined in the same
            // order. The positions go along as the request mark so the callback knows which rows
            // to remove; for example, rows 1 and 3 give the mark "1,3".
            StringBuilder ids = new StringBuilder();
            StringBuilder isbns = new StringBuilder();
            for (int i = 0; i < books.size(); i++) {
                if (books.get(i).mSelect) {
                    ids.append(ids.length() > 0 ? "," : "").append(books.get(i).id);
                    isbns.append(isbns.length() > 0 ? "," : "").append(books.get(i).isbn);
                }
            }
            new ReserveDeleteTask(ids.toString(), isbns.toString(), selectedPositions()).delete(new ReserveDeleteTask.DeleteCallback() {
                @Override
                public void onResult(final int errCode, String resultValue, final String requestMark) {
                    // Posted to the handler so that onDeleted and the changes to the adapter run
                    // on the handler's thread.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            onDeleted(errCode, requestMark);
                        }
                    });
                }
            });
        }
    }

    private class NotebookAdapter extends SimpleAdapter<CloudNotebookBean> {
        @Override
        protected void bindViewHolder(ViewHolder holder, CloudNotebookBean book) {
            // Notebooks show an empty author.
            bind(holder, book, "");
        }

        /** 笔记本逐个删除，删完一个再删下一个 */
        @Override
        protected void deleteSelected() {
            // Sends only the first selected row, with its index as the mark. onDeleted removes
            // that row and, while checkedCount is above 0, calls this method again. For example,
            // if rows 0 and 4 are selected, row 0 is deleted first; old row 4 then becomes row 3
            // and is deleted by the next call.
            for (int i = 0; i < books.size(); i++) {
                if (books.get(i).mSelect) {
                    new NotepadDeleteTask(books.get(i).getBookId(), String.valueOf(i)).delete(new NotepadDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(final int errCode, String resultValue, final String requestMark) {
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    onDeleted(errCode, requestMark);
                                }
                            });
                        }
                    });
                    return;
                }
            }
        }
    }
}
