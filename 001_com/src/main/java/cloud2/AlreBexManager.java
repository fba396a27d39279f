/*
 * Loads four kinds of cloud-shelf data (books, albums, reserve books and notebooks) from the
 * network or the local book store, then filters and sorts them for the cloud UI. Network callbacks
 * parse each response, keep the result in a field, and post to the main thread. There, the
 * presenter's view chooses either the search path or the normal sorted path. Filtering, sorting
 * and database lookups run on a private HandlerThread through workHandler; listener callbacks go
 * through mainHandler, and search results go through the view's own handler. The loaded flags
 * record whether the last request of each kind succeeded, so an empty list can be told apart from
 * a failure, and release() quits the worker thread and cancels the book fetch.
 */
package cloud2;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.cloud3.vo.AlreBexBase;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.cloud3.vo.DataLoadCallback;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import cloud.AlreBexDb;
import cloud.dalvetec.CloudSyncManager;
import cloud.dalvetec.CloudSyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责获取数据，并进行过滤和排序的管理类
 * 该类会创建一个工作线程用于执行排序和过滤操作
 */
public class AlreBexManager {
    /**
     * Bound to the main looper, so every listener callback in this class arrives on the main
     * thread and may touch UI.
     */
    private Handler mainHandler;
    /**
     * Started in the constructor and quit in release(). After the quit, runnables posted to
     * workHandler are not run, so sorts and searches stop producing callbacks without any error.
     */
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Replaced on the main thread by loadNotebooks and read on the worker thread by sortNotebooks
     * and searchNotebooks.
     */
    private List<CloudNotebookBean> notebooks;//笔记
    /**
     * Holds the last notebook search result. Without a keyword it is the same list object as
     * notebooks, not a copy.
     */
    private List<CloudNotebookBean> filteredNotebooks;//过滤后的笔记
    /**
     * Accumulated album pages. A load-more response is merged only when this is already non-null.
     */
    private List<Album> albums;
    /**
     * Replaced by a fresh list on every searchAlbums run and handed to the view as is.
     */
    private List<AlreBexBase> filteredAlbums;
    /**
     * Last parsed reserve response; replaced on every string response in loadReserve, even a
     * malformed one.
     */
    private CloudReserveBean reserveData;
    /**
     * Built only when the reserve list is non-empty. Its item list is refilled by each
     * searchReserve run.
     */
    private CloudReserveBean searchReserveData;
    /**
     * Reserve items whose isShelf flag is true; backs filter type 1.
     */
    private CloudReserveBean reserveUpData;
    /**
     * Reserve items whose isShelf flag is false; backs filter type 2.
     */
    private CloudReserveBean reserveNoUpData;
    /**
     * True after a successful book fetch and false after a failed one. loadSortedBooks uses it to
     * tell an empty result apart from an error.
     */
    private boolean bookLoaded;
    private boolean albumLoaded;
    private boolean notebookLoaded;
    private boolean reserveLoaded;
    /**
     * Kept so release() can cancel a book fetch that is still running.
     */
    private CloudSyncTask loadTask;
    /**
     * Number of the last album page merged into albums. A load-more request asks for page + 1.
     */
    private int page = 1;
    /**
     * True when the most recent album page returned at least one item. Also passed as hasMore by
     * sortNotebooks.
     */
    private boolean hasMoreAlbums;
    /**
     * Guards against overlapping book fetches. It is false while a fetch is running and set true
     * again when the fetch returns or fails. A loadBookShelf call made in between does nothing and
     * calls no listener.
     */
    private boolean loadingBooks = true;

    /**
     * Callbacks for the cloud book shelf. In this class onLocalLoaded is only called with two
     * nulls, when the local store holds no books after a successful fetch.
     */
    public interface BookListListener {
        void onLoaded(List<AlreBex> bookList);
        void onError();
        void onLocalLoaded(Cursor cursor, List<String> addedKeys);
    }

    /**
     * Receives album lists on the main thread. hasMore mirrors hasMoreAlbums; it is false for the
     * empty-list case.
     */
    public interface AlbumListListener {
        void onLoaded(List<AlreBexBase> alreBexBases, boolean hasMore);
        void onError();
    }

    /**
     * Receives notebook lists on the main thread, or onError when nothing could be loaded.
     */
    public interface NotebookListener {
        void onLoaded(List<CloudNotebookBean> alreBexBases, boolean hasMore);
        void onError();
    }


