/*
 * Drives a notebook-reading fragment: it opens a note file through a NoteEngine, turns the
 * engine's callbacks into app messages, and feeds the resulting page list to the view. The
 * sequence runs onCreate (reads the path from the fragment arguments, builds the engine and a
 * bitmap loader over it, looks the book up in the database), then onViewCreated (opens the note
 * asynchronously). Engine event 1048579 then posts message 110001, which runs prepareBook to
 * insert a record if needed and load all pages. Event 1048832 then posts 110200, which hands the
 * pages to the view and jumps to the saved page. Navigation and progress saving share the
 * notePages list and the view's first visible position.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteEventListener;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.NotebookBrowserFragment;
import notebook.NotePageBitmapLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class NotePresenter extends FragmentPresenter<NotebookBrowserFragment> {
    /**
     * Set only through setEngine, which also attaches engineListener; pageLoader is built over
     * this same engine in onCreate.
     */
    private NoteEngine engine;
    private NotePageBitmapLoader pageLoader;
    private BookItem bookItem;
    private String bookPath;
    /**
     * Filled by the 1048832 engine event, which appends to it; gotoPage maps page number n to list
     * index n - 1.
     */
    private List<NotePage> notePages = new ArrayList<NotePage>();
    /**
     * Snapshot taken by markCurrentPage; getMarkedPageNum falls back to the current page while it
     * is null.
     */
    private NotePage savedPage;

    public NotePresenter(NotebookBrowserFragment fragment) {
        super(fragment);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            case 110001:
                ret = true;
                prepareBook();
                break;
            case 110002:
                ret = true;
                APP.showToast(R.string.tip_openbook_fail);
                mView.finishWithAnim();
                break;
            case 110200:
                ret = true;
                // 笔记加载完成后，将笔记页展示出来
                mView.setNotePages(notePages);
                // 完成打开笔记后，跳转到指定页
                if ((bookItem != null) && !TextUtils.isEmpty(bookItem.mReadPosition)) {
                    try {
                        // mReadPosition holds the page number written by saveBookProgress, so "3"
                        // scrolls to list index 2; a non-numeric value throws, is only logged, and
                        // no jump happens.
                        Integer pageNum = Integer.valueOf(bookItem.mReadPosition);
                        gotoPage(pageNum.intValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 110201:
                ret = true;
                break;
        }
        return ret || super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bundle or an empty path posts 110002, which shows the open-failure toast and
        // finishes the view; the engine and loader are then never created.
        Bundle args = mView.getArguments();
        if (args != null) {
            bookPath = args.getString(ActivityBookBrowserNotebook.FROM_WIFI_SEND_BOOK_KEY, "");
            if (!TextUtils.isEmpty(bookPath)) {
                setEngine(new NoteEngine());
                pageLoader = new NotePageBitmapLoader(getEngine());
                // A null result is handled later in prepareBook, which creates and inserts the
                // record.
                bookItem = DBAdapter.getInstance().queryBook(bookPath);
            } else {
                APP.sendEmptyMessage(110002);
            }
        } else {
            APP.sendEmptyMessage(110002);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Checked again because onCreate may have left bookPath empty, and loadNote would then
        // call through a null engine.
        if (!TextUtils.isEmpty(bookPath)) {
            loadNote(bookPath);
        } else {
            APP.sendEmptyMessage(110002);
        }
    }

    @Override
    public void onDestroy() {
        // 退出时，关闭笔记
        releaseEngine();
        // 取消所有加载任务
        if (getPageLoader() != null) {
            // pageLoader stays null when onCreate found no path, hence the check before cancelling
            // pending bitmap loads.
            getPageLoader().cancelAll();
        }
        super.onDestroy();
    }

    public void saveBookProgress() {
        if (bookItem != null) {
            // An absent name becomes empty so both pinyin helpers get a non-null string; the
            // pinyin fields are recomputed on every save.
            String name = (TextUtils.isEmpty(bookItem.mName) ? "" : bookItem.mName);
            bookItem.mPinYin = core.getPinYinStr(name);
            bookItem.mPinYinAll = SearchLocalBookUtil.getPinYin(name);
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mLastUpdateDate = System.currentTimeMillis();
            // Stored as a string and parsed back in handleMessage case 110200 the next time the
            // note opens; it is 1 when no page is visible.
            bookItem.mReadPosition = String.valueOf(getCurrentPageNum());
            DBAdapter.getInstance().updateBook(bookItem);
            if (BookSHUtil.isTimeSort()) {
                // Under time-based shelf ordering the book is also moved to the front, identified
                // by its database id mID.
                DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
            }
        }
    }

    /**
     * 书籍不在数据库中时新建记录，然后加载笔记页
     */
    private void prepareBook() {
        if (bookItem == null) {
            bookItem = new BookItem(bookPath);

            // When note metadata can be read, the note name goes into mISBN and its extra text
            // into mAuthor.
            NoteInfo info = NoteEngine.loadNoteInfo(bookPath);
            if (info != null) {
                bookItem.mISBN = info.noteName;
                bookItem.mAuthor = info.extra;
            }

            bookItem.mBookID = 0;
            bookItem.mType = 29;
            bookItem.mBookSrc = 4;
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            // The id returned by insertBook becomes mID, which saveBookProgress later uses for
            // reordering.
            bookItem.mID = DBAdapter.getInstance().insertBook(bookItem);
        }
        // 加载笔记页
        getEngine().loadAllPagesAsync(engineListener);
        // 阅读统计
        mView.reportBookStat();
    }

    public List<NotePage> getNotePages() {
        return notePages;
    }

    public void setEngine(NoteEngine engine) {
        // The old engine is quit only when a different instance replaces it, so passing the
        // current engine again keeps it running; passing null quits the old one and registers no
        // callback.
        if ((this.engine != null) && (this.engine != engine)) {
            this.engine.quit();
        }

        this.engine = engine;
        if (engine != null) {
            engine.setCallback(engineListener);
        }
    }

    public NoteEngine getEngine() {
        return engine;
    }

    public void loadNote(String filename) {
        // Only starts the open; success or failure arrives later through engineListener as event
        // 1048579 or 1048580.
        getEngine().openNoteAsync(filename);
    }

    public void loadPageBitmap(NotePage notePage,
                               NotePageBitmapLoader.LoadListener bitmapLoadListener) {
        // Both loader calls need the pageLoader that onCreate builds only when a book path was
        // supplied.
        getPageLoader().loadPage(notePage, bitmapLoadListener);
    }

    public void cancelPageLoad(NotePage notePage) {
        getPageLoader().cancelPage(notePage);
    }

    // 释放笔记引擎
    public void releaseEngine() {
        if (engine != null) {
            // The engine reference is kept after quit, so getEngine still returns it.
            engine.quit();
        }
    }

    // 前方滚动一页
    public void showPrevPage() {
        // Positions past the end are first clamped to the last index, e.g. with 5 pages a first
        // visible position of 7 becomes 4 and then scrolls to 3; position 0 or less shows the
        // first-page tip instead.
        int currentIndex = mView.getFirstVisiblePosition();
        if (currentIndex <= 0) {
            mView.showFirstPageTip();
        } else {
            if (currentIndex > notePages.size() - 1) {
                currentIndex = notePages.size() - 1;
            }
            currentIndex = currentIndex - 1;
            mView.smoothScrollToPage(currentIndex);
        }
    }

    // 后方滚动一页
    public void showNextPage() {
        int currentIndex = mView.getFirstVisiblePosition();
        // With an empty list the bound is -1, so any position of -1 or more shows the last-page
        // tip; a negative position is raised to 0 before stepping, so it scrolls to index 1.
        if (currentIndex >= notePages.size() - 1) {
            mView.showLastPageTip();
        } else {
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            currentIndex = currentIndex + 1;
            mView.smoothScrollToPage(currentIndex);
        }
    }

    // 跳转到指定页
    public void gotoPage(int pageNum) {
        // Converts a 1-based page number to a clamped list index, e.g. 0 goes to index 0 and 10
        // with 3 pages goes to index 2; with no pages the index ends at -1.
        int index = pageNum - 1;
        if (index < 0) {
            index = 0;
        }
        if (index >= notePages.size()) {
            index = notePages.size() - 1;
        }
        mView.scrollToPage(index);
    }

    public int getPageCount() {
        return engine.getPageCount();
    }

    /**
     * Each engine event is re-posted as an app message instead of touching the view here;
     * handleMessage picks up 110001, 110002, 110200 and 110201.
     */
    private NoteEventListener engineListener = new NoteEventListener() {

        @Override
        public void onNoteEvent(int type, Object... objects) {
            switch (type) {
                case 1048579:
                    APP.sendEmptyMessage(110001);
                    break;
                case 1048580:
                    APP.sendEmptyMessage(110002);
                    break;
                case 1048832:
                    if (objects != null && objects.length > 0) {
                        // The first argument is cast unchecked to a page list and appended to
                        // notePages rather than replacing it.
                        List<NotePage> pages = (List<NotePage>) objects[0];
                        notePages.addAll(pages);
                        APP.sendEmptyMessage(110200);
                    } else {
                        APP.sendEmptyMessage(110201);
                    }
                    break;
                case 1048833:
                    if (objects != null && objects.length > 0) {
                        NotePage notePage = (NotePage) objects[0];
                        // The page travels in the message's obj; an event without a page is posted
                        // as 110203 with a null obj.
                        Message msg = APP.getCurrHandler().obtainMessage(110202, notePage);
                        APP.sendMessage(msg);
                    } else {
                        Message msg = APP.getCurrHandler().obtainMessage(110203, null);
                        APP.sendMessage(msg);
                    }
                    break;
                case 1048834:
                    NotePage notePage = null;
                    if (objects != null && objects.length > 0) {
                        notePage = (NotePage) objects[0];
                    }

                    // Posted as 110203 whether or not a page came with the event; obj is null when
                    // none did.
                    Message msg = APP.getCurrHandler().obtainMessage(110203, notePage);
                    APP.sendMessage(msg);
                    break;
            }
        }
    };

    public BookItem getBookItem() {
        return bookItem;
    }

    public String getBookName() {
        return getBookItem() != null ? getBookItem().mName : "";
    }

    public NotePage getCurrentPage() {
        NotePage page = null;
        if (mView != null) {
            // The view's first visible list position selects the page; a position outside the list
            // or a missing view gives null.
            int firstPos = mView.getFirstVisiblePosition();
            page = ((notePages != null && firstPos >= 0 && firstPos < notePages.size()) ? notePages
                    .get(firstPos) : null);
        }
        return page;
    }

    public int getCurrentPageNum() {
        // Defaults to 1 when no page is visible, the lowest number gotoPage resolves to a real
        // index.
        return (getCurrentPage() != null ? getCurrentPage().mPageNum : 1);
    }

    public boolean isFirstPage(NotePage page) {
        NotePage firstPage = null;
        if (notePages.size() > 0) {
            firstPage = notePages.get(0);
            // Pages are compared by mPageNum, not by identity; an empty list or a null page gives
            // false.
            return (firstPage != null && page != null && firstPage.mPageNum == page.mPageNum);
        }
        return false;
    }

    public boolean isLastPage(NotePage page) {
        NotePage lastPage = null;
        if (notePages.size() > 0) {
            lastPage = notePages.get(notePages.size() - 1);
            return (lastPage != null && page != null && lastPage.mPageNum == page.mPageNum);
        }
        return false;
    }

    public void openBookSearch() {
        try {
            // The book name is UTF-8 URL-encoded as the bn parameter before URL.appendURLParam
            // processes the full URL.
            String url = URL.appendURLParam(URL.URL_MORE_BOOK + "0&bn=" + URLEncoder.encode(bookItem.mName, "UTF-8"));
            WebNavigator.openUrlWithRightStr(url, "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录当前页
     */
    public void markCurrentPage() {
        savedPage = getCurrentPage();
    }

    public int getMarkedPageNum() {
        // Without a prior markCurrentPage call this reports the page currently visible.
        return (savedPage != null ? savedPage.mPageNum : getCurrentPageNum());

    }

    public NotePageBitmapLoader getPageLoader() {
        return pageLoader;
    }
}
