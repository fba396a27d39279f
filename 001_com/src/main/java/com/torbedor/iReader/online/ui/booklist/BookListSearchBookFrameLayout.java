/*
 * Builds a search box, a search button and a multiple-choice list in code. A search records the
 * key in the history, asks SearchHistoryManager for the first page of hits, and lists their
 * titles. Each hit's book id sits in hitIds at the same position as its title in the adapter, so a
 * tap maps back to the id and goes to the host screen, which owns the set of chosen books. init
 * must be called with the host first; without it taps do nothing and no row is checked.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.detail.AbsActivityDetail;

import java.util.ArrayList;

import app.booklist.PagedResult;
import app.booklist.SearchHistoryManager;
import app.model.BookDetail;
import app.model.BookSummary;
import app.model.IsbnInfo;

/**
 * Search for books to add to a book list: the hits are listed, and a tap adds the book to (or
 * takes it out of) the books the page will add. A list holds at most
 * AbsActivityDetail.MAX_ADD_BOOK_NUM books.
 */
public class BookListSearchBookFrameLayout extends FrameLayout {

    /**
     * Number of hits asked for in one search; only this one page is shown.
     */
    private static final int PAGE_SIZE = 20;

    private EditText editText;
    private ArrayAdapter<String> adapter;
    private ListView listView;
    /**
     * Parallel to the adapter rows: position i holds the id of the title in row i.
     */
    private final ArrayList<String> hitIds = new ArrayList<String>();
    private ActivityBookListAddBook host;
    /**
     * Set by the host through setBookListTotalCount; new books are refused once it reaches the
     * limit, while removing a book is always allowed.
     */
    private int bookListTotalCount;

    public BookListSearchBookFrameLayout(Context context) {
        this(context, null);
    }

    public BookListSearchBookFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        layout.addView(editText);
        TextView searchView = new TextView(context);
        searchView.setText("搜索");
        layout.addView(searchView);
        listView = new ListView(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Height 0 with weight 1 lets the list fill the space left under the box and the button.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addView(layout);
        searchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are dropped, so a key made only of spaces starts no
                // search.
                search(editText.getText().toString().trim());
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position equals the hit index because the list has no header views.
                toggle(hitIds.get(position));
            }
        });
    }

    /**
     * Must run before taps or a hit list can reach the host.
     */
    public void init(int bookListId, ActivityBookListAddBook activity) {
        this.host = activity;
    }

    public void setBookListTotalCount(int count) {
        bookListTotalCount = count;
    }

    public EditText getEditText() {
        return editText;
    }

    private void toggle(String bookId) {
        if (host == null) {
            return;
        }
        // A book already chosen is taken out even when the list is full; only adding checks the
        // limit. Example: with the count equal to MAX_ADD_BOOK_NUM, tapping a new book shows the
        // toast and leaves it out.
        if (host.isBookAdded(bookId)) {
            host.removeBookById(bookId);
        } else if (bookListTotalCount >= AbsActivityDetail.MAX_ADD_BOOK_NUM) {
            APP.showToast("书单最多只能添加" + AbsActivityDetail.MAX_ADD_BOOK_NUM + "本书");
        } else {
            host.addBookById(bookId);
        }
    }

    private void search(final String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The key is stored in the history before the request, so it is kept even if the search
        // fails.
        SearchHistoryManager.getInstance().addHistory(key);
        SearchHistoryManager.getInstance().searchBooks(key, 0, 1, PAGE_SIZE, new SearchHistoryManager.BookSearchListener() {
            @Override
            public void onError(String key, int curPageIndex) {
                // A failed search leaves the previous hits on screen.
                APP.showToast(R.string.tip_net_error);
            }

            @Override
            public void onSuccess(String key, int curPageIndex, PagedResult<BookSummary[]> pagedResult) {
                showHits(pagedResult.data);
            }
        });
    }

    private void showHits(BookSummary[] hits) {
        hitIds.clear();
        adapter.clear();
        // Hits of any other type are skipped, so ids and rows stay aligned.
        for (int i = 0; hits != null && i < hits.length; i++) {
            if (hits[i] instanceof BookDetail) {
                hitIds.add(String.valueOf(((BookDetail) hits[i]).bookId));
                adapter.add(((BookDetail) hits[i]).name);
            } else if (hits[i] instanceof IsbnInfo) {
                hitIds.add(String.valueOf(((IsbnInfo) hits[i]).bookId));
                adapter.add(((IsbnInfo) hits[i]).bookName);
            }
        }
        adapter.notifyDataSetChanged();
        // Check marks are reset and then set from the host, so rows show books already chosen,
        // including those picked in an earlier search.
        listView.clearChoices();
        for (int i = 0; i < hitIds.size(); i++) {
            listView.setItemChecked(i, host != null && host.isBookAdded(hitIds.get(i)));
        }
    }
}
