/*
 * Loads and presents four cloud lists through one AlreBexManager: purchased albums, shelf books,
 * the reserve list and notebooks. Each load increments a request counter held on the fragment and
 * stamps that value on a fresh listener, so each result reaches the fragment with its request id.
 * Listeners hold the presenter weakly and silently drop results once the presenter or its view is
 * gone. Sorting and searching work by tab index (0 books, 1 albums, 2 reserve, 3 notebooks) and
 * only touch a tab whose data has loaded. The manager is released in onDestroy.
 */
package com.torbedor.iReader.ui.presenter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.AlreBex;
import com.torbedor.iReader.cloud3.vo.AlreBexBase;
import com.torbedor.iReader.cloud3.vo.CloudNotebookBean;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;

import cloud2.AlreBexManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class CloudPresenter extends FragmentPresenter<CloudFragment> {
    /**
     * Created in the constructor and released in onDestroy; every load, sort, search and click
     * action goes through it.
     */
    private AlreBexManager dataLoader;

    public CloudPresenter(CloudFragment view) {
        super(view);
        dataLoader = new AlreBexManager();
    }


    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // The first view creation starts all four loads at once, and false marks the album load as
        // a first page rather than a load-more.
        loadBuyedAlbums(false);
        loadCloudBooks();
        loadReserve();
        loadNotebooks();
    }

    /**
     * Opens the player page by route, passing the type and id under "reqType" and "albumId" with
     * "isPlay" set to false.
     */
    public void launchClubPlayer(int resourceType, int resourceId) {
        Bundle bundle = new Bundle();
        bundle.putInt("reqType",resourceType);
        bundle.putInt("albumId",resourceId);
        bundle.putBoolean("isPlay", false);
        PluginRely.startActivityOrFragment(mView.getActivity(),"page://main/ClubPlayerActivity",bundle);
    }


    /**
     * The caller sets the public requestId before handing the listener to the manager, and both
     * callbacks echo it back.
     */
    private static class BuyedAlbumListener implements AlreBexManager.AlbumListListener {
        private WeakReference<CloudPresenter> presenterRef;
        public int requestId;

        public BuyedAlbumListener(CloudPresenter presenter) {
            presenterRef = new WeakReference<CloudPresenter>(presenter);
        }

        @Override
        public void onLoaded(List<AlreBexBase> data, boolean hasMore) {
            // Each callback in these listeners starts with this guard: if the weak reference is
            // cleared or the view is null, the result is dropped.
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }

            presenterRef.get().getView().onBookDataLoaded(data, true, hasMore, requestId);
        }

        @Override
        public void onError() {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }

            // An error reaches the fragment as null data, a false success flag and no more pages.
            presenterRef.get().getView().onBookDataLoaded(null, false, false, requestId);
        }
    }


    private static class AlreBexListener implements AlreBexManager.BookListListener {
        private WeakReference<CloudPresenter> presenterRef;
        public int requestId;

        public AlreBexListener(CloudPresenter presenter) {
            presenterRef = new WeakReference<CloudPresenter>(presenter);
        }

        @Override
        public void onLocalLoaded(Cursor cursor, List<String> sourceIds) {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }

            presenterRef.get().getView().onLocalBooksLoaded(cursor, sourceIds, true, requestId);

        }

        @Override
        public void onLoaded(List<AlreBex> data) {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }

            // A loaded list goes to the same fragment callback with a null cursor, passed where
            // the source ids go.
            presenterRef.get().getView().onLocalBooksLoaded(null, data, true, requestId);

        }

        @Override
        public void onError() {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }

            presenterRef.get().getView().onLocalBooksLoaded(null, null, false, requestId);
        }

    }


    /**
     * The pre-increment gives each request a fresh id. For example, if albumRequestTag is 4, the
     * listener gets 5 and the field becomes 5, so the fragment's field always holds the newest id.
     */
    public void loadBuyedAlbums(boolean isLoadMore) {
        BuyedAlbumListener loadListener = new BuyedAlbumListener(this);
        loadListener.requestId = ++getView().albumRequestTag;
        dataLoader.loadAlbums(this, loadListener, isLoadMore);
    }

    public void loadCloudBooks() {
        AlreBexListener alreBexListener = new AlreBexListener(this);
        alreBexListener.requestId = ++getView().localRequestTag;
        dataLoader.loadBookShelf(this, alreBexListener);
    }

    /**
     * Loads the reserve list, which search and sorting then rely on.
     */
    public void loadReserve() {
        // Unlike the other loads, this one passes no listener and no request id.
        dataLoader.loadReserve(this);
    }

    public void loadNotebooks() {
        CloudNotebookListener listener = new CloudNotebookListener(this);
        listener.requestId = ++getView().notebookRequestTag;
        dataLoader.loadNotebooks(this, listener, false);
    }


    /**
     * Follows the same weak-reference and request-id pattern as the book and album listeners.
     */
    private static class CloudNotebookListener implements AlreBexManager.NotebookListener {
        private WeakReference<CloudPresenter> presenterRef;
        public int requestId;

        CloudNotebookListener(CloudPresenter presenter) {
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onLoaded(List<CloudNotebookBean> data, boolean hasMore) {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }

            presenterRef.get().getView().onNotebookLoaded(data, true, hasMore, requestId);
        }

        @Override
        public void onError() {

            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }

            presenterRef.get().getView().onNotebookLoaded(null, false, false, requestId);
        }
    }


    /**
     * Clears the shared search keyword before the tab checks, so a sort on a tab that has not
     * loaded still drops the earlier search. For example, position 1 before albums load returns
     * right after clearing it, with no loading shown. Positions other than 0 to 3 pass the checks,
     * and the posted task then only calls showLoading.
     */
    public void onSortChanged(final int position, final int sortType) {
        if (getView() == null) return;
        // 取消上次搜索
        keyword = "";
        switch (position) {
            case 1:
                if (!dataLoader.isAlbumLoaded()) {
                    return;
                }
                break;
            case 0:
                if (!dataLoader.isBookLoaded()) {
                    return;
                }
                break;
            case 3:
                if (!dataLoader.isNotebookLoaded()) {
                    return;
                }
                break;
            case 2:
                if (!dataLoader.isReserveLoaded()) {
                    return;
                }
                break;
        }

        // Scrolls first, then posts the work, so the loading state and the new request run on a
        // later pass of the fragment's handler.
        getView().scrollTabToTop(position);
        getView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mView.showLoading(position);
                switch (position) {
                    case 0:
                        AlreBexListener alreBexListener = new AlreBexListener(CloudPresenter.this);
                        alreBexListener.requestId = ++getView().localRequestTag;
                        dataLoader.loadSortedBooks(sortType, alreBexListener);
                        break;
                    case 1:
                        BuyedAlbumListener loadListener = new BuyedAlbumListener(CloudPresenter.this);
                        loadListener.requestId = ++getView().albumRequestTag;
                        dataLoader.sortAlbums(sortType, loadListener);
                        break;
                    case 3:
                        CloudNotebookListener listener = new CloudNotebookListener(CloudPresenter.this);
                        listener.requestId = ++getView().notebookRequestTag;
                        dataLoader.sortNotebooks(sortType, listener);
                        break;
                    case 2:
                        // The reserve case posts once more and reads the sorted list straight from
                        // the manager, with no listener or request id.
                        getView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                getView().applyReserveData(dataLoader.getReserve(sortType), dataLoader.isReserveLoaded());
                            }
                        });
                        break;
                }
            }
        });

    }

    /**
     * Passes the keyword under "keyWord" to the search plugin.
     */
    public void launchSearch(String key) {
        Bundle bundle = new Bundle();
        bundle.putString("keyWord", key);
        PluginFactory.launchSearchPlugin(getView().getActivity(), bundle, 3);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Released after super.onDestroy; callbacks still pending afterwards are stopped by the
        // listeners' weak-reference guard.
        dataLoader.release();
    }
    /**
     * Static, so it is shared by every instance. search sets it and onSortChanged clears it.
     */
    public static volatile String keyword;

    public void search(String key) {
        // Stored before the view check, so the keyword is kept even when the view is gone.
        keyword = key;
        if (getView() == null) return;

        // Each loaded tab gets its own loading state and search, with a fresh tag and the
        // fragment's current filter or sort; tabs not yet loaded are skipped. For example, with
        // only books and albums loaded, just localRequestTag and albumRequestTag advance.
        if (dataLoader.isBookLoaded()) {
            getView().showLoading(0);
            dataLoader.searchBooks(key, this, ++getView().localRequestTag, getView().getBookFilterType());
        }

        if (dataLoader.isAlbumLoaded()) {
            getView().showLoading(1);
            dataLoader.searchAlbums(key, this, ++getView().albumRequestTag, getView().getAlbumSortType());
        }

        if (dataLoader.isReserveLoaded()) {
            getView().showLoading(2);
            dataLoader.searchReserve(key, this, ++getView().reserveRequestTag, getView().getReserveFilterType());
        }

        if (dataLoader.isNotebookLoaded()) {
            getView().showLoading(3);
            dataLoader.searchNotebooks(key, this, ++getView().notebookRequestTag, getView().getNotebookSortType());
        }
    }

    public void onAlreBexClick(AlreBexBase data) {
        // Hands the clicked item to the manager together with this presenter.
        dataLoader.checkBookExist(this, data);
    }

    public void onReserveBookClick(CloudReserveBean.ReserveBookItem data) {
        // Passes the clicked reserve item to removeReserveBook.
        dataLoader.removeReserveBook(data);
    }

    public void onNotebookClick(CloudNotebookBean data) {
        // Passes the clicked notebook to removeNotebook.
        dataLoader.removeNotebook(data);
    }
}
