/*
 * Builds and sends the network requests behind the book-list detail screen: list pages,
 * supplementary books, likes, favourites, edits, comments and replies. Every method but
 * getDownloadBookInfo wraps the caller's callback in a new HttpChannel2, fills a fresh form map,
 * passes it to BaseAccountLogin.signParams and posts it to a fixed endpoint. No state is shared
 * between calls, and results arrive only through the callback. Most calls read the current user
 * name from the Account singleton at call time. getDownloadBookInfo instead issues a GET through
 * HttpChannel with an HttpEventListener.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannel2;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListRequester {

    /**
     * Page size for both detail requests, sent as the form field size with the string value "10".
     */
    public static final int DEFAULT_SIZE = 10;

    /**
     * 请求书单详情列表
     *
     * @param bookListId
     * @param isEdit
     * @param onHttpEventListener
     */
    public void getBookListDetail(String bookListId, String isEdit, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        ArrayMap<String, String> postData = new ArrayMap<>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("booklist_id", bookListId);
        postData.put("size", DEFAULT_SIZE + "");
        // Only the exact string "true" adds is_edit. Null, "false" or "TRUE" leave the field out
        // entirely rather than sending a false value.
        if ("true".equals(isEdit)) {
            postData.put("is_edit", isEdit);
        }
        // Signing runs only after every field has been put, so the map it sees is the full set
        // that is posted. All the form-posting methods below keep this same order.
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_DETAIL_PHP), postData);
    }

    /**
     * 请求书单详情列表
     *
     * @param bookListId
     * @param isEdit              是否是编辑状态（进入编辑界面）
     * @param onHttpEventListener
     */
    public void getBookListDetailPage(String bookListId, int page, String isEdit, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("size", DEFAULT_SIZE + "");
        postData.put("booklist_id", bookListId);
        // The page number goes out twice: once as the form field page and once appended to the
        // endpoint. Page 3 gives page=3 in the body and &page=3 in the URL.
        postData.put("page", page + "");
        if ("true".equals(isEdit)) {
            postData.put("is_edit", isEdit);
        }
        BaseAccountLogin.signParams(postData);
        String url = URL.appendURLParamNoSign(URL.URL_BOOKLIST_DETAIL_PHP + "&page=" + page);
        httpsChannel.postForm(url, postData);
    }

    /**
     * 请求更多(补齐)书单信息
     *
     * @param bookListId
     * @param page
     * @param onHttpEventListener
     */
    public void getReplenishBooksMore(String bookListId, int page, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        // Unlike getReplenishBooksMoreWithUserName, this sends no user_name and posts to
        // URL_BOOKLIST_REPLENISH_MORE rather than the REPLENISH2 endpoint.
        postData.put("booklist_id", bookListId);
        postData.put("page", page + "");
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REPLENISH_MORE), postData);
    }

    /**
     * 请求更多(补齐)书单信息  （需要userName）
     *
     * @param bookListId
     * @param page
     * @param onHttpEventListener
     */
    public void getReplenishBooksMoreWithUserName(String bookListId, int page, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("booklist_id", bookListId);
        postData.put("page", page + "");
        postData.put("user_name", Account.getInstance().getUserName());
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REPLENISH2_MORE), postData);
    }

    /**
     * 删除补齐书
     *
     * @param bookListId
     * @param bookId
     * @param onHttpEventListener
     */
    public void deleteReplenishBook(String bookListId, String bookId, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("book_id", bookId);
        // This endpoint takes the list id under the key bklist_id, not booklist_id as the other
        // calls here use.
        postData.put("bklist_id", bookListId);
        postData.put("user_name", Account.getInstance().getUserName());
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REPLENISH2_DETELE), postData);
    }

    public void getDownloadBookInfo(String bookid, HttpEventListener onHttpEventListener)
    {
        HttpChannel httpChannel = new HttpChannel();
        // The book id is concatenated straight onto the endpoint. The listener is attached before
        // get2 so the request has a listener to report to, and appendURLParam is used here rather
        // than the NoSign variant.
        String url = URL.URL_GET_DOWN_ONE_BOOK_INFO + bookid;
        httpChannel.setEventListener(onHttpEventListener);
        httpChannel.get2(URL.appendURLParam(url));
    }

    /**
     * 将整个书单添加到我的收藏
     *
     * @param bookListId
     * @param onHttpEventListener
     */
    public void addBookListToCollect(String bookListId, HttpCallback onHttpEventListener) {
        // Sends the same form as removeBookListFromCollect and likeBookList; only the endpoint
        // decides which action is taken.
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("booklist_id", bookListId);
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT), postData);
    }

    /**
     * 将整个书单从我的收藏中移除
     *
     * @param bookListId
     * @param onHttpEventListener
     */
    public void removeBookListFromCollect(String bookListId, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("booklist_id", bookListId);
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT), postData);
    }

    /**
     * 为书单点赞
     *
     * @param bookListId
     * @param onHttpEventListener
     */
    public void likeBookList(String bookListId, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("booklist_id", bookListId);
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_DO_LIKE), postData);
    }

    /**
     * 为补齐书点赞
     *
     * @param bookListId
     * @param additionId
     * @param onHttpEventListener
     */
    public void likeReplenishBook(String bookListId, String additionId, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("booklist_id", bookListId);
        postData.put("addition_id", additionId);
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_REPLENISH2_DOLIKE), postData);
    }

    /**
     * Removes one book using booklist_id and book_id. Compare deleteReplenishBook, which uses the
     * key bklist_id and a different endpoint.
     */
    public void deleteBookFromList(String bookListId, String bookId, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("booklist_id", bookListId);
        postData.put("book_id", bookId);
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_DELETE_BOOK), postData);
    }

    /**
     * 编辑书单 （需要userName）
     *
     * @param newBookListName
     * @param newBookListDescription
     * @param book
     * @param onHttpEventListener
     */
    public void updateBookList(String newBookListName, String newBookListDescription, BeanDetail book, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        // book.mBeanUpdate is read with no null check for the id, is_public and can_add. The name
        // and description arguments are sent only when non-null, so null omits the field while an
        // empty string is still sent.
        postData.put("booklist_id", book.mBeanUpdate.mId);
        // need_filter is always the literal "True" here; updateBookListInfo does not send it.
        postData.put("need_filter", "True");
        if (newBookListName != null) {
            postData.put("name", newBookListName);
        }
        if (newBookListDescription != null) {
            postData.put("description", newBookListDescription);
        }
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("is_public", book.mBeanUpdate.mIsPublic);
        postData.put("can_add", book.mBeanUpdate.mCanAdd);

        //增加替换的书
        ArrayList<AbsBeanDetail> mDetailBookList = book.mDetailBookList;
        // The books field is added only for a non-empty list. If entries exist but none qualify,
        // it is still sent as the empty array "[]".
        if (mDetailBookList != null && mDetailBookList.size() > 0) {
            JSONArray books = new JSONArray();
            for (AbsBeanDetail b : mDetailBookList) {
                try {
                    // Only BeanDetailBook entries whose temp.checked is true are sent. All other entries
                    // are skipped without any notice.
                    if (b instanceof BeanDetailBook) {
                        JSONObject book_info = new JSONObject();
                        BeanDetailBook book_replevice = (BeanDetailBook) b;
                        if (book_replevice.temp.checked) {
                            // ISBN-backed entries send getISBNId() as the id, and all others send
                            // mBookId. desc is taken from the entry's temp.text.
                            if (book_replevice.isISBN()) {
                                book_info.put("id", book_replevice.getISBNId());
                            } else {
                                book_info.put("id", book_replevice.mBookId);
                            }
                            book_info.put("desc", book_replevice.temp.text);
                            books.put(book_info);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            postData.put("books", books.toString());
        }
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_UPDATE_INFO), postData);
    }

    /**
     * 编辑书单
     *
     * @param book
     * @param onHttpEventListener
     */
    public void updateBookListInfo(BeanDetail book, HttpCallback onHttpEventListener) {
        // Sends name, description, is_public and can_add straight from mBeanUpdate with no null
        // checks and no books field. It posts to the same endpoint as updateBookList.
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("booklist_id", book.mBeanUpdate.mId);
        postData.put("name", book.mBeanUpdate.mName);
        postData.put("description", book.mBeanUpdate.mDescription);
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("is_public", book.mBeanUpdate.mIsPublic);
        postData.put("can_add", book.mBeanUpdate.mCanAdd);
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_BOOKLIST_UPDATE_INFO), postData);
    }

    /**
     * 获取书单评论列表
     *
     * @param bookListId
     * @param page
     * @param onHttpEventListener
     */
    public void getCommentList(String bookListId, int page, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);

        Map<String, String> postData = new ArrayMap<>();
        postData.put("booklist_id", bookListId);
        // Comment paging uses the key p rather than page, and no user_name is sent.
        postData.put("p", page + "");
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_COMMENT_LIST), postData);
    }

    /**
     * 获取评论详情（包含回复评论的数据）
     *
     * @param commentId
     * @param page
     * @param onHttpEventListener
     */
    public void getCommentDetail(String commentId, int page, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("cmnt_id", commentId);
        postData.put("p", page + "");
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_COMMENT_DETAIL), postData);
    }

    /**
     * Sends the same form as getCommentDetail (cmnt_id and p), posted to the reply-detail endpoint
     * instead.
     */
    public void getCommentReplyDetail(String commentId, int page, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("cmnt_id", commentId);
        postData.put("p", page + "");
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_COMMENT_DETAIL_REPLY), postData);
    }

    public void likeComment(String bookListId, String commentId, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("cmnt_id", commentId);
        postData.put("booklist_id", bookListId);//书单id
        postData.put("user_name", Account.getInstance().getUserName());
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_COMMENT_DO_LIKE), postData);
    }

    /**
     * 删除评论
     *
     * @param bookListId
     * @param commentId
     * @param onHttpEventListener
     */
    public void deleteComment(String bookListId, String commentId, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        postData.put("cmnt_id", commentId);//评论id
        postData.put("booklist_id", bookListId);//书单id
        postData.put("user_name", Account.getInstance().getUserName());
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_COMMENT_DO_DETELE), postData);
    }

    /**
     * 提交评论/回复
     *
     * @param bookListId          (必须)
     * @param bookListDescription （不能为空）
     * @param booksParams
     * @param parentId            (必须)回复评论传空
     * @param onHttpEventListener
     */
    public void submitReply(String bookListId, String bookListDescription, String booksParams, String parentId, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        String userName = Account.getInstance().getUserName();
        postData.put("booklist_id", bookListId);
        postData.put("user_name", userName);
        // The first check guards trim() against null. Content is sent only if it has a
        // non-whitespace character, but the untrimmed text is what goes out: "  " is omitted and "
        // hi " is sent as " hi ".
        if (!TextUtils.isEmpty(bookListDescription) && !TextUtils.isEmpty(bookListDescription.trim())) {
            postData.put("content", bookListDescription);
        }
        if (!TextUtils.isEmpty(booksParams)) {
            postData.put("book_info_list", booksParams);
        }
        // parent is omitted when parentId is null or empty, so the same call posts either a
        // top-level comment or a reply under parentId.
        if (!TextUtils.isEmpty(parentId)) {
            postData.put("parent", parentId);
        }
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_COMMENT_SUBMIT_REPLY), postData);
    }

    /**
     * 整理假设书单
     *
     * @param shelfBookList
     * @param onHttpEventListener
     */
    public void createSuppositionalBookList(ArrayList<ShelfBook> shelfBookList, HttpCallback onHttpEventListener) {
        HttpChannel2 httpsChannel = new HttpChannel2(onHttpEventListener);
        Map<String, String> postData = new ArrayMap<>();
        String userName = Account.getInstance().getUserName();
        postData.put("user_name", userName);
        // With a null or empty list, only user_name is posted and there is no books field.
        if (shelfBookList != null && shelfBookList.size() > 0) {
            JSONArray books = new JSONArray();
            for (ShelfBook b : shelfBookList) {
                try {
                    // Each shelf book becomes an object with id, book_name and an empty desc.
                    // book_name is first passed through PATH.getBookNameNoQuotation.
                    JSONObject book_info = new JSONObject();
                    book_info.put("id", b.bookId);
                    book_info.put("book_name", PATH.getBookNameNoQuotation(b.bookName));
                    book_info.put("desc", "");
                    books.put(book_info);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            postData.put("books", books.toString());
        }
        BaseAccountLogin.signParams(postData);
        httpsChannel.postForm(URL.appendURLParamNoSign(URL.URL_CREATE_SUPPOSITIONAL_BOOKLIST), postData);
    }
}
