/*
 * Builds request URLs and POST parameter maps for the book-list and search endpoints, and parses
 * their JSON replies into result objects. The static builders take the user name from the current
 * Account and call BaseAccountLogin.signParams as the last step on each map. The instance parse
 * methods first read the top-level code and msg. They go into body only when code is 0, and pass
 * nested arrays to private helpers that turn each element into a bean. JSONException is caught
 * inside these methods, so a malformed reply yields a partly filled result instead of an
 * exception.
 */
package app.booklist;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.booklist.BookListItemBean;
import com.torbedor.iReader.plugin.PluginUtil;

import app.model.BookDetail;
import app.model.BookSummary;
import app.model.IsbnInfo;
import app.model.Suggestion;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListApi {

    /**
     * The data_type value that parseBookInfos(JSONObject) routes to parseBookInfo.
     */
    public static final int TYPE_BOOK = 0;
    public static final int TYPE_BOOK_LIST = 1;

    /**
     * Keys of the reply envelope that every parse method reads: code, msg, then body when code is
     * 0.
     */
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_BODY = "body";
    private static final String KEY_BOOK = "book";
    private static final String KEY_BK_LIST = "bkList";
    private static final String KEY_ORDER = "order";
    private static final String KEY_PAGE = "page";
    private static final String KEY_CURRENT_PAGE = "currentPage";
    private static final String KEY_TOTAL_PAGE = "totalPage";
    private static final String KEY_TOTAL_RECORD = "totalRecord";
    private static final String KEY_PAGE_SIZE = "pageSize";
    private static final String KEY_DATAS = "datas";

    /**
     * Each element of a datas array carries a data_type selector and a data_info object with the
     * item's fields.
     */
    private static final String KEY_DATA_INFO = "data_info";
    private static final String KEY_DATA_TYPE = "data_type";

    /**
     * The add endpoints are built by appending a path to BOOKLIST_URL. Their parameters go in the
     * POST map, not the query.
     */
    public static final String BOOKLIST_URL = URL.URL_UC_BASE + "/cmnt/booklist/client";
    public static final String ADD_BOOKLIST_URL = BOOKLIST_URL + "/client_add_booklist";
    public static final String ADD_BOOKS_URL = BOOKLIST_URL + "/client_add_books_v1";
    /**
     * The search and suggestion URLs below address this script by an Act query value.
     */
    public static final String API_URL = URL.URL_BASE_PHP + "/zybook3/u/p/api.php";

    /**
     * The key goes through Uri.encode so spaces or ampersands can't break the query; for example
     * "a b" becomes "a%20b". The reply is parsed by parseSuggestionResult.
     */
    public static String getSuggestionUrl(String key) {
        return API_URL + "?Act=getSuggestionWithType&word=" + Uri.encode(key);
    }

    /**
     * The paging values are appended as given, without range checks. The reply is parsed by
     * parseBookInfos(Object), which reads body.book.
     */
    public static String getSearchUrl(String key, int currentPage, int pageSize, int suggestType) {
        return API_URL + "?Act=searchMultiple&keyWord=" + Uri.encode(key)
                + "&type=book&pageSize=" + pageSize + "&currentPage=" + currentPage
                + "&filterAuthor=1&suggestType=" + suggestType;
    }

    /**
     * Same query as getSearchUrl but with type=bkList and no filterAuthor. The reply is parsed by
     * parseBookListSearchResult, which reads body.bkList.
     */
    public static String getBookListSearchUrl(String key, int currentPage, int pageSize, int suggestType) {
        return API_URL + "?Act=searchMultiple&keyWord=" + Uri.encode(key)
                + "&type=bkList&pageSize=" + pageSize + "&currentPage=" + currentPage
                + "&suggestType=" + suggestType;
    }

    public static String getAddBooksUrl() {
        String url = ADD_BOOKS_URL;
        url = URL.appendURLParamNoSign(url);
        return url;
    }

    /**
     * Serialises the ids as a JSON array of {id, desc:""} objects; for example {"7","9"} becomes
     * [{"id":"7","desc":""},{"id":"9","desc":""}], and an empty array sends "[]". signParams runs
     * after every field is in the map, so any new field must be put before that call if it is to
     * be part of what that call processes.
     */
    public static Map<String, String> buildAddBooksParams(int blId, String[] bookIds) {
        Map<String, String> postData = new ArrayMap<String, String>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("booklist_id", "" + blId);
        JSONArray books = new JSONArray();
        for (String id : bookIds) {
            JSONObject book = new JSONObject();
            try {
                book.put("id", id);
                book.put("desc", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            books.put(book);
        }
        postData.put("books", "" + books.toString());
        BaseAccountLogin.signParams(postData);
        return postData;
    }

    /**
     * Types 1, 2 and 3 each pick an endpoint. Any other value leaves url empty, so the result then
     * comes only from what appendURLParamNoSign does with an empty string.
     */
    public static String getMyListUrl(int type) {
        String url = "";
        if (type == 1) {
            url = BOOKLIST_URL + "/client_get_favorite_v1";
        } else if (type == 2) {
            url = BOOKLIST_URL + "/client_my_list_v1";
        } else if (type == 3) {
            url = BOOKLIST_URL + "/client_my_showbk_list_v1";
        }
        url = URL.appendURLParamNoSign(url);
        return url;
    }

    /**
     * Sends both numbers as decimal strings; for example start 20 and pagesize 10 give start="20"
     * and size="10". As in the other builders, signParams is called last.
     */
    public static Map<String, String> buildPageParams(int start, int pagesize) {
        Map<String, String> postData = new ArrayMap<String, String>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("start", "" + start);
        postData.put("size", "" + pagesize);
        BaseAccountLogin.signParams(postData);
        return postData;
    }


    public static String getAddBookListUrl() {
        String url = ADD_BOOKLIST_URL;
        url = URL.appendURLParamNoSign(url);
        return url;
    }

    /**
     * Builds the same books JSON as buildAddBooksParams and adds type, name, description and a
     * fixed need_filter of "True". name and description are put as given, without checks. The
     * reply is parsed by parseAddBookListResult.
     */
    public static Map<String, String> buildAddBookListParams(int type, String name, String description, String[] bookIds) {
        Map<String, String> postData = new ArrayMap<String, String>();
        postData.put("user_name", Account.getInstance().getUserName());
        postData.put("type", "" + type);
        postData.put("name", name);
        postData.put("description", description);
        postData.put("need_filter", "True");
        JSONArray books = new JSONArray();
        for (String id : bookIds) {
            JSONObject book = new JSONObject();
            try {
                book.put("id", id);
                book.put("desc", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            books.put(book);
        }
        postData.put("books", "" + books.toString());
        BaseAccountLogin.signParams(postData);
        return postData;
    }

    /**
     * Null data returns a fresh result that still holds BaseResult's defaults, code -1 and an
     * empty message. code and msg are required: if either is missing, the exception is logged and
     * code stays -1. For example {"code":0,"msg":"ok","body":{"id":12,"times":3}} gives data 12
     * and times 3. If body lacks "times", data keeps the id already read and times stays 0.
     */
    public SimpleResult<Integer> parseAddBookListResult(String data) {
        SimpleResult<Integer> result = new SimpleResult<Integer>();
        if (data != null) {
            try {
                JSONObject rootObj = new JSONObject(data);
                result.code = rootObj.getInt(KEY_CODE);
                result.message = rootObj.getString(KEY_MSG);

                if (result.code == 0) {
                    JSONObject bodyObj = rootObj.getJSONObject(KEY_BODY);
                    result.data = bodyObj.getInt("id");
                    result.times = bodyObj.getInt("times");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unlike parseAddBookListResult, this returns null for null data. A JSON error sets code to 1,
     * so callers see a non-zero code even when code 0 was read before the failure. body is
     * optional here, but when it is present "total" is required.
     */
    public PagedResult<BookListItemBean[]> parseBookListsResult(String data, String bookId) {
        if (data == null) {
            return null;
        }

        PagedResult<BookListItemBean[]> result = new PagedResult<BookListItemBean[]>();
        try {
            JSONObject rootObj = new JSONObject(data);
            result.code = rootObj.getInt(KEY_CODE);
            result.message = rootObj.getString(KEY_MSG);
            // totalRecord and data stay 0 and null whenever code is non-zero or body is absent.
            if (result.code == 0) {
                JSONObject bodyObj = rootObj.optJSONObject(KEY_BODY);
                if (bodyObj != null) {
                    result.totalRecord = bodyObj.getInt("total");
                    result.data = parseBookLists(bodyObj, bookId);
                }
            }
        } catch (JSONException e) {
            result.code = 1;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fields are read with opt accessors, so a missing key gives 0, "" or false rather than an
     * exception. Each list whose is_contain is true calls PluginUtil.setBooklistAdded with the
     * same bookId given by the caller, so that call can run more than once for one reply.
     */
    private BookListItemBean[] parseBookLists(JSONObject bodyObj, String bookId) {
        LinkedList<BookListItemBean> myList = new LinkedList<BookListItemBean>();
        JSONArray bookListArray = bodyObj.optJSONArray("book_lists");
        // optJSONArray returns null when "book_lists" is missing, which gives an empty result.
        if (bookListArray == null) {
            return new BookListItemBean[0];
        }
        for (int i = 0; i < bookListArray.length(); i++) {
            JSONObject mjo = bookListArray.optJSONObject(i);
            BookListItemBean mBookListChannelItemBean = new BookListItemBean();
            mBookListChannelItemBean.count = mjo.optInt("count");
            mBookListChannelItemBean.updateTime = mjo.optString("update_time");
            mBookListChannelItemBean.description = mjo.optString("description");
            mBookListChannelItemBean.createBy = mjo.optString("create_by");
            mBookListChannelItemBean.favNum = mjo.optInt("fav_num");
            mBookListChannelItemBean.name = mjo.optString("name");
            mBookListChannelItemBean.id = mjo.optString("id");
            mBookListChannelItemBean.like = mjo.optInt("like");
            mBookListChannelItemBean.commentNum = mjo.optInt("comment_num");
            mBookListChannelItemBean.cover = mjo.optString("cover");
            mBookListChannelItemBean.type = mjo.optString("type");
            mBookListChannelItemBean.createTime = mjo.optString("create_time");
            mBookListChannelItemBean.isContain = mjo.optBoolean("is_contain", false ); // 必须有这一行， 不然无法还原添加状态。
            if (mBookListChannelItemBean.isContain) {
                PluginUtil.setBooklistAdded(bookId);
            }
            myList.add(mBookListChannelItemBean);
        }
        return myList.toArray(new BookListItemBean[0]);
    }

    /**
     * Handles the reply of getSearchUrl. A null or non-String argument returns null, not an empty
     * result. body is required when code is 0, but book and page are optional. A missing page
     * leaves all four counters at 0, and a missing book leaves data null.
     */
    public PagedResult<BookSummary[]> parseBookInfos(Object data) {
        PagedResult<BookSummary[]> result = null;
        if (data == null || !(data instanceof String)) {
            return null;
        }

        result = new PagedResult<BookSummary[]>();
        try {
            JSONObject rootObj = new JSONObject((String) data);
            result.code = rootObj.getInt(KEY_CODE);
            result.message = rootObj.getString(KEY_MSG);
            if (result.code == 0) {
                JSONObject bodyObj = rootObj.getJSONObject(KEY_BODY);
                JSONObject bookObj = bodyObj.optJSONObject(KEY_BOOK);
                if (bookObj != null) {
                    JSONObject pageObj = bookObj.optJSONObject(KEY_PAGE);
                    if (pageObj != null) {
                        // optInt turns a missing or non-numeric counter into 0 rather than failing
                        // the whole parse.
                        result.currentPage = pageObj.optInt(KEY_CURRENT_PAGE);
                        result.totalPage = pageObj.optInt(KEY_TOTAL_PAGE);
                        result.totalRecord = pageObj.optInt(KEY_TOTAL_RECORD);
                        result.pageSize = pageObj.optInt(KEY_PAGE_SIZE);
                    }

                    // Calls the JSONObject overload, which drops items it cannot map rather than
                    // throwing.
                    result.data = parseBookInfos(bookObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Mirrors parseBookInfos(Object) but reads the bkList object and builds list beans through
     * parseBookListItems. A missing bkList leaves data null and the counters at 0.
     */
    public PagedResult<BookListItemBean[]> parseBookListSearchResult(Object data) {
        PagedResult<BookListItemBean[]> result = null;
        if (data == null || !(data instanceof String)) {
            return null;
        }

        result = new PagedResult<BookListItemBean[]>();
        try {
            JSONObject rootObj = new JSONObject((String) data);
            result.code = rootObj.getInt(KEY_CODE);
            result.message = rootObj.getString(KEY_MSG);
            if (result.code == 0) {
                JSONObject bodyObj = rootObj.getJSONObject(KEY_BODY);
                JSONObject bookObj = bodyObj.optJSONObject(KEY_BK_LIST);
                if (bookObj != null) {
                    JSONObject pageObj = bookObj.optJSONObject(KEY_PAGE);
                    if (pageObj != null) {
                        result.currentPage = pageObj.optInt(KEY_CURRENT_PAGE);
                        result.totalPage = pageObj.optInt(KEY_TOTAL_PAGE);
                        result.totalRecord = pageObj.optInt(KEY_TOTAL_RECORD);
                        result.pageSize = pageObj.optInt(KEY_PAGE_SIZE);
                    }

                    result.data = parseBookListItems(bookObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each datas element is routed on data_type: TYPE_BOOK goes to parseBookInfo, 2 goes to
     * parseIsbnInfo, and any other value is skipped. A JSONException, such as a missing required
     * key in one item, ends the loop, but items already added are kept. For example, if the second
     * of three items lacks bookId, only the first is returned. A missing datas key gives an empty
     * array.
     */
    private BookSummary[] parseBookInfos(JSONObject bookObj) {

        LinkedList<BookSummary> bookInfos = new LinkedList<BookSummary>();
        try {
            JSONArray dataArray = bookObj.getJSONArray(KEY_DATAS);
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject itemObj = dataArray.getJSONObject(i);
                int Type = itemObj.getInt(KEY_DATA_TYPE);
                JSONObject infoObj = itemObj.getJSONObject(KEY_DATA_INFO);
                BookSummary absBookInfo = null;
                switch (Type) {
                    case TYPE_BOOK:
                        absBookInfo = parseBookInfo(infoObj);
                        break;
                    case 2:
                        absBookInfo =parseIsbnInfo(infoObj);
                        break;
                    default:
                        break;
                }

                // absBookInfo stays null only for unmatched types, so they are silently left out
                // of the result.
                if (absBookInfo != null) {
                    bookInfos.add(absBookInfo);
                }
            }
        } catch (JSONException e) {
            ;
        }

        return bookInfos.toArray(new BookSummary[0]);
    }

    /**
     * Reads the search form of a list item, which unlike parseBookLists includes user fields and
     * tags but no is_contain. A missing datas key, or a non-object element, stops parsing and
     * returns what was collected so far.
     */
    private BookListItemBean[] parseBookListItems(JSONObject bookObj) {

        LinkedList<BookListItemBean> bookInfos = new LinkedList<BookListItemBean>();
        try {
            JSONArray dataArray = bookObj.getJSONArray(KEY_DATAS);
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject mjo = dataArray.getJSONObject(i);
                BookListItemBean mBookListChannelItemBean = new BookListItemBean();
                mBookListChannelItemBean.description = mjo.optString("description");
                mBookListChannelItemBean.commentNum = mjo.optInt("comment_num");
                mBookListChannelItemBean.createTime = mjo.optString("create_time");
                mBookListChannelItemBean.userNick = mjo.optString("user_nick");
                mBookListChannelItemBean.userName = mjo.optString("user_name");
                mBookListChannelItemBean.id = mjo.optString("id");
                mBookListChannelItemBean.name = mjo.optString("name");
                mBookListChannelItemBean.count = mjo.optInt("count");
                mBookListChannelItemBean.like = mjo.optInt("like");
                mBookListChannelItemBean.cover = mjo.optString("cover");
                mBookListChannelItemBean.userLevel = mjo.optInt("user_level");
                mBookListChannelItemBean.type = mjo.optString("type");
                mBookListChannelItemBean.favNum = mjo.optInt("fav_num");
                JSONArray tagsArray = mjo.optJSONArray("tags");
                if (tagsArray != null) {
                    // Each tag is appended after the field's existing value, followed by "、". For
                    // example ["a","b"] adds "a、b、", and the step below trims that to "a、b".
                    for (int k = 0; k < tagsArray.length(); k++) {
                        mBookListChannelItemBean.tags += tagsArray.optString(k) + "、";
                    }
                    // drop the trailing separator
                    if (tagsArray.length() > 0) {
                        mBookListChannelItemBean.tags = mBookListChannelItemBean.tags.substring(0, mBookListChannelItemBean.tags.length() - 1);
                    }
                }
                bookInfos.add(mBookListChannelItemBean);
            }
        } catch (JSONException e) {
            ;
        }

        return bookInfos.toArray(new BookListItemBean[0]);
    }

    /**
     * bookAuthor, bookId, picUrl, bookDescription and displayBookName are required, and a missing
     * one throws to parseBookInfos, which then stops its loop. fileName and tag are optional.
     */
    private BookDetail parseBookInfo(JSONObject bookInfoObj) throws JSONException {
        BookDetail bookInfo = new BookDetail();
        bookInfo.author = bookInfoObj.getString("bookAuthor");
        bookInfo.bookId = bookInfoObj.getInt("bookId");
        bookInfo.picUrl = bookInfoObj.getString("picUrl");
        bookInfo.coverUrl = bookInfoObj.getString("bookDescription");
        bookInfo.fileName = bookInfoObj.optString("fileName");
        String bookName = bookInfoObj.getString("displayBookName");

        bookInfo.name = bookName;
        String tags = bookInfoObj.optString("tag");
        // The tag string is split on commas, so "a,b" gives {"a","b"}. An empty or missing tag
        // leaves bookInfo.tags as BookDetail sets it.
        if (!TextUtils.isEmpty(tags)) {
            bookInfo.tags = tags.split(",");
        }

        return bookInfo;
    }

    /**
     * Every field is read with a getter, so any missing key throws to parseBookInfos and ends that
     * loop.
     */
    private IsbnInfo parseIsbnInfo(JSONObject isbnObj) throws JSONException {
        IsbnInfo isbnInfo = new IsbnInfo();

        isbnInfo.author = isbnObj.getString("author");
        isbnInfo.bookId = isbnObj.getInt("book_id");
        isbnInfo.picUrl = isbnObj.getString("picUrl");
        isbnInfo.description = isbnObj.getString("description");
        isbnInfo.isbn = isbnObj.getString("isbn");
        isbnInfo.publisher = isbnObj.getString("publisher");
        isbnInfo.score = isbnObj.getString("score");
        String bookName = isbnObj.getString("bookName");
        isbnInfo.bookName = bookName;
        return isbnInfo;
    }

    /**
     * Never returns null. A non-String argument returns code -1 and an empty message, and a JSON
     * error keeps whatever was read before it, so callers must check code before using data.
     */
    public SimpleResult<Suggestion[]> parseSuggestionResult(Object data) {
        SimpleResult<Suggestion[]> result = new SimpleResult<Suggestion[]>();
        if (data instanceof String) {
            try {
                JSONObject rootObject = new JSONObject((String) data);
                result.code = rootObject.getInt(KEY_CODE);
                result.message = rootObject.getString(KEY_MSG);
                if (result.code == 0) {
                    JSONObject bodyObject = rootObject.getJSONObject(KEY_BODY);
                    result.data = parseSuggestions(bodyObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The suggestion array is required: if it is missing, the exception goes to
     * parseSuggestionResult, where data stays null. In each entry, "word" fills keyword and "type"
     * fills hits, with "" and 0 when a key is absent.
     */
    private Suggestion[] parseSuggestions(JSONObject object) throws JSONException {
        Suggestion[] result;
        JSONArray suggestionArray = object.getJSONArray("suggestion");
        int len = suggestionArray.length();
        LinkedList<Suggestion> suggestions = new LinkedList<Suggestion>();
        for (int i = 0; i < len; i++) {
            JSONObject suggestionObj = suggestionArray.getJSONObject(i);
            if (suggestionObj != null) {
                Suggestion item = new Suggestion();
                item.keyword = suggestionObj.optString("word");
                item.hits = suggestionObj.optInt("type");
                suggestions.add(item);
            }
        }

        result = suggestions.toArray(new Suggestion[0]);
        return result;
    }

}