    public interface ResultCallback {
        void onResult(String keyword, boolean hasResult);
    }

    /**
     * Starts the worker thread at once, so each instance owns a running thread until release() is
     * called.
     */
    public AlreBexManager(){
        mainHandler = new Handler(Looper.getMainLooper());
        workThread = new HandlerThread("AlreBexWorkThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    /**
     * 加载专辑列表
     */
    public void loadAlbums(final CloudPresenter presenter, final AlbumListListener listener, boolean loadMore) {
        // Handles the album list response. Event 0 reports onError, the event-5 branch parses
        // param as JSON text, and every other event is ignored.
        final PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventType, Object param, Object... data) {
                switch (eventType) {
                    case 0:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError();
                            }
                        });
                        break;
                    case 5:
                        try {
                            JSONObject jsonObject = new JSONObject((String)param);
                            // Only code 0 changes album state. Any other code, or an exception
                            // while parsing, ends in onError on the main thread.
                            int code = jsonObject.optInt("code");
                            if(code == 0) {
                                final List<Album> albumList = JsonUtil.parseList(jsonObject.optString("body"), Album.class);
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Set before the presenter check, so success is recorded
                                        // even when no view is attached to receive the list.
                                        albumLoaded = true;
                                        if(presenter == null || presenter.getView() == null) return;
                                        // A first-page load replaces albums and resets page to 1,
                                        // discarding any pages merged before.
                                        if(!loadMore) {
                                            albums = albumList;
                                            page = 1;
                                        }else{
                                            // Trace: page is 1, so load-more requests page 2. A
                                            // 10-item response is appended and page becomes 2. A
                                            // parsed but empty page is still "appended" and still
                                            // advances page. A response that arrives while albums
                                            // is null is dropped and page stays unchanged.
                                            if(albums != null && albumList != null) {
                                                albums.addAll(albumList);
                                                page++;
                                            }
                                        }
                                        // An empty page turns load-more off. For example, a first
                                        // page with 0 items gives hasMoreAlbums false.
                                        hasMoreAlbums = (albumList != null && albumList.size() > 0);
                                        // While searching, the result reaches the view through
                                        // searchAlbums and the view's handler, not through this
                                        // listener.
                                        if(presenter.getView().isSearching()) {
                                            searchAlbums(CloudPresenter.keyword, presenter, presenter.getView().albumRequestTag, presenter.getView().getAlbumSortType());
                                        }else {
                                            if (albums != null && albums.size() > 0) {
                                                AlreBexManager.this.sortAlbums(presenter.getView().albumSortType, listener);
                                            } else {
                                                // An empty album list is reported as a loaded empty
                                                // list, not as an error.
                                                listener.onLoaded(null, false);
                                            }
                                        }
                                    }
                                });
                            }else{
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onError();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError();
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Cleared before the request, so sortAlbums reports onError for an empty list until this
        // response succeeds.
        albumLoaded = false;
        // Page parameter example: load-more with page 3 asks for page 4; a normal load asks for
        // page 1.
        PluginRely.getUrlString(HttpChannel.CacheMode.NET_ONLY.getRequstType(), URL.appendURLParam(URL.URL_VOICE_ASSET_LIST + "&page=" + (loadMore ? page + 1 : 1)+"&reqType=0"), netListener, null);
    }

    /**
     * 加载云书架书籍：从服务器拉取并写入本地库，
     * 再查本地库，刷新书籍列表
     */
    public void loadBookShelf(CloudPresenter presenter, final BookListListener listener) {
        // init() runs on every call, even when a fetch is already running and nothing else
        // happens.
        cloud.dalvetec.AlreBexManager.getInstance().init();
        //加载服务器数据
        if(loadingBooks) {
            // Cleared before the fetch starts; both callbacks set it back to true as their first
            // step.
            loadingBooks = false;
            loadTask = CloudSyncManager.getInstance().fetchAllBooks(new DataLoadCallback<AlreBex>() {
                @Override
                public void onDataLoaded(int command, final List<AlreBex> bookList, int totalNum, int totalPage) {
                    loadingBooks = true;
                    // A null or empty fetch result saves nothing, so books already in the local
                    // store are still shown.
                    if(bookList != null && bookList.size() > 0) {
                        cloud.dalvetec.AlreBexManager.getInstance().saveBooks(bookList);
                    }
                    final int count = cloud.dalvetec.AlreBexManager.getInstance().countBooks();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Set before the presenter check, so the success is kept even when the
                            // view is gone.
                            bookLoaded = true;
                            if (presenter == null || presenter.getView() == null) return;
                            if (presenter.getView().isSearching()) {
                                searchBooks(CloudPresenter.keyword, presenter, presenter.getView().localRequestTag, presenter.getView().getBookFilterType());
                            }else {
                                // A zero count after a successful fetch is signalled as
                                // onLocalLoaded(null, null) rather than as an empty onLoaded.
                                if (count == 0) {
                                    listener.onLocalLoaded(null, null);
                                } else {
                                    // The view's book filter type selects which local query runs
                                    // on the worker thread.
                                    AlreBexManager.this.loadSortedBooks(presenter.getView().getBookFilterType(), listener);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    loadingBooks = true;
                    final int count = cloud.dalvetec.AlreBexManager.getInstance().countBooks();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With bookLoaded false, loadSortedBooks reports onError for an empty
                            // query until a later fetch succeeds.
                            bookLoaded = false;
                            if(listener == null) return;
                            if(count < 1) {
                                listener.onError();

                                // 有网络但没有书籍数据时上报未加载事件
                                if(DeviceInfor.getNetTypeImmediately(APP.getAppContext()) != -1) {
                                    EventMapData data = new EventMapData();
                                    data.page_type = "my_book";
                                    data.page_name = "我的书籍";
                                    data.page_key = "";
                                    data.cli_res_type = "show";
                                    ArrayMap<String, String> ext = new ArrayMap<String, String>();
                                    ext.put("status", "unload");
                                    data.ext = ext;
                                    Util.showEvent(data);
                                }
                            }else if(presenter != null && presenter.getView() != null){
                                loadSortedBooks(presenter.getView().getBookFilterType(), listener);
                            }
                        }
                    });
                }
            }, AlreBexDb.getInstance().getLastUpdateTime());
        }
    }

    /**
     * 加载运营地址的数据
     */
    public void loadReserve(final CloudPresenter cloudPresenter) {
        // Each call makes its own HttpChannel and listener, so overlapping calls each replace
        // reserveData when their responses arrive.
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase clientBase, int eventType, Object param) {
                switch (eventType) {
                    case 5:
                        if (param != null && param instanceof String) {
                            // parseReserve never returns null, so the fields below are always
                            // filled after a string response.
                            reserveData = parseReserve((String) param);
                            // When the list is empty the up and no-up beans point at reserveData,
                            // and searchReserveData may still be null.
                            if(reserveData != null && reserveData.mBookList != null && reserveData.mBookList.size() > 0) {
                                reserveUpData = new CloudReserveBean();
                                reserveNoUpData = new CloudReserveBean();
                                searchReserveData = new CloudReserveBean();
                                List<CloudReserveBean.ReserveBookItem> reserveUpBookItem = new ArrayList<CloudReserveBean.ReserveBookItem>();
                                List<CloudReserveBean.ReserveBookItem> reserveNoUpBookItem = new ArrayList<CloudReserveBean.ReserveBookItem>();
                                // Partition example: three items with isShelf true, false, true
                                // give an up list of two and a no-up list of one, in response
                                // order, while reserveData keeps all three.
                                for (int i = 0; i < reserveData.mBookList.size(); i++) {
                                    CloudReserveBean.ReserveBookItem bookitem = reserveData.mBookList.get(i);
                                    if (bookitem.isShelf) {
                                        reserveUpBookItem.add(bookitem);
                                    } else {
                                        reserveNoUpBookItem.add(bookitem);
                                    }
                                }
                                reserveUpData.mBookList = reserveUpBookItem;
                                reserveNoUpData.mBookList = reserveNoUpBookItem;
                                // The tip message is copied to each derived bean so every filter
                                // shows the same tip.
                                reserveUpData.mTipMessage = reserveData.mTipMessage;
                                reserveNoUpData.mTipMessage = reserveData.mTipMessage;
                                searchReserveData.mTipMessage = reserveData.mTipMessage;
                            } else {
                                reserveUpData = reserveData;
                                reserveNoUpData = reserveData;
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Set before the view check, so the load counts as done even
                                    // without a view.
                                    reserveLoaded = true;
                                    if (cloudPresenter.getView() == null) return;
                                    if(cloudPresenter.getView().isSearching()) {
                                        searchReserve(CloudPresenter.keyword, cloudPresenter, cloudPresenter.getView().reserveRequestTag, cloudPresenter.getView().getReserveFilterType());
                                    }else {
                                        // Filter type 0 shows all items, 1 the isShelf items and 2
                                        // the rest. Any other value falls back to reserveData.
                                        CloudReserveBean reverb = reserveData;
                                        switch (cloudPresenter.getView().reserveFilterType) {
                                            case 0:
                                                reverb = reserveData;
                                                break;
                                            case 1:
                                                reverb = reserveUpData;
                                                break;
                                            case 2:
                                                reverb = reserveNoUpData;
                                                break;
                                            default:
                                                break;
                                        }
                                        cloudPresenter.getView().applyReserveData(reverb, true);
                                    }
                                }
                            });
                        }
                        break;
                    case 0:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (cloudPresenter.getView() == null) return;
                                cloudPresenter.getView().applyReserveData(null, false);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        // Cleared before the request. It stays false if the request fails or the response is not a
        // string.
        reserveLoaded = false;
        httpChannel.get2(URL.appendURLParam(URL.URL_CLOUD_RESERVE));
    }

    /**
     * 加载笔记
     */
    public void loadNotebooks(final CloudPresenter presenter, final NotebookListener listener, final boolean isLoadMore) {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase httpClientBase, int eventType, final Object param) {
                switch (eventType) {
                    case 5:
                        if (param != null && param instanceof String) {
                            try {
                                JSONObject notebooksJsonData = new JSONObject((String) param);
                                // A missing "code" reads as -1 and takes the error branch.
                                int code = notebooksJsonData.optInt("code", -1);
                                if (code == 0) {
                                    // Set on the HTTP callback thread before the body is parsed,
                                    // so it is already true even if parsing fails afterwards.
                                    notebookLoaded = true;
                                    JSONObject jsonObjectBody = notebooksJsonData.optJSONObject("body");
                                    String notebooksList = jsonObjectBody.optString("list");
                                    int count = jsonObjectBody.optInt("count", 0);
                                    // 有云笔记时记录显示云笔记入口
                                    SPHelperTemp.getInstance().setBoolean("is_show_notebook",count>0);
                                    // fastjson turns the "list" text into beans. The result may be
                                    // null, which is handled below.
                                    final List<CloudNotebookBean> notebooksDatas = JSON.parseArray(notebooksList, CloudNotebookBean.class);
                                    //为本地已有的书籍补充文件路径
                                    if(notebooksDatas != null) {
                                        for (CloudNotebookBean bean : notebooksDatas) {
                                            if(bean != null){
                                                // The notebook's bookId is looked up as an ISBN in
                                                // the local database. A match gives the local file
                                                // path, which sortNotebooks type 2 later checks.
                                                BookItem item = DBAdapter.getInstance().queryBookByISBN(bean.getBookId());
                                                if(item != null){
                                                    bean.setFilePath(item.mFile);
                                                }
                                            }
                                        }
                                    }
                                    // notebooks is replaced only when a view is attached;
                                    // otherwise the parsed list is discarded.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (presenter == null || presenter.getView() == null) return;
                                            notebooks = notebooksDatas;
                                            if (notebooks != null && notebooks.size() > 0) {
                                                if (presenter.getView().isSearching()) {
                                                    // The search path pre-increments the view's
                                                    // notebookRequestTag and passes the new value.
                                                    searchNotebooks(CloudPresenter.keyword, presenter, ++presenter.getView().notebookRequestTag, presenter.getView().getNotebookSortType());
                                                } else {
                                                    AlreBexManager.this.sortNotebooks(presenter.getView().notebookSortType, listener);
                                                }
                                            } else {
                                                if (listener != null) {
                                                    // For a null or empty list the listener gets that
                                                    // list itself, with isLoadMore as the hasMore flag.
                                                    listener.onLoaded(notebooksDatas, isLoadMore);
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null)
                                                listener.onError();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.onError();
                                    }
                                });
                            }
                        }
                        break;
                    case 0:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null) {
                                    listener.onError();
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
        // Cleared before the request, so sortNotebooks reports onError for an empty list until a
        // code-0 response arrives.
        notebookLoaded = false;
        httpChannel.get2(URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK));
    }

    /**
     * 解析运营地址的json数据
     */
    private CloudReserveBean parseReserve(String jsonData) {
        // Always returns a bean, and any exception keeps what was set before it. A missing "body"
        // gives a bean with null tip and null list. A missing "bookList" gives the tip and a null
        // list.
        CloudReserveBean reserve = new CloudReserveBean();
        try {
            JSONObject root = new JSONObject(jsonData);
            JSONObject jsonObject = root.optJSONObject("body");
            reserve.mTipMessage = jsonObject.optString("tipMessage");
            final JSONArray bookList = jsonObject.optJSONArray("bookList");
            // A null list here makes loadReserve point the up and no-up beans at reserveData
            // itself.
            if (bookList != null) {
                reserve.mBookList = new ArrayList<CloudReserveBean.ReserveBookItem>();
                for (int i = 0; i < bookList.length(); i++) {
                    // A non-object entry yields null here; the next line throws, and parsing stops
                    // with the items read so far kept.
                    JSONObject objectchild = bookList.optJSONObject(i);
                    CloudReserveBean.ReserveBookItem bookitemchild = new CloudReserveBean.ReserveBookItem();
                    bookitemchild.id = objectchild.optString("id");
                    bookitemchild.name = objectchild.optString("name");
                    bookitemchild.author = objectchild.optString("author");
                    bookitemchild.picUrl = objectchild.optString("picUrl");
                    bookitemchild.createTime = objectchild.optString("createTime");
                    bookitemchild.isbn = objectchild.optString("isbn");
                    bookitemchild.bookUrl = objectchild.optString("bookUrl");
                    bookitemchild.buyUrl = objectchild.optString("buyUrl");
                    bookitemchild.bottom = objectchild.optString("bottom");
                    // A missing isShelf reads as false, so such items go to the no-up list.
                    bookitemchild.isShelf = objectchild.optBoolean("isShelf");
                    reserve.mBookList.add(bookitemchild);
                }
            }
        } catch (Exception e) {

        }
        return reserve;
    }

    /**
     * The thread is not restarted, so the instance cannot run sorts or searches after this call.
     */
    public void release(){
        workThread.quit();
        if(loadTask != null) {
            loadTask.cancel();
        }
    }

    /**
     * 依据设置，对笔记进行排序处理
     * @param sortType
     * @param listener
     */
    public void sortNotebooks(final int sortType, final NotebookListener listener) {
        // The empty case never touches the worker thread. notebookLoaded decides the result: true
        // gives onLoaded(null, false), false gives onError.
        if(notebooks == null || notebooks.size() == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(notebookLoaded) {
                        if(listener != null) {
                            listener.onLoaded(null, false);
                        }
                    }else{
                        if(listener != null) {
                            listener.onError();
                        }
                    }
                }
            });
        } else {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Sorts a new list, so notebooks keeps its server order.
                    final List<CloudNotebookBean> sortList = new ArrayList<CloudNotebookBean>();
                    // Type 2 keeps only notebooks with a non-empty file path that queryBook cannot
                    // find. Notebooks with no local path are dropped.
                    if(sortType == 2) {
                        for (int i = 0; i < notebooks.size(); i++) {
                            CloudNotebookBean book = notebooks.get(i);
                            if (book != null && !TextUtils.isEmpty(book.getFilePath()) && DBAdapter.getInstance().queryBook(book.getFilePath()) == null) {
                                sortList.add(book);
                            }
                        }
                    } else {
                        sortList.addAll(notebooks);
                    }
                    // Type 0 sorts by time, newest first: times 300, 100, 200 become 300, 200,
                    // 100. Any other type sorts ascending by getPinYin() compareTo.
                    Collections.sort(sortList, new Comparator() {
                        public int compare(Object lhs, Object rhs) {
                            return compareBooks((AlreBexBase)lhs, (AlreBexBase)rhs);
                        }

                        public int compareBooks(AlreBexBase lhs, AlreBexBase rhs) {
                            return sortType != 0 ? lhs.getPinYin().compareTo(rhs.getPinYin()) : lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
                        }
                    });

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(listener != null) {
                                listener.onLoaded(sortList,hasMoreAlbums);
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * 依据设置，对专辑列表进行排序处理
     * @param sortType
     * @param listener
     */
    public void sortAlbums(final int sortType, final AlbumListListener listener) {
        // The empty case skips the worker. albumLoaded picks onLoaded(null, false) or onError.
        if(albums == null || albums.size() == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(albumLoaded) {
                        listener.onLoaded(null, false);
                    }else{
                        listener.onError();
                    }
                }
            });
        }else {
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Sorts a new list, so albums keeps its page order for later load-more merges.
                    final List<AlreBexBase> sortList = new ArrayList<AlreBexBase>();
                    // Type 2 keeps only albums for which queryBookID finds no local book with the
                    // same id and type.
                    if (sortType == 2) {
                        for (int i = 0; i < albums.size(); i++) {
                            Album album = albums.get(i);
                            //只保留书库中不存在的专辑
                            if (DBAdapter.getInstance().queryBookID(album.id, album.type) == null) {
                                sortList.add(album);
                            }
                        }
                    } else {
                        sortList.addAll(albums);
                    }
                    // Same order rules as notebooks: type 0 newest first by time, other types
                    // ascending by getPinYin().
                    Collections.sort(sortList, new Comparator() {
                        public int compare(Object lhs, Object rhs) {
                            return compareBooks((AlreBexBase) lhs, (AlreBexBase) rhs);
                        }

                        public int compareBooks(AlreBexBase lhs, AlreBexBase rhs) {
                            return sortType != 0 ? lhs.getPinYin().compareTo(rhs.getPinYin()) : lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
                        }
                    });

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(sortList, hasMoreAlbums);
                        }
                    });
                }
            });
        }
    }

    /**
     * 根据过滤条件，加载对应的列表
     * @return
     */
    private List<AlreBex> queryBooks(int filter) {
        // Filter 0 returns all books, 1 getBoughtBooks(true), 2 getBoughtBooks(false) and 3 the
        // books not on the shelf. Any other value returns null. The query runs on the calling
        // thread, and its callers here call it from the worker.
        List<AlreBex> books = null;
        switch(filter) {
            case 0:
                books = cloud.dalvetec.AlreBexManager.getInstance().getAllBooks();
                break;
            case 1:
                books = cloud.dalvetec.AlreBexManager.getInstance().getBoughtBooks(true);
                break;
            case 2:
                books = cloud.dalvetec.AlreBexManager.getInstance().getBoughtBooks(false);
                break;
            case 3:
                books = cloud.dalvetec.AlreBexManager.getInstance().getBooksNotOnShelf();
                break;
        }
        return books;
    }

    /**
     * 依据设置，对云书架列表进行排序处理
     * @param sortType
     * @param listener
     */
    public void loadSortedBooks(final int sortType, final BookListListener listener) {
        // Despite its name, sortType is passed to queryBooks as a filter. No sort happens here;
        // the order is the one queryBooks returns.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<AlreBex> finalList = queryBooks(sortType);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            // Examples: bookLoaded false and 0 books gives onError. bookLoaded
                            // true and 0 books gives onLoaded with the empty list. Filter 7 with
                            // bookLoaded true gives onLoaded(null).
                            if(!bookLoaded && (finalList == null || finalList.size() <= 0)) {
                                listener.onError();
                            }else{
                                listener.onLoaded(finalList);
                            }
                        }
                    }
                });
            }
        });
    }

    public boolean isBookLoaded() {
        return bookLoaded;
    }

    public boolean isAlbumLoaded() {
        return albumLoaded;
    }

    public boolean isReserveLoaded() {
        return reserveLoaded;
    }

    public boolean isNotebookLoaded() {
        return notebookLoaded;
    }

    /**
     * 根据过滤条件，从服务器数据中取出对应的预约书籍
     * @param filter
     * @return
     */
    public CloudReserveBean getReserve(int filter) {
        // Returns the shared beans, not copies. Filter values other than 0 to 2 give null, and
        // before loadReserve runs all three give null.
        CloudReserveBean reverb = null;
        switch(filter) {
            case 0:
                reverb = reserveData;
                break;
            case 1:
                reverb = reserveUpData;
                break;
            case 2:
                reverb = reserveNoUpData;
                break;
        }
        return reverb;
    }

    /**
     * 根据搜索关键词和过滤条件，从本地数据库中查询书籍
     * @param keywords
     * @param presenter
     */
    public void searchBooks(final String keywords, final CloudPresenter presenter, final int tag, final int filterType) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is checked before and after the query because it can go away while the
                // database runs. The tag is handed back to the view unchanged.
                if(presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) return;
                List<AlreBex> books = null;
                // A keyword search ignores filterType; an empty keyword falls back to the filtered
                // query.
                if(!TextUtils.isEmpty(keywords)) {
                    books = cloud.dalvetec.AlreBexManager.getInstance().searchBooks(keywords);
                }else {
                    books = queryBooks(filterType);
                }
                final List<AlreBex> list = books;
                if(presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) return;
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(presenter != null && presenter.getView() != null) {
                            // The cursor argument is always null here; the books go in the list
                            // argument.
                            presenter.getView().onLocalBooksLoaded(null, list, true, tag);
                        }
                    }
                });
            }
        });
    }

    /**
     * 根据搜索关键词和过滤条件，从专辑列表中查询
     * @param keywords
     * @param presenter
     * @param tag
     * @param sortType 为2时过滤掉书库中已有的专辑
     */
    public void searchAlbums(final String keywords, final CloudPresenter presenter, final int tag, final int sortType) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if(presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) return;
                filteredAlbums = new ArrayList<AlreBexBase>();
                if(albums != null && albums.size() > 0) {
                    // A keyword matches as a case-sensitive substring of name or author, and the
                    // type 2 filter is skipped. For example, "ab" matches "Tab" but not "AB".
                    if(!TextUtils.isEmpty(keywords)) {
                        for (int i = 0; i < albums.size(); i++) {
                            Album album = albums.get(i);
                            if (album.name.contains(keywords)
                                    || album.author.contains(keywords)) {
                                filteredAlbums.add(album);
                            }
                        }
                    }else if(sortType == 2){
                        for (int i = 0; i < albums.size(); i++) {
                            Album album = albums.get(i);
                            //只保留书库中不存在的专辑
                            if (DBAdapter.getInstance().queryBookID(album.id, album.type) == null) {
                                filteredAlbums.add(album);
                            }
                        }
                    } else {
                        filteredAlbums.addAll(albums);
                    }
                    // Sorted in place, with type 0 newest first and other types by pinyin. An
                    // empty albums list yields an empty, unsorted result.
                    Collections.sort(filteredAlbums, new Comparator() {
                        public int compare(Object lhs, Object rhs) {
                            return compareBooks((AlreBexBase)lhs, (AlreBexBase)rhs);
                        }

                        public int compareBooks(AlreBexBase lhs, AlreBexBase rhs) {
                            return sortType != 0 ? lhs.getPinYin().compareTo(rhs.getPinYin()) : lhs.getTime() > rhs.getTime() ? -1 : (lhs.getTime() < rhs.getTime() ? 1 : 0);
                        }
                    });
                }
                if(presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) return;
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(presenter != null && presenter.getView() != null) {
                            // The posted list is the one just built. A later search assigns a new
                            // list to the field and leaves this one unchanged.
                            presenter.getView().onBookDataLoaded(filteredAlbums, true, false, tag);
                        }
                    }
                });
            }
        });
    }


    /**
     * 根据搜索关键词和过滤条件，从云运营数据中查询书籍
     * @param keywords
     * @param presenter
     * @param filterType 没有关键词时按此条件取数据
     * @param tag
     */
    public void searchReserve(final String keywords, final CloudPresenter presenter, final int tag, final int filterType) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if(presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) return;
                // When reserveData has no items, searchReserveData is posted unchanged: whatever
                // loadReserve or an earlier search left in it.
                if(reserveData != null && reserveData.mBookList != null && reserveData.mBookList.size() > 0) {
                    searchReserveData.mBookList = new ArrayList<CloudReserveBean.ReserveBookItem>();
                    // A keyword search always covers every reserve item and ignores filterType.
                    // For example, "Li" matches an author "Li Bai" whether that item is on the
                    // shelf or not.
                    if(!TextUtils.isEmpty(keywords)) {
                        for (int i = 0; i < reserveData.mBookList.size(); i++) {
                            CloudReserveBean.ReserveBookItem book = reserveData.mBookList.get(i);
                            if(book.name.contains(keywords) || book.author.contains(keywords)) {
                                searchReserveData.mBookList.add(book);
                            }
                        }
                    }else{
                        // Without a keyword, it copies the items of the bean that getReserve picks
                        // for filterType.
                        searchReserveData.mBookList.addAll(getReserve(filterType).mBookList);
                    }
                }
                if(presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) return;
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(presenter != null && presenter.getView() != null) {
                            presenter.getView().onReserveLoaded(searchReserveData, true, tag);
                        }
                    }
                });
            }
        });
    }

    /**
     * 笔记过滤
     * @param keywords
     * @param presenter
     * @param tag
     */
    public void searchNotebooks(final String keywords, final CloudPresenter presenter, final int tag, final int sortType) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if(presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) return;
                filteredNotebooks = new ArrayList<CloudNotebookBean>();
                if(notebooks != null && notebooks.size() > 0) {
                    // A keyword matches only the book name, so notebooks with an empty name never
                    // match. No sorting happens; the order is that of notebooks.
                    if(!TextUtils.isEmpty(keywords)) {
                        for (int i = 0; i < notebooks.size(); i++) {
                            CloudNotebookBean noteBook = notebooks.get(i);
                            String bookName = noteBook.getBookName();
                            if (!TextUtils.isEmpty(bookName) && bookName.contains(keywords)) {
                                filteredNotebooks.add(noteBook);
                            }
                        }
                    } else {
                        // Assigns notebooks itself, so later changes to either field's list show
                        // in both.
                        filteredNotebooks = notebooks;
                    }
                }
                if(presenter == null || presenter.getView() == null || presenter.getView().getHandler() == null) return;
                presenter.getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if(presenter != null && presenter.getView() != null) {
                            presenter.getView().onNotebookLoaded(filteredNotebooks, true, false, tag);
                        }
                    }
                });
            }
        });
    }

    /**
     * 检查某本书在服务器上是否存在
     * @param cloudPresenter
     * @param clickAlreBex
     */
    public void checkBookExist(final CloudPresenter cloudPresenter, final AlreBexBase clickAlreBex) {
        // bookId stays empty for items of any other type, and the request is still sent.
        String bookId = "";
        if(clickAlreBex instanceof AlreBex) {
            bookId = String.valueOf(((AlreBex)clickAlreBex).mBookId);
        }else if(clickAlreBex instanceof CloudReserveBean.ReserveBookItem){
            bookId = ((CloudReserveBean.ReserveBookItem)clickAlreBex).id;
        }

        // The bookId is appended here; appendURLParam adds the common parameters when the request
        // is sent below.
        String url = URL.URL_EXIST_ASSET_BOOK + "&bookId=" + bookId;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase clientBase, int eventType, final Object param) {
                switch (eventType) {
                    case 5:
                        if (param != null && param instanceof String) {
                            try {
                                JSONObject jsonObject = new JSONObject((String)param);
                                // Only a true "mes" reaches the view. False, a missing field, a
                                // parse failure or any other event gives no callback at all.
                                boolean mes = jsonObject.optBoolean("mes");
                                if(mes) {
                                    Message msg = Message.obtain();
                                    msg.what = CloudFragment.MSG_BOOK_EXIST;
                                    // The clicked item travels as msg.obj, so the view's handler
                                    // can act on that exact item.
                                    msg.obj = clickAlreBex;
                                    cloudPresenter.getView().getHandler().sendMessage(msg);
                                }
                            } catch (Exception e) {

                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        httpChannel.get2(URL.appendURLParam(url));
    }

    /**
     * 从保留数据中移除该本书
     * @param bookItem
     */
    public void removeReserveBook(CloudReserveBean.ReserveBookItem bookItem) {
        // Each list removes by equals, first match only, and empty lists are skipped. If
        // loadReserve pointed the up and no-up beans at reserveData, later removes find nothing,
        // since the same list was already changed.
        if(reserveData != null && reserveData.mBookList != null && reserveData.mBookList.size() > 0) {
            reserveData.mBookList.remove(bookItem);
        }

        if(reserveUpData != null && reserveUpData.mBookList != null && reserveUpData.mBookList.size() > 0) {
            reserveUpData.mBookList.remove(bookItem);
        }

        if(reserveNoUpData != null && reserveNoUpData.mBookList != null && reserveNoUpData.mBookList.size() > 0) {
            reserveNoUpData.mBookList.remove(bookItem);
        }

        if(searchReserveData != null && searchReserveData.mBookList != null && searchReserveData.mBookList.size() > 0) {
            searchReserveData.mBookList.remove(bookItem);
        }
    }

    /**
     * 从笔记数据中移除该笔记
     * @param noteBookItem
     */
    public void removeNotebook(CloudNotebookBean noteBookItem) {
        // List.remove removes the first equal element only. When filteredNotebooks is the same
        // list as notebooks, the second remove finds nothing left to remove.
        if(notebooks != null && notebooks.size()>0){
            notebooks.remove(noteBookItem);
        }

        if(filteredNotebooks != null && filteredNotebooks.size()>0){
            filteredNotebooks.remove(noteBookItem);
        }
    }


}
