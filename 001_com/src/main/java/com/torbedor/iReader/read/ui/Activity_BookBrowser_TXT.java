/*
 * Builds the reading screen in code: a container for BookBrowserFragment with the loading layer
 * above it. It then starts the fragment with the intent's extras as its arguments. Messages go to
 * the fragment first and reach the base class only when the fragment hands them back. Key events
 * reach the base class only when the fragment does not consume them. Touch events always go to
 * both. The static flags are shared with the fragment and ConfigChanger.
 */
package com.torbedor.iReader.read.ui;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.WebNavigator;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

/**
 * Host screen of the books the layout core opens (TXT, EPUB, EBK ...): it shows BookBrowserFragment
 * over a loading view, hands it the intent's extras as its arguments, and passes it the engine's
 * messages and the key and touch events.
 */
public class Activity_BookBrowser_TXT extends ActivityBase {

    /**
     * Intent extra keys; the extras bundle goes to the fragment unchanged, so callers must use
     * these names.
     */
    public static final String KEY_FILE_PATH = "FilePath";
    public static final String KEY_BOOK_ID = "BookId";
    public static final String KEY_CHAP_INDEX = "ChapIndex";
    public static final String KEY_OPEN_POSITION = "OpenPosition";
    public static final String KEY_ONLINE_READ = "OnlineRead";
    public static final String KEY_FROM_WEB = "FromWeb";
    public static final String KEY_SHELF_HIDE = "ShelfHide";

    // The fragment reads the same extras under these names.
    public static final String BOOK_PATH = KEY_FILE_PATH;
    public static final String BOOK_ID = KEY_BOOK_ID;
    public static final String CHAP_INDEX = KEY_CHAP_INDEX;
    public static final String IS_ONLINE = KEY_ONLINE_READ;
    public static final String FROM_ONLINE = KEY_FROM_WEB;
    public static final String HIDE_FOR_OPEN = KEY_SHELF_HIDE;
    public static final String CURRENT_MENU = "CurrentMenu";

    /**
     * Set when the reader starts on a book, so the fragment moves to the asked chapter once; the
     * fragment clears it.
     */
    public static boolean shouldOpenBook;
    /** Set by ConfigChanger when the font family changes. */
    public static boolean fontFamilyChanged;
    /** Set when the book was opened from a pushed message. */
    public static boolean sOpenFromMessage;

    private BookBrowserFragment mBrowserFragment;
    private View mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Color 0 is transparent, so only the reader's own views paint the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        restScreenOn();
        setGuestureEnable(false);
        super.onCreate(savedInstanceState);

        ViewGroup rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup fragmentContainer = new WrapNoSaveStateFrameLayout(this);
        // -1 is MATCH_PARENT for both width and height.
        fragmentContainer.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        View preLayout = View.inflate(this, R.layout.read_pre_layout, null);
        mLoadingView = preLayout.findViewById(R.id.loading_container);
        // The container is added first, so the loading layer added next is drawn above the
        // fragment.
        rootView.addView(fragmentContainer);
        rootView.addView(preLayout);

        // A re-creation with saved state sets the flag false, so the fragment does not move to the
        // asked chapter again.
        shouldOpenBook = savedInstanceState == null;
        mBrowserFragment = new BookBrowserFragment();
        Bundle args = getIntent().getExtras();
        // Missing extras become an empty bundle, so the fragment always has arguments.
        mBrowserFragment.setArguments(args == null ? new Bundle() : args);
        getCoverFragmentManager().startFragment(mBrowserFragment, fragmentContainer);
    }

    /**
     * 设置请求的屏幕方向
     * <p>将阅读配置中的方向（0 竖屏，1 横屏）转换为Activity的方向常量</p>
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        switch (ConfigMgr.getInstance().getReadConfig().mScreenDirection) {
            case 0:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 1:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            // Any other config value keeps the orientation the caller asked for.
            default:
                break;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Guards against re-entry: while the fragment handles a message, a message it hands back here
     * goes to the base class instead of looping back into the fragment.
     */
    private boolean inBrowserFragment;

    /**
     * The engine's messages go to the reader first; what the reader does not handle it hands back
     * here (its parent callback), and that goes to the base class.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (inBrowserFragment || mBrowserFragment == null) {
            return super.handleMessage(msg);
        }
        inBrowserFragment = true;
        try {
            return mBrowserFragment.handleMessage(msg);
        } finally {
            // Cleared in finally, so an exception from the fragment does not send all later
            // messages to the base class.
            inBrowserFragment = false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Short-circuit: the base class sees the event only when the fragment is absent or returns
        // false.
        return (mBrowserFragment != null && mBrowserFragment.dispatchKeyEvent(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (mBrowserFragment != null && mBrowserFragment.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (mBrowserFragment != null && mBrowserFragment.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fragment's result is ignored; the event always continues to the views through the
        // base class.
        if (mBrowserFragment != null) {
            mBrowserFragment.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean isReadingPage() {
        return true;
    }

    /** The book is being opened: the loading view covers the page. */
    public void onOpenStart() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    public void onOpenFinish() {
        // mLoadingView is set in onCreate, so neither this method nor onOpenStart may run before
        // it.
        mLoadingView.setVisibility(View.GONE);
    }

    /** Called before the font page opens; ConfigChanger sets the flag again if a font is chosen. */
    public void prepareForFontPage() {
        fontFamilyChanged = false;
    }

    /** A book that can't be read here goes to its online page, where its preview is read. */
    public void jumpToPreview(int bookId, String bookPath) {
        // The book id is appended directly to the detail address. finish then takes the reader off
        // the back stack.
        WebNavigator.openUrlWithRightStr(URL.URL_BOOK_ONLINE_DETAIL + bookId, "");
        finish();
    }
}
