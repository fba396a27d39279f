/*
 * Web view for store pages that adds the app's JavaScript bridge only when asked, and turns
 * WebViewClient and WebChromeClient callbacks into numbered events for one listener. A
 * LoadUrlProcesser may take over the urls a page navigates to. init must run before loading, since
 * it installs both clients and the listener; without it no event fires. Flags set for the page
 * (can go back, clear history, resume registration) are kept here for the hosting fragment to
 * read, and destroy marks the view removed and drops the listener.
 */
package com.torbedor.iReader.online.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;

/**
 * The store's web view: pages talk to the app through the "TorbeDorJS" bridge (JavascriptAction)
 * and report their state to one OnWebViewEventListener with these codes: 0 load error, 1 page
 * started, 3 page finished, 4 title (String), 5 url handled by the app (no load follows), 6 page
 * loaded without error (hide the error page), 7 progress (Integer percent), 8 load asked by the app.
 */
public class CustomWebView extends AbsDownloadWebView {

    /**
     * Asked about every url the page navigates to; returning true keeps the view from loading it
     * and fires event 5.
     */
    public interface LoadUrlProcesser {
        boolean shouldOverrideUrlLoading(CustomWebView view, String url);
    }

    private static final String JS_NAME = "TorbeDorJS";

    /**
     * Sole receiver of events. It is null before init and after destroy, and events are then
     * dropped.
     */
    private OnWebViewEventListener listener;
    private LoadUrlProcesser loadUrlProcesser;
    private JavascriptAction javascriptAction;
    private JavascriptAction.ActionCallback fragment;
    private boolean mEnableJavascriptInterface;
    /**
     * When false, loadUrl fires no event 8.
     */
    private boolean mIsNeedShowProgress = true;
    /**
     * The page's own permission to go back; back() checks it before looking at the history.
     */
    private boolean canGoBack = true;
    /**
     * True from construction, or from resetEmptySkip, until the next page finishes.
     */
    private boolean emptyLoad = true;
    /**
     * Set by enableChlearHistory and consumed by the next onPageFinished.
     */
    private boolean clearHistoryPending;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so it describes the page loading now.
     */
    private boolean loadError;
    private boolean removeCurrPage;
    private boolean registOnResume;

    public CustomWebView(Context context) {
        this(context, true);
    }

    /**
     * Passing false gives a view with JavaScript on but no bridge; the other constructors always
     * add the bridge.
     */
    public CustomWebView(Context context, boolean enableJavascriptInterface) {
        super(context);
        setJavascriptInterfaceEnable(enableJavascriptInterface);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setJavascriptInterfaceEnable(true);
    }

