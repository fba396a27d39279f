/*
 * Lets the user choose books from a paged cloud bookshelf list, or from a search panel, to add to
 * the book list whose id arrives in the launching intent. In add mode a tap returns that book's
 * details as the activity result and closes the screen. In the other modes taps toggle ids in
 * addedBookIds, which are sent in one batch through SearchHistoryManager when the toolbar menu is
 * pressed or the screen closes. Pages come from CloudSyncManager starting at page 1 and are
 * appended on the main thread; the next page is requested when the list is scrolled to its footer,
 * which doubles as the loading indicator and retry button. finish() is overridden so that, in the
 * default mode, a requested exit first submits the pending ids and then opens the online book
 * list.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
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

import app.trends.AudioPlayEntryUtils;
import app.booklist.SearchHistoryManager;
import app.booklist.SearchHistoryManager.BookAddListener;
import cloud.dalvetec.CloudSyncManager;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.vo.AlreBex2;
import com.torbedor.iReader.cloud3.vo.DataLoadCallback;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;
import java.util.List;

public class ActivityBookListAddBook extends ActivityBase {

    /**
     * Intent extra keys; the list id and name keys are also reused as keys in the saved-instance
     * bundle.
     */
    public static final String EXTRA_BOOK_LIST_ID = "BOOK_LIST_ID";
    public static final String EXTRA_BOOK_LIST_NAME = "BOOK_LIST_NAME";
    public static final String EXTRA_BOOK_COUNT = "BOOK_LIST_BOOK_COUNT";
    public static final String EXTRA_FROM_SOURCE = "FROM_SOURCE";
    /**
     * Values for EXTRA_FROM_SOURCE. Add mode turns taps into a returned result; the other two
     * modes only change the result code and how the screen finishes.
     */
    public static final int FROM_ADD_MODE = 1;
    public static final int FROM_OTHER_MODE = 2;
    public static final int FROM_THIRD_MODE = 3;
    /**
     * Extra keys that returnBookResult fills in the result intent.
     */
    public static final String RESULT_BOOK_NAME = "bookName";
    public static final String RESULT_BOOK_ID = "bookId";
    public static final String RESULT_BOOK_AUTHOR = "bookAuthor";
    public static final String RESULT_COVER_URL = "coverUrl";
    public static final String RESULT_BUNDLE = "bundle";


    /**
     * Used when the intent carries no source. It matches none of the modes, so the default
     * toggle-then-submit behaviour applies.
     */
    private static final int NO_SOURCE = -1;

    private int bookListId;
    private String bookListName = "";
    /**
     * Books in the list plus pending additions minus removals; the item click handler refuses new
     * additions once it reaches 300.
     */
    private int bookCount;
    private TextView bookCountText;

    private BookListSearchBookFrameLayout searchView;
    private ListView bookListView;
    private PlayTrendsView trendsView;
    private View cloudContainer;

    private BaseAdapter cloudAdapter;
    /**
     * Next page to request, 1-based. It is only incremented after a page is appended, so a retry
     * after a failure asks for the same page again.
     */
    private int pageIndex;
    /**
     * Set while a scroll-triggered load is in flight so that repeated idle scroll states do not
     * start duplicate requests.
     */
    private boolean loadingMore = false;
    private View emptyView;
    /**
     * Once the empty state is shown the search panel is the whole screen, so back closes the
     * activity instead of hiding the panel.
     */
    private boolean emptyShown = false;
    /**
     * Set only by the back action and by a successful toolbar submit. It tells finish() to take
     * the submit-then-open-list path; other finish() calls go straight to exitPage.
     */
    private boolean finishRequested = false;

    /**
     * Backing data for cloudAdapter, grown one page at a time by onBooksLoaded.
     */
    private ArrayList<AlreBex2> cloudBooks = new ArrayList<>();
    /**
     * Ids toggled on but not yet submitted; addBookId keeps them free of duplicates.
     */
    private ArrayList<String> addedBookIds = new ArrayList<>();

    private LinearLayout footerView, retryView;
    /**
     * Only a tap on the retry view inside the footer reloads, fetching the page that failed.
     */
    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == retryView) {
                loadCloudBooks();
            }
        }
    };

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    private int fromSource = NO_SOURCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras fall back to 0 for the id and count and to NO_SOURCE for the mode.
        Intent intent = getIntent();
        if (intent != null) {
            bookListId = intent.getIntExtra(EXTRA_BOOK_LIST_ID, 0);
            bookListName = intent.getStringExtra(EXTRA_BOOK_LIST_NAME);
            bookCount = intent.getIntExtra(EXTRA_BOOK_COUNT, 0);
            fromSource = intent.getIntExtra(EXTRA_FROM_SOURCE, NO_SOURCE);
        }

        // On re-creation the saved list id replaces the intent value.
        if (savedInstanceState != null) {
            bookListId = savedInstanceState.getInt(EXTRA_BOOK_LIST_ID);
            bookListName = intent.getStringExtra(EXTRA_BOOK_LIST_NAME);
        }

        // A list id of 0 means none was supplied. finishRequested is still false here, so this
        // finish() goes through exitPage.
        if (bookListId == 0) {
            finish();
        }

        setContentView(R.layout.book_list__add_book_view);

        cloudContainer = findViewById(R.id.book_list__add_book_view__cloud);

        searchView = (BookListSearchBookFrameLayout) findViewById(R.id.book_list__add_book_view__search);
        // The search panel receives the list id and this activity.
        searchView.init(bookListId, this);
        // The count is only passed on when the intent supplied a non-zero value.
        if (bookCount != 0) {
            searchView.setBookListTotalCount(bookCount);
        }

        bookListView = (ListView) findViewById(R.id.book_list__add_book_view__cloud_book_list);
        emptyView = findViewById(R.id.book_list__add_book_view__empty);

        ((TextView) findViewById(R.id.common_left_title_tv)).setText(R.string.book_list__cloud_book_shelf__title);

        bookCountText = (TextView) findViewById(R.id.common_right_content_tv);

        View inputTextView = findViewById(R.id.book_list__add_book_view__input_view);
        // Gray framed rounded background for the fake search box.
        RoundRectDrawable normalDrawable = new RoundRectDrawable(0);
        normalDrawable.setFrameColor(Color.rgb(0xcc, 0xcc, 0xcc));
        normalDrawable.setHasFrame(true);

        // Tapping the search box swaps the cloud list for the search panel and opens the keyboard
        // on its edit text.
        inputTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setVisibility(View.VISIBLE);
                cloudContainer.setVisibility(View.GONE);
                UiUtil.requestVirtualKeyboard(ActivityBookListAddBook.this, searchView.getEditText());
            }
        });
        inputTextView.setBackgroundDrawable(normalDrawable);

        // Start paging from the first page.
        pageIndex = 1;

        setupListView();
    }

    /**
     * Reports whether any ids are pending. onToolMenuItemClick reads this before submitting,
     * because a successful submit clears the list.
     */
    protected boolean hasAddedBooks() {
        boolean isAddBook = false;

        if (addedBookIds != null && addedBookIds.size() > 0) {
            isAddBook = true;
        }

        return isAddBook;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_BOOK_LIST_ID, bookListId);
        outState.putString(EXTRA_BOOK_LIST_NAME, bookListName);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    @Override
    public void onNavigationClick(View view) {
        onBackAction();
    }

    /**
     * Public entry points for toggling pending ids; the item click handler uses them.
     */
    public void addBookById(String bookId) {
        addBookId(bookId);
    }

    public void removeBookById(String bookId) {
        removeBookId(bookId);
    }

    /**
     * Linear scan of the pending ids. bookId must be non-null because equals is called on it.
     */
    public boolean isBookAdded(String bookId) {
        for (String book : addedBookIds) {
            if (bookId.equals(book)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Back first closes an open search panel (unless it is showing the empty state); otherwise it
     * marks the exit as requested and finishes.
     */
    private void onBackAction() {
        if (searchView.getVisibility() == View.VISIBLE && !emptyShown) {//show search layout
            UiUtil.hideVirtualKeyboard(this, searchView.getEditText());
            searchView.setVisibility(View.GONE);
            cloudContainer.setVisibility(View.VISIBLE);
        } else {
            finishRequested = true;
            finish();
        }
    }

    @Override
    public void finish() {
        // In the default mode with a requested exit, pending ids are submitted first. Success or
        // error, the activity then closes through super.finish and opens the online book list for
        // bookListId; on error a toast shows the detail first. All other cases use exitPage.
        if (finishRequested && !isAddMode() && !isFromOtherMode() && !isFromThirdMode()) {
            submitAddedBooks(new SearchHistoryManager.BookAddListener() {

                @Override
                public void onAddBookSuccess() {
                    ActivityBookListAddBook.super.finish();
                    BookListNavigator.openOnlineBookList(ActivityBookListAddBook.this, bookListId + "");
                }

                @Override
                public void onAddBookError(int errorCode, String detail) {
                    APP.showToast(detail);
                    ActivityBookListAddBook.super.finish();
                    BookListNavigator.openOnlineBookList(ActivityBookListAddBook.this, bookListId + "");
                }
            });
        } else {
            exitPage();
        }

    }

    /**
     * 设置书籍列表
     */
    private void setupListView() {
        ensureFooterView();

        // Adapter over cloudBooks. Each row shows a cover, name and author, plus add and delete
        // buttons that reflect the pending set.
        cloudAdapter = new BaseAdapter() {

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                // Recycled rows are reused, so every field set below must be set on every bind.
                View itemView = convertView;
                if (itemView == null) {
                    itemView = LayoutInflater.from(ActivityBookListAddBook.this).inflate(
                            R.layout.book_list__clound_book_item_view, viewGroup, false);
                }
                // getItem returns null for positions past the data, and the row is then left as it
                // was.
                final AlreBex2 book = (AlreBex2) getItem(i);

                if (book != null) {
                    View bookRoot = itemView.findViewById(R.id.book_list__clound_book_item_view__book_root);
                    bookRoot.setVisibility(View.VISIBLE);
                    // The name without quotation marks is used both for display and for the cover
                    // cache file name.
                    String bookName = PATH.getBookNameNoQuotation(book.bookName);//获取文件名
                    ImageView icon = (ImageView) itemView.findViewById(R.id.book_list__clound_book_item_view__book_icon);
                    // Cached cover file path: the cover directory plus the cleaned name plus .jpg.
                    String fileapth = PATH.getCoverDir() + bookName + ".jpg";
                    // The placeholder bitmap's size sets the width and height used to look up and
                    // download covers.
                    Bitmap def = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.booklist_channel_cover);
                    int wid = def.getWidth();
                    int hei = def.getHeight();
                    final DrawableCover mDrawableCover;
                    Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(fileapth, wid, hei);
                    // A recycled row keeps its DrawableCover, so a new one is only created when
                    // the icon has none.
                    if (icon.getDrawable() == null || !(icon.getDrawable() instanceof DrawableCover)) {
                        mDrawableCover = new DrawableCover(ActivityBookListAddBook.this, null, def, null, book.bookType);
                        icon.setImageDrawable(mDrawableCover);
                    } else {
                        mDrawableCover = (DrawableCover) icon.getDrawable();
                    }
                    // The path is updated on each bind so the async callbacks can drop stale
                    // results. Example: a row starts loading book A, is recycled for book B, and
                    // mCoverPath becomes B's path; A's response carries A's key and is ignored.
                    mDrawableCover.mCoverPath = fileapth;
                    // With no valid cached bitmap the placeholder animation is reset and the cover
                    // is downloaded by book id. Without a book id the placeholder stays.
                    if (BitmapUtil.isInvalid(bitmap)) {
                        mDrawableCover.resetAnim(icon);
                        final DrawableCover cover = mDrawableCover;
                        final String bookId = book.bookId;
                        if (!StringUtil.isEmpty(bookId)) {
                            final String url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + bookId);
                            VolleyLoader.getInstance()
                                        .get(url, mDrawableCover.mCoverPath, new ImageListener() {
                                            @Override
                                            public void onErrorResponse(ErrorVolley error) {
                                                // On failure the default cover is shown, but only if
                                                // the row still belongs to the same cover path.
                                                if (error != null
                                                    && error.mCacheKey.equals(cover.mCoverPath)) {
                                                    Bitmap def = VolleyLoader.getInstance().get(
                                                        ActivityBookListAddBook.this,
                                                        R.drawable.book_cover_default);
                                                    cover.resetDefaultBitmap(def);
                                                    cover.invalidateSelf();
                                                }
                                            }

                                            @Override
                                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                                // A downloaded bitmap is applied only when it is
                                                // valid and still matches this row's path.
                                                if (!BitmapUtil.isInvalid(response.mBitmap)
                                                    && response.mCacheKey.equals(cover.mCoverPath)) {
                                                    cover.setCoverAnim(response.mBitmap, icon);
                                                    cover.invalidateSelf();
                                                }
                                            }

                                        }, wid, hei);
                        }
                    } else {
                        // A cache hit is drawn at once, without a request.
                        mDrawableCover.setCover(bitmap);
                        mDrawableCover.invalidateSelf();
                    }

                    TextView bookNameView = (TextView) bookRoot.findViewById(R.id.book_list__clound_book_item_view__book_name);
                    bookNameView.setText(bookName);
                    TextView author = (TextView) bookRoot.findViewById(R.id.book_list__clound_book_item_view__author);
                    author.setText(book.author);

                    View addBookView = itemView.findViewById(R.id.book_list__clound_book_item_view__add);
                    View deleteBookView = itemView.findViewById(R.id.book_list__clound_book_item_view__delete);

                    // In add mode a tap returns the book, so both toggle buttons are hidden.
                    if (isAddMode()) {
                        addBookView.setVisibility(View.GONE);
                        deleteBookView.setVisibility(View.GONE);
                    } else {
                        // The add button gets a red frame with a darker pressed state; the delete
                        // button gets a plain gray frame.
                        RoundRectDrawable normalDrawable = new RoundRectDrawable(0);
                        normalDrawable.setFrameColor(Color.rgb(0xe8, 0x55, 0x4d));
                        normalDrawable.setHasFrame(true);
                        RoundRectDrawable pressedDrawable = new RoundRectDrawable(0);
                        pressedDrawable.setFrameColor(Color.rgb(0xc2, 0x44, 0x3e));
                        pressedDrawable.setHasFrame(true);
                        addBookView.setBackgroundDrawable(Util.getStateDrawable(normalDrawable, pressedDrawable));
                        RoundRectDrawable openBookNormalDrawable = new RoundRectDrawable(0);
                        openBookNormalDrawable.setFrameColor(Color.rgb(0x99, 0x99, 0x99));
                        openBookNormalDrawable.setHasFrame(true);
                        deleteBookView.setBackgroundDrawable(openBookNormalDrawable);
                        // Which button shows depends on whether the id is pending, so recycled
                        // rows redraw correctly after toggles.
                        if (isBookAdded(book.bookId)) {
                            addBookView.setVisibility(View.GONE);
                            deleteBookView.setVisibility(View.VISIBLE);
                        } else {
                            addBookView.setVisibility(View.VISIBLE);
                            deleteBookView.setVisibility(View.GONE);
                        }
                    }

                }

                return itemView;
            }

            @Override
            public long getItemId(int i) {
                // All rows report id 0; the click handler works by position only.
                return 0;
            }

            @Override
            public Object getItem(int i) {
                // A tap on the footer row gives a position equal to getCount, so it yields null
                // here and the click handler ignores it.
                if (i >= cloudBooks.size()) {
                    return null;
                }

                return cloudBooks.get(i);
            }

            @Override
            public int getCount() {
                return cloudBooks.size();
            }
        };

        bookListView.setAdapter(cloudAdapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AlreBex2 book = (AlreBex2) cloudAdapter.getItem(i);
                if (book != null) {
                    // pickBook returns true only in add mode, where it has already returned the
                    // result; otherwise the tap toggles the book.
                    if (!pickBook(book.bookName, book.bookId, book.author, "")) {// not add
                                                                 // mode
                        if (book != null && !isBookAdded(book.bookId) && bookCount >= 300) {
                            APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
                        } else {
                            View addBookView = view.findViewById(R.id.book_list__clound_book_item_view__add);
                            View deleteBookView = view.findViewById(R.id.book_list__clound_book_item_view__delete);
                            if (book != null) {
                                // Removal logs a bookPlus_search event with tg 0, updates the
                                // count and swaps the buttons directly on the tapped row without
                                // refreshing the adapter.
                                if (isBookAdded(book.bookId)) {
                                    ArrayMap<String,String> map = new ArrayMap<>();
                                    map.put("tg", "0");
                                    map.put("page", "2");//从书单模式打开
                                    BEvent.event("bookPlus_search", map);
                                    removeBookById(book.bookId);
                                    bookCount--;
                                    addBookView.setVisibility(View.VISIBLE);
                                    deleteBookView.setVisibility(View.GONE);
                                } else {
                                    // Addition logs the same event with tg 1 and mirrors the
                                    // removal branch.
                                    ArrayMap<String,String> map = new ArrayMap<>();
                                    map.put("tg", "1");
                                    map.put("page", "2");//从书单模式打开
                                    BEvent.event("bookPlus_search", map);
                                    addBookById(book.bookId);
                                    bookCount++;
                                    addBookView.setVisibility(View.GONE);
                                    deleteBookView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

            }
        });

        // Starts from an empty list and requests the first page.
        cloudBooks.clear();
        loadCloudBooks();

        APP.setPauseOnScrollListener(bookListView, new AbsListView.OnScrollListener() {
            private int lastVisibleIndex;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LOG.I("LOG", "onScrollStateChanged:" + scrollState);
                // When scrolling stops with the last data row visible and the footer still
                // attached, the next page loads, unless a load is running or the retry button is
                // showing. Removing the footer on the last page disables this.
                if (scrollState == SCROLL_STATE_IDLE && lastVisibleIndex == cloudAdapter.getCount() - 1
                        && bookListView.getFooterViewsCount() > 0) {
                    if (!loadingMore && retryView.getVisibility() == View.GONE) {// 自动加载下一页
                        loadingMore = true;
                        loadCloudBooks();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Last visible position, minus one more because the footer occupies the final
                // slot. Example: first 5 with 4 visible covers positions 5 to 8; the value is 7,
                // which triggers a load when the adapter holds 8 books.
                lastVisibleIndex = firstVisibleItem + visibleItemCount - 1 - 1;// -1为尾部视图
            }
        });

    }

    /**
     * Returns true only in add mode, after sending the chosen book back as the result; callers
     * treat false as "toggle instead".
     */
    public boolean pickBook(String bookName, String bkId, String author, String coverUrl) {
        boolean isAdd = false;// 是否是添加
        if (isAddMode()) {
            isAdd = true;
            // 点选，返回选中图书信息
            returnBookResult(bookName, bkId, author, coverUrl);
        }
        return isAdd;
    }

    public boolean isAddMode() {
        return fromSource == FROM_ADD_MODE;
    }

    public boolean isFromOtherMode() {
        return fromSource == FROM_OTHER_MODE;
    }

    public boolean isFromThirdMode() {
        return fromSource == FROM_THIRD_MODE;
    }

    /**
     * 返回选中书籍结果
     */
    private void returnBookResult(String bookName, String bkId, String author, String coverUrl) {
        // Result code 1 with the four book extras. finishRequested is false, so the finish() that
        // follows goes through exitPage.
        Intent intent = new Intent();
        intent.putExtra(RESULT_BOOK_NAME, bookName);
        intent.putExtra(RESULT_BOOK_ID, bkId);
        intent.putExtra(RESULT_BOOK_AUTHOR, author);
        intent.putExtra(RESULT_COVER_URL, coverUrl);
        setResult(1, intent);
        finish();
    }

    private void loadCloudBooks() {
        // The footer spinner is shown before the request for pageIndex. Success appends the page;
        // failure shows a toast and the retry view. Both clear loadingMore and hide the progress
        // dialog.
        showLoading();
        CloudSyncManager.getInstance()
                        .fetchBookList(new DataLoadCallback<AlreBex2>() {

                            @Override
                            public void onDataLoaded(int action, List<AlreBex2> list, int pageIndex, int count) {
                                // The callback's third argument is passed on as countPage, the
                                // page total that onBooksLoaded compares with pageIndex.
                                onBooksLoaded(list, pageIndex, count);
                                loadingMore = false;
                                APP.hideProgressDialog();
                            }

                            @Override
                            public void onError(String msg) {
                                loadingMore = false;
                                APP.showToast(R.string.tip_net_error);
                                showLoadFailed();
                                APP.hideProgressDialog();
                            }
                        }, pageIndex);
    }

    /**
     * Work is posted to the activity handler so views and cloudBooks are only touched from the
     * handler's thread. The title count always shows the server total, even when the page is
     * empty.
     */
    private void onBooksLoaded(final List<AlreBex2> arrayList, final int countPage, final int total) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                bookCountText.setText(String.format(getResources().getString(R.string.book_list__general_title__book_count), total));

                // The empty state appears only when nothing has been loaded yet; an empty later
                // page just leaves the list as it is.
                if ((arrayList == null || arrayList.isEmpty()) && cloudAdapter.getCount() == 0) {
                    showEmptyState();
                    return;
                }
                int size = arrayList != null ? arrayList.size() : 0;
                for (int i = 0; i < size; i++) {
                    AlreBex2 book = arrayList.get(i);
                    String filepath = book.getFilePath();
                    // Sets a book's downloadStatus to 4 when its file already exists, otherwise
                    // copies status 1 from the download manager's record for that path.
                    if (FILE.isExist(filepath)) {
                        book.downloadStatus = 4;
                    } else {
                        DOWNLOAD_INFO info = DownloadManager.getInstance().getDownloadInfo(filepath);
                        if (info != null && info.downloadStatus == 1) {
                            book.downloadStatus = 1;
                        }
                    }
                }

                // Reaching the last page removes the footer, which also stops scroll loading.
                // Example: pageIndex 3 and countPage 3 removes it before pageIndex becomes 4.
                if (pageIndex >= countPage) {
                    removeFooterView();
                }

                for (int i = 0; i < size; i++) {
                    cloudBooks.add(arrayList.get(i));
                }
                cloudAdapter.notifyDataSetChanged();
                pageIndex++;
            }
        });

    }

    /**
     * Replaces the whole screen with the empty view and the search panel. emptyShown makes back
     * close the activity rather than hide the panel.
     */
    private void showEmptyState() {
        emptyShown = true;

        cloudContainer.setVisibility(View.GONE);
        bookListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        searchView.setVisibility(View.VISIBLE);
        UiUtil.requestVirtualKeyboard(this, searchView.getEditText());
    }

    /**
     * 添加尾部试图
     */
    @SuppressLint("InflateParams")
    private void ensureFooterView() {
        // The footer is inflated and attached only once; retryView lives inside it.
        if (bookListView.getFooterViewsCount() <= 0) {
            footerView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.cloud_note_book_footer, null);
            retryView = (LinearLayout) footerView.findViewById(R.id.reConnection);
            bookListView.addFooterView(footerView);
            retryView.setOnClickListener(footerClickListener);
        }
    }

    /**
     * 判断是否存在尾部
     */
    private void removeFooterView() {
        // Removal only runs while a footer is attached, so it is harmless on repeated last pages.
        int size = bookListView.getFooterViewsCount();
        if (size != 0) {
            bookListView.removeFooterView(footerView);
        }
    }

    private void showLoading() {
        // Runs directly, on the thread that called loadCloudBooks.
        footerView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
    }

    private void showLoadFailed() {
        // Posted through the handler, like onBooksLoaded, before the footer views are changed.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                footerView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addBookId(String bookId) {
        // An id already pending is not added twice.
        for (String book : addedBookIds) {
            if (bookId.equals(book)) {
                return;
            }
        }

        addedBookIds.add(bookId);
    }

    private void removeBookId(String bookId) {
        // The loop breaks immediately after the removal, so the iterator is never advanced over
        // the changed list.
        for (String book : addedBookIds) {
            if (bookId.equals(book)) {
                addedBookIds.remove(book);
                break;
            }
        }
    }

    /**
     * With nothing pending, the listener is told of success at once and no request is sent.
     */
    private void submitAddedBooks(final BookAddListener listener) {
        ArrayList<String> addBooks = addedBookIds;
        if (addBooks == null || addBooks.size() == 0) {
            if (listener != null) {
                listener.onAddBookSuccess();
            }
            return;
        }

        // Copies the pending ids into the array form addBooksToBookList takes.
        String[] bookIds = new String[addBooks.size()];
        int index = 0;
        for (String book : addBooks) {
            bookIds[index] = book;
            index++;
        }

        APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));
        SearchHistoryManager.getInstance().addBooksToBookList(bookListId, bookIds, new BookAddListener() {

            // Callbacks hide the dialog and post to the main looper. Success clears the pending
            // ids before notifying the listener.
            @Override
            public void onAddBookSuccess() {
                APP.hideProgressDialog();
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        addedBookIds.clear();
                        if(listener != null) {
                            listener.onAddBookSuccess();
                        }
                    }
                });
            }

            @Override
            public void onAddBookError(final int errorCode, final String detail) {
                APP.hideProgressDialog();
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Without a listener (the exitPage case) an error still clears the pending
                        // ids.
                        if (listener != null) {
                            listener.onAddBookError(errorCode, detail);
                        } else {
                            addedBookIds.clear();
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts submitting with no listener and closes immediately without waiting for the result,
     * using a slide-right animation.
     */
    private void exitPage() {
        submitAddedBooks(null);

        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    private void applyResultCode(boolean isAddBook) {
        // Sets one of two numeric result codes, chosen by source mode, only when books were added;
        // otherwise the result is left unchanged.
        if (isAddBook && fromSource == FROM_OTHER_MODE) {
            setResult(4358);
        
        }
        if (isAddBook && fromSource == FROM_THIRD_MODE) {
            setResult(4359);
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(bookListName);
        mToolbar.setTitleTextColor(Color.rgb(0xe6, 0x56, 0x4e));
        if (!isAddMode()) {
            mToolbar.inflateMenu(R.menu.menu_booklist_addbook);
        }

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
    public boolean onToolMenuItemClick(MenuItem item) {
        // Logs bookPlus_submit with the pending count and page 1 if the search panel is open, else
        // 2, then submits.
        ArrayMap<String,String> map = new ArrayMap<>();
        map.put("num", addedBookIds.size()+"");
        if (searchView.getVisibility() == View.VISIBLE){
            map.put("page", "1");//从搜索框拉起搜索页
        }else {
            map.put("page", "2");//从书单模式打开
        }
        BEvent.event("bookPlus_submit", map);

        final boolean isAddBook = hasAddedBooks();
        // On success the result code is set and finish() is requested. In the default mode
        // finish() submits again, but the list was just cleared, so it succeeds immediately and
        // opens the online book list. On error only a toast appears and the screen stays.
        submitAddedBooks(new BookAddListener() {

            @Override
            public void onAddBookSuccess() {
                applyResultCode(isAddBook);
                finishRequested = true;
                finish();

            }

            @Override
            public void onAddBookError(int errorCode, String detail) {
                APP.showToast(detail);

            }
        });

        return super.onToolMenuItemClick(item);
    }

}
