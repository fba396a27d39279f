/*
 * Fragment whose view is a ListView built in code: a header with the list's name and description,
 * a header with one action, the books through BookListDetailAdapter, and a footer with comment
 * text. Each onResume sends two independent requests, one for the detail with its books and one
 * for page 1 of the comments. Their callbacks parse the JSON body and post the view updates
 * through the fragment's handler, in whichever order they arrive. The id is read once, when the
 * view is made; with no id nothing is loaded.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.Entrance.BookListCommentNavigator;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.online.ui.booklist.Comment.BookComment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookListDetailPresenter;
import com.torbedor.net.HttpCallback;
import com.vellelor.xincao.kuaidiankanshu.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A book list: its name and description over its books, and the first page of its comments under
 * them; its owner reaches its edit page from here, a reader its comment page. The page reloads each
 * time it shows again. The list is named by the argument bookListId, or by the url's bookListId
 * (or id) parameter.
 */
public class BookListDetailFragment extends BaseFragment<BookListDetailPresenter> {

    /**
     * Set when a book list was changed (liked, collected, edited); the lists showing it reload.
     */
    public static boolean sNeedRefresh;

    /**
     * Read in onCreateView; when it is null or empty, every load is skipped.
     */
    private String bookListId;
    private TextView headView;
    private TextView actionView;
    private TextView commentsView;
    private BookListDetailAdapter adapter;

    /**
     * Builds the page from a url alone; the id then comes from the url's query.
     */
    public static BookListDetailFragment newInstance(String url) {
        BookListDetailFragment fragment = new BookListDetailFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks first at the bookListId argument, then at the url's bookListId parameter, then at its
     * id parameter. Example: with no argument, a url ending in ?id=7 gives "7", a url with both
     * bookListId=3 and id=7 gives "3", and finding nothing gives null.
     */
    static String readBookListId(Bundle args) {
        if (args == null) {
            return null;
        }
        String id = args.getString("bookListId");
        String url = args.getString("url");
        if (TextUtils.isEmpty(id) && !TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            id = uri.getQueryParameter("bookListId");
            if (TextUtils.isEmpty(id)) {
                id = uri.getQueryParameter("id");
            }
        }
        return id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setPresenter(new BookListDetailPresenter(this));
        bookListId = readBookListId(getArguments());
        ListView listView = new ListView(getActivity());
        headView = new TextView(getActivity());
        // Headers and the footer are added before setAdapter, which older ListView versions
        // require.
        listView.addHeaderView(headView);
        actionView = new TextView(getActivity());
        listView.addHeaderView(actionView);
        commentsView = new TextView(getActivity());
        listView.addFooterView(commentsView);
        // Starts empty; showDetail fills it once the detail arrives.
        adapter = new BookListDetailAdapter(getCoverFragmentManager(), new ArrayList<AbsBeanDetail>(), getActivity(),
                false, bookListId);
        listView.setAdapter(adapter);
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadDetail();
    }

    private void loadDetail() {
        if (TextUtils.isEmpty(bookListId)) {
            return;
        }
        new BookListRequester().getBookListDetail(bookListId, "false", new HttpCallback() {
            @Override
            public void onHttpEvent(int event, Object data) {
                // Only event 5 with data is handled; any other event, or a null body, leaves the
                // page as it was.
                if (event != 5 || data == null) {
                    return;
                }
                try {
                    // Missing or malformed fields throw into the catch below, which only logs, so
                    // a bad reply leaves the page unchanged.
                    JSONObject body = new JSONObject((String) data).getJSONObject("body");
                    final BeanDetail detail = BookListDetailParser.parseBookListDetail(body);
                    // The books are parsed only once the detail itself has parsed, and are then
                    // attached to it.
                    if (detail == null) {
                        return;
                    }
                    detail.mDetailBookList = BookListDetailParser.parseBookList(body.getJSONArray("books"));
                    // The views change only inside the posted runnable, on the handler's thread
                    // rather than the callback's.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showDetail(detail);
                        }
                    });
                } catch (Exception e) {
                    LOG.e("BookListDetailFragment", e);
                }
            }
        });
        new BookListRequester().getCommentList(bookListId, 1, new HttpCallback() {
            @Override
            public void onHttpEvent(int event, Object data) {
                if (event != 5 || data == null) {
                    return;
                }
                try {
                    JSONObject body = new JSONObject((String) data).getJSONObject("body");
                    final StringBuilder text = new StringBuilder();
                    // Each comment becomes one line of the user name, a full-width colon and the
                    // content with its books, so two comments give two lines.
                    for (BookComment comment : BookListDetailParser.parseCommentList(body.getJSONArray("list"))) {
                        text.append(comment.userName).append("：").append(comment.getContentWithBooks()).append('\n');
                    }
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the text rather than appending, so a reload shows only the
                            // current first page.
                            commentsView.setText(text);
                        }
                    });
                } catch (Exception e) {
                    LOG.e("BookListDetailFragment", e);
                }
            }
        });
    }

    private void showDetail(final BeanDetail detail) {
        headView.setText(detail.mBeanUpdate.mName + "\n" + detail.mBeanUpdate.mDescription);
        // Compared by user name: the signed-in owner gets the edit action, anyone else the comment
        // action. Each reload sets a new listener that replaces the old one.
        final boolean owner = detail.mUserName.equals(Account.getInstance().getUserName());
        actionView.setText(owner ? R.string.booklist_detail_edit : R.string.booklist_detail_comment);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (owner) {
                    BookListNavigator.openBookListEdit(getActivity(), bookListId, detail.mBeanUpdate.mName);
                } else {
                    BookListCommentNavigator.openBookListComments(getActivity(), bookListId,
                            detail.mBeanUpdate.mName, detail.mBeanUpdate.mCanAdd);
                }
            }
        });
        // The toolbar may be absent; the name then shows only in the header.
        if (mToolbar != null) {
            mToolbar.setTitle(detail.mBeanUpdate.mName);
        }
        // Cleared first, so a reload replaces the books instead of adding them a second time.
        adapter.items.clear();
        adapter.addItems(detail.mDetailBookList);
        adapter.notifyDataSetChanged();
    }
}
