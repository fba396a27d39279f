/*
 * Runs the bookshelf screen. onCreate builds the gift and cloud-sync-guide helpers and registers
 * for account changes, and onDestroy removes that registration. onViewCreated checks whether a
 * gift banner should be fetched. Each onResume starts a shelf sync, either schedules a pending
 * restore or dismisses the cloud guide, and reports recommended-book exposure, which happens at
 * most once per instance. When the account switches to a different user, a visible gift banner is
 * dismissed and the daily gift check runs again. Actions on shelf items are handed to
 * BookShelfItemActions.
 */
package com.torbedor.iReader.ui.presenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.BookShelfItemActions;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.cloud3.ui.CloudSyncGuidePresenter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;

import app.gift.BookShelfGiftPresenter;
import app.gift.GiftLoadListener;
import app.gift.UserGift;

import java.util.ArrayList;

/**
 * 书架
 */
public class BookShelfPresenter extends FragmentPresenter<BookShelfFragment> implements IAccountChangeCallback {


    /**
     * Stays null until onCreate runs, which is why loadGiftBanner and onAfterAccountChange test it
     * before use.
     */
    private BookShelfGiftPresenter giftPresenter;
    /**
     * Set in onCreate and used without a null check in onResume, onPause, isCloudSyncing and
     * onCloudButtonClicked, so those calls assume onCreate has already run.
     */
    private CloudSyncGuidePresenter cloudPresenter;

    private BookShelfItemActions bookshelfOperator;

