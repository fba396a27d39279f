/*
 * Fills the price-drop list from the manager's known books at once, then registers itself and
 * starts a server refresh. When the refresh completes, it swaps in the refreshed list and redraws
 * if the view is still attached.
 */
package presenter;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.List;

/**
 * 降价提醒页：先显示已知的降价书，再向服务端刷新当前价格
 */
public class PriceRemindPresenter extends FragmentPresenter<PriceRemindFragment> implements PriceRemindManager.PriceRemindCallback {

    private List<PriceRemindBook> books;

    public PriceRemindPresenter(PriceRemindFragment view) {
        super(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The known books are shown first, before any server answer.
        books = PriceRemindManager.getInstance().getPriceDropBooks();
        getView().refreshBookList();
        // The callback is set before startRefresh, so a refresh that finishes quickly still
        // reaches this presenter.
        PriceRemindManager.getInstance().setCallback(this);
        PriceRemindManager.getInstance().startRefresh();
    }

    public List<PriceRemindBook> getBooks() {
        return books;
    }

    @Override
    public void onComplete() {
        // The list is replaced even when the view is detached, so a later getBooks returns the
        // refreshed books.
        books = PriceRemindManager.getInstance().getRefreshedBooks();
        if (isViewAttached()) {
            getView().hideErrorView();
            getView().refreshBookList();
        }
    }

    @Override
    public void onEmpty(String msg) {
        if (isViewAttached()) {
            getView().showErrorView();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the callback stops the manager from calling this presenter after it is
        // destroyed.
        PriceRemindManager.getInstance().setCallback(null);
        super.onDestroy();
    }
}
