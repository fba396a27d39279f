/*
 * Shows a one-off gift dialog on the bookshelf through the BaseWindow hooks, and sends the receive
 * button through login when needed. setGift stores the gift and its image. tryShow forwards to the
 * base class only when nothing is showing and the gift passes GiftParser's availability check, and
 * show then builds or reuses a GiftDialog. The gift, bitmap and dialog are shared fields that
 * dismiss clears together, and every dialog dismissal calls the base finish. loadGift only starts
 * GiftLoader with the caller's listener and does not call setGift itself.
 */
package app.gift;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import window.BaseWindow;

import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class BookShelfGiftPresenter extends BaseWindow<BookShelfFragment> implements DialogInterface.OnDismissListener {

    private GiftDialog giftDialog;

    private Bitmap giftBitmap;
    private UserGift gift;
    /**
     * This becomes true when a receive click has to launch login; nothing in this class sets it
     * back to false.
     */
    private boolean pendingLogin = false;

    public BookShelfGiftPresenter(BookShelfFragment fragment) {
        super(fragment);
    }

    /**
     * Call this before tryShow or show, since both read gift and show passes giftBitmap into a new
     * dialog.
     */
    public void setGift(UserGift gift, Bitmap bitmap) {
        this.giftBitmap = bitmap;
        this.gift = gift;
    }

    @Override
    public boolean canShow() {
        // The window is ready only with a gift and no dialog on screen; a dialog that was built
        // but is hidden still counts as ready.
        return gift != null && (giftDialog == null || !giftDialog.isShowing());
    }

    @Override
    public void show() {
        BaseFragment fragment = getFragment();
        if (fragment != null) {
            // The dialog is built once and reused until dismiss clears it, which lets a
            // later setGift build a fresh one.
            if (giftDialog == null) {
                Activity activity = fragment.getActivity();
                giftDialog = new GiftDialog(activity, gift, giftBitmap, clickListener);
                giftDialog.setOnDismissListener(this);
            }
            if (giftDialog != null) {
                giftDialog.show();
            }
        }
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            giftDialog.dismiss();
        }
        // gift is cleared too, so canShow and tryShow return false until setGift supplies a new
        // gift.
        giftDialog = null;
        gift = null;
        giftBitmap = null;
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public void tryShow() {
        // For example, a gift whose image file is not on disk, or one this user closed, fails
        // isGiftValid, and the base tryShow is never reached.
        if (!isShowing() && gift != null && isGiftValid(gift)) {
            super.tryShow();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    private static boolean isGiftValid(UserGift gift) {
        // An empty imageUrl fails at once; otherwise the result depends on the current account's
        // close flag and on the image file.
        if (gift != null && !TextUtils.isEmpty(gift.imageUrl)) {
            return GiftParser.isGiftAvailable(gift, Account.getInstance().getUserName());
        }
        return false;
    }

    public void loadGift(GiftLoadListener listener) {
        GiftLoader.loadGift(listener);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog calls this on every dismissal, the close button's included; unlike dismiss,
        // it leaves gift, bitmap and the dialog reference in place.
        super.finish();
    }

    public boolean hasGoUrl() {
        return gift != null && !TextUtils.isEmpty(gift.goUrl);
    }

    public String getGiftUrl() {
        // gift is dereferenced without a check, so it must be set here; hasGoUrl is the matching
        // guard.
        return gift.buildGiftUrl();
    }

    @Override
    public boolean isShowing() {
        return giftDialog != null && giftDialog.isShowing();
    }

    private void openGiftUrl() {
        if (gift == null || StringUtil.isEmpty(gift.goUrl)) return;
        // Runs after a 500 ms delay, and re-checks gift inside because dismiss may have
        // cleared it meanwhile.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gift != null) {
                    WebNavigator.openUrl(URL.appendURLParam(gift.buildGiftUrl()));
                    BEvent.event("get_gift");
                    // finish runs only on the path that opened the URL and logged get_gift.
                    finish();
                }
            }
        }, 500);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The gift opens at once only if the user is both logged in and authorized; otherwise
            // login runs first and its callback retries openGiftUrl.
            if (Account.getInstance().isLoggedIn() && Account.getInstance().isAuthorized()) {
                openGiftUrl();

            } else {
                final BaseFragment fragment = getFragment();
                if (fragment != null) {
                    pendingLogin = true;
                    Activity activity = fragment.getActivity();
                    LoginLauncher.launchLoginWithCallback(activity, new Runnable() {
                        @Override
                        public void run() {
                            openGiftUrl();
                        }
                    });
                }
            }
        }
    };

    public boolean isPendingLogin() {
        return pendingLogin;
    }

}