    public BookShelfPresenter(BookShelfFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        giftPresenter = new BookShelfGiftPresenter(getView());
        cloudPresenter = new CloudSyncGuidePresenter(getView());
        // Paired with removeAccountChangeCallback in onDestroy, so account callbacks reach this
        // presenter only while it is alive.
        Account.getInstance().addAccountChangeCallback(this);

        bookshelfOperator = new BookShelfItemActions();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        showGiftIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enabled here and disabled in onPause, so the guide is active only while the screen is in
        // the foreground.
        cloudPresenter.enableSyncGuide();
        BookshelfSyncManager.getInstance().sync();
        // The flag defaults to false, so when the key was never written the guide is dismissed and
        // no restore is scheduled.
        if(SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE",false)){
            // Worked example for the delay below, with viewHeight 100: an offset of 1500 is above
            // 1000 and gives 800 ms, an offset of 300 gives 500 ms, and an offset of 0 gives no
            // delay.
            int scroll = getView().getScrollOffset();
            // 滚动越远，延迟越久
            int delay = scroll>BookImageView.viewHeight * 10 ? 800: (scroll!=0?500:0);
            // Posted on the application-wide handler rather than the fragment's handler, so the
            // delayed restore is not tied to this view.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BookshelfSyncManager.getInstance().resumePendingRestore();
                }
            },delay);
        }else {
            cloudPresenter.dismissCloudGuide();
        }
        // Called on every resume, but the recommendExposed flag lets only the first call send
        // anything.
        reportRecommendExposure();
    }

    @Override
    public void onPause() {
        super.onPause();
        cloudPresenter.disableSyncGuide();
        // Clears the restore confirmation each time the screen leaves the foreground, pairing with
        // the restore that onResume may schedule.
        BookshelfSyncManager.getInstance().clearRestoreConfirmed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeAccountChangeCallback(this);
    }

    // 当前是否是同步状态
    public boolean isCloudSyncing() {
        // Reports syncing purely from whether the cloud guide is currently showing.
        return cloudPresenter.isShowing();
    }

    // 点击了云同步按钮
    public void onCloudButtonClicked() {
        // Finishes the guide first, then logs the click event with tg set to "0".
        cloudPresenter.finish();
        ArrayMap<String, String> hashMap = new ArrayMap<>();
        hashMap.put("tg", "0");
        BEvent.event("cldButton", hashMap);
    }

    // ----------------------------------
    // 处理礼物相关的逻辑
    // ----------------------------------
    private void showGiftIfNeeded() {
        if (isGiftRequestNeeded()) {
            loadGiftBanner();
        }
    }

    /**
     * Returns true only for a logged-in user, that is, a non-empty user name. The per-user key is
     * "gift_request_time" followed by the user name. A request is needed when no time has been
     * stored (0) or when the stored time falls on a different day from DATE.getFixedTimeStamp().
     * The method only reads this timestamp and never writes it.
     */
    private static boolean isGiftRequestNeeded() {
        String username = Account.getInstance().getUserName();
        boolean needToRequest = false;
        if (!TextUtils.isEmpty(username)) {
            long lastRequestTime = SPHelper.getInstance().getLong("gift_request_time" + username, 0);
            if (lastRequestTime == 0 || !DATE.isSameDayOfMillis(DATE.getFixedTimeStamp(), lastRequestTime)) {
                needToRequest = true;
            }
        }
        return needToRequest;
    }

    private void loadGiftBanner() {
        if (giftPresenter != null) {
            // The banner is set and shown only when a gift arrives; a null gift leaves the current
            // banner as it is.
            giftPresenter.loadGift(new GiftLoadListener() {
                @Override
                public void onGiftImageLoaded(UserGift gift, Bitmap bitmap) {
                    if (gift != null) {
                        giftPresenter.setGift(gift, bitmap);
                        giftPresenter.tryShow();
                    }
                }
            });
        }
    }

    @Override
    public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldUserName, String newUserName) {
        // Treated as the same user only when the old name is non-empty and equal to the new one.
        // For example, "" to "abc" counts as a change, and so does "" to "".
        boolean isSameUser = !TextUtils.isEmpty(oldUserName) && oldUserName.equals(newUserName);
        if (!isSameUser) {
            // A gift banner waiting on login is kept; any other visible banner is dismissed before
            // the gift check runs again.
            if (giftPresenter != null && !giftPresenter.isPendingLogin()) {
                if (giftPresenter.isShowing()) {
                    giftPresenter.dismiss();
                }
            }
            showGiftIfNeeded();

            // On a new login this marks the sync guide as shown once and returns false; every
            // other path returns true.
            if (Account.getInstance().isNewLogin()) {
                CloudSyncGuidePresenter.guideShownOnce = true;
                return false;
            }
        }
        return true;
    }

    /**
     * A bookType of 29 removes the book; every other type starts a download.
     */
    public void onBookItemAction(ShelfBook holder) {
        if (holder.bookType == 29){
            bookshelfOperator.removeBook(holder);
        } else {
            bookshelfOperator.download(holder);
        }
    }

    /**
     * A one-shot flag per presenter instance. It is set before the database query, so even an
     * empty shelf counts as reported and is never checked again.
     */
    private boolean recommendExposed = false;

    public void reportRecommendExposure() {
        if (recommendExposed) {
            return;
        }
        recommendExposed = true;
        ArrayList<BookItem> bookItems = DBAdapter.getInstance().queryALLBook();
        if (bookItems == null || bookItems.size() == 0) {
            return;
        }
        boolean has = false;
        int singleId = 0;
        StringBuilder clired = new StringBuilder();
        // Collects the ids of books whose mBookSrc is 2 into a comma-separated list. For example,
        // matches with ids 5 and 9 give "5,9", and singleId ends as 9, the last match.
        for (int i = 0; i < bookItems.size(); i++) {
            BookItem bookItem = bookItems.get(i);
            if (bookItem.mBookSrc == 2) {
                clired.append(has ? "," : "").append(bookItem.mBookID);
                has = true;
                singleId = bookItem.mBookID;
            }
        }
        if (has) {
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.page_name = "书架页";
            data.cli_res_type = "expose";
            data.cli_res_id = clired.toString();
            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("book_type", "1");
            // Only the last matched book id is checked for a limit-free deadline; with "5,9" the
            // lookup uses "9".
            boolean isLimitFree = TempAssetManager.getInstance().isWithinDeadline(String.valueOf(singleId));
            // Sends an empty activity_type when that book is outside its deadline.
            ext.put("activity_type", isLimitFree ? "限免" : "");
            data.ext = ext;
            Util.showEvent(data);
        }
    }
}