    /**
     * The bridge is offered only to pages of the app's own server (and local pages); an outside
     * page gets a plain web view.
     */
    public static boolean needEnableJavascriptInterface(String url) {
        // Empty urls, local files and javascript: urls count as the app's own pages and get the
        // bridge.
        if (TextUtils.isEmpty(url) || url.startsWith("file:") || url.startsWith("javascript:")) {
            return true;
        }
        String host = Uri.parse(url).getHost();
        String ownHost = Uri.parse(URL.URL_BASE_PHP).getHost();
        // A url whose host differs from the host of URL_BASE_PHP gives false. The same host in
        // other letter case gives true, and so does a url without a host, such as a relative path.
        return host == null || host.equalsIgnoreCase(ownHost);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setJavascriptInterfaceEnable(boolean enable) {
        mEnableJavascriptInterface = enable;
        // JavaScript stays on either way; only the bridge object is added or removed.
        getSettings().setJavaScriptEnabled(true);
        if (enable) {
            // The same JavascriptAction is reused when the bridge is switched off and on again,
            // and getJavascriptAction hands out that same object.
            if (javascriptAction == null) {
                javascriptAction = new JavascriptAction(this);
            }
            addJavascriptInterface(javascriptAction, JS_NAME);
        } else {
            removeJavascriptInterface(JS_NAME);
        }
    }

    public boolean ismEnableJavascriptInterface() {
        return mEnableJavascriptInterface;
    }

    public JavascriptAction getJavascriptAction() {
        if (javascriptAction == null) {
            javascriptAction = new JavascriptAction(this);
        }
        return javascriptAction;
    }

    public void init(OnWebViewEventListener eventListener) {
        this.listener = eventListener;
        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        settings.setSavePassword(false);
        // Takes out any objects registered under these names before any page loads.
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Without a processer, or when it declines, returning false lets the view load the
                // url itself.
                if (loadUrlProcesser != null && loadUrlProcesser.shouldOverrideUrlLoading(CustomWebView.this, url)) {
                    fireEvent(5, url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared at each start, so an error on an earlier page does not suppress event 6
                // for this one.
                loadError = false;
                fireEvent(1, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The first load is over from here on; see resetEmptySkip.
                emptyLoad = false;
                // Cleared only after the new page has finished, so that page stays and everything
                // before it goes.
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    clearHistory();
                }
                // On finish the history is cleared first, then event 6 fires only for a page
                // without error, then event 3 always. Example: start gives 1, an error gives 0,
                // and finish gives 3 with no 6.
                if (!loadError) {
                    fireEvent(6, url);
                }
                fireEvent(3, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadError = true;
                fireEvent(0, description);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress is passed boxed as an Integer, from 0 to 100.
                fireEvent(7, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                fireEvent(4, title);
            }
        });
    }

    private void fireEvent(int type, Object data) {
        if (listener != null) {
            listener.onWebViewEvent(this, type, data);
        }
    }

    @Override
    public void loadUrl(String url) {
        // Event 8 is skipped for javascript: calls, which run script in the current page rather
        // than load one, and whenever progress is turned off.
        if (mIsNeedShowProgress && url != null && !url.startsWith("javascript:")) {
            fireEvent(8, url);
        }
        super.loadUrl(url);
    }

    /**
     * Loads the url unless it is the page already shown.
     */
    public void loadUrlNoFroce(String url) {
        // Compared with the original url, the one before any redirect; a null url while no page is
        // shown is also skipped.
        if (!TextUtils.equals(url, getOriginalUrl())) {
            loadUrl(url);
        }
    }

    public void setLoadUrlProcesser(LoadUrlProcesser processer) {
        this.loadUrlProcesser = processer;
    }

    public void setShowImage(boolean show) {
        // Both settings change together: loading images, and letting network images through.
        getSettings().setLoadsImagesAutomatically(show);
        getSettings().setBlockNetworkImage(!show);
    }

    public void setCacheMode(int mode) {
        getSettings().setCacheMode(mode);
    }

    /**
     * Goes one page back in the history, unless the page forbade it (tab=gobacktopretab).
     */
    public boolean back() {
        // Returns false when the page forbade going back or there is no history, leaving the back
        // press to the caller.
        if (canGoBack && canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    public void setIsCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    public boolean isCanGoBack() {
        return canGoBack;
    }

    /**
     * Until a page has finished after this call, urls the page opens belong to that first load
     * (redirects) and stay in this view.
     */
    public void resetEmptySkip() {
        emptyLoad = true;
    }

    public boolean isEmptyLoad() {
        return emptyLoad;
    }

    /**
     * A page opened with launch=inpage keeps its links in this view; others open them as new pages.
     */
    public boolean isLoadUrlInCurrentPage() {
        String url = getUrl();
        // Read from the url shown now, so a link followed inside this view keeps in-page mode only
        // if its own url carries the flag.
        return url != null && url.contains("launch=inpage");
    }

    public boolean isLoadUrlInNewPage() {
        return !isLoadUrlInCurrentPage();
    }

    /**
     * The history is cleared once the next page has finished, so back does not return to the pages
     * before it.
     */
    public void enableChlearHistory() {
        clearHistoryPending = true;
    }

    public void setmIsNeedShowProgress(boolean isNeedShowProgress) {
        this.mIsNeedShowProgress = isNeedShowProgress;
    }

    public void setFragment(JavascriptAction.ActionCallback fragment) {
        this.fragment = fragment;
    }

    public JavascriptAction.ActionCallback getFragment() {
        return fragment;
    }

    public boolean isRemoveCurrPage() {
        return removeCurrPage;
    }

    /**
     * Set when the page asks (JS) to hear onResume() each time its screen comes back.
     */
    public void setRegistOnResume(boolean regist) {
        this.registOnResume = regist;
    }

    public boolean isRegistOnResume() {
        return registOnResume;
    }

    /**
     * Download progress of books goes to the page only through the bridge.
     */
    public boolean isEnableDownloadBookJS() {
        return mEnableJavascriptInterface;
    }

    /**
     * Stops telling the enclosing scroll containers (the tab pager) about this page's scrolling.
     */
    public void clearScrollContainersListener() {
        if (this instanceof ILibraryTabLinkageItem) {
            ((ILibraryTabLinkageItem) this).setOnScrollChangedListener(null);
        }
    }

    public void smoothScrollToTop() {
        // Animates the scrollY property from the current offset to 0 over 200 ms.
        ObjectAnimator.ofInt(this, "scrollY", getScrollY(), 0).setDuration(200).start();
    }

    @Override
    public void destroy() {
        // Marked and unhooked before the platform destroy, so no further event reaches the
        // listener, and isRemoveCurrPage reports that the view is gone.
        removeCurrPage = true;
        listener = null;
        super.destroy();
    }
}
