/*
 * Wraps a web view in a pull-to-refresh layout that uses the refresh spinner as the page-load
 * indicator and lays an inflated error page over the web view when loading fails. Each constructor
 * runs init, which builds the web view, adds it as a child and registers webEventListener with it.
 * That listener turns web-view events into spinner and error-page changes, then forwards every
 * event to an optional outside listener. URL interception goes to an optional LoadUrlProcessor,
 * and an optional listener is told when a page finishes.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.os.Handler;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.CustomNestWebView;

public class ProgressWebView extends NumbSwipeRefreshLayout implements CustomWebView.LoadUrlProcesser, OnThemeChangedListener {

    public interface LoadUrlProcessor {
        public boolean processUrl(ProgressWebView web, String url);
    }

    public interface PageLoadFinishListener {
        public void onPageLoadFinished();
    }

    protected View errorView = null;

    private Context context;
    public boolean shouldShowProgressBar;

    private OnWebViewEventListener webViewListener;
    protected CustomWebView webView;
    private PageLoadFinishListener onPageLoadFinishListener;

    private LoadUrlProcessor loadUrlProcesser;

    private boolean enableJavascriptInterface = true;

    public ProgressWebView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ProgressWebView(Context context, boolean enableJavascriptInterface) {
        super(context);
        this.context = context;
        this.enableJavascriptInterface = enableJavascriptInterface;
        init();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        int i = super.getChildDrawingOrder(childCount, index);
        // Caps the parent's answer at the last child index. For example, with 2 children a
        // returned 3 becomes 1.
        return Math.min(i, childCount - 1);
    }

    protected void createWebView() {
        this.setColorSchemeResources(R.color.color_common_text_accent);
        try {
            // If the first construction throws, construction is tried once more. A second failure
            // propagates out of the constructor.
            webView = new CustomNestWebView(context, enableJavascriptInterface);
        } catch (Throwable e) {
            // second attempt if the first construction fails
            webView = new CustomNestWebView(context, enableJavascriptInterface);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(webView, params);
        // Registering this object makes the web view call shouldOverrideUrlLoading below for URL
        // decisions.
        webView.setLoadUrlProcesser(this);
    }

    private void init() {
        // Must run first, because every later step dereferences webView.
        createWebView();
        shouldShowProgressBar = true;

        setSwipeableChildren(webView);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setShowImage(true);

        // Field initializers have already run by the time a constructor calls init, so
        // webEventListener is non-null here.
        webView.init(webEventListener);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The error view is measured and laid out here at this layout's full measured size, so it
        // covers the web view once added.
        if (errorView != null) {
            errorView.measure(widthMeasureSpec, heightMeasureSpec);
            errorView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Returns true when the back press was consumed. A running spinner is cancelled first without
     * navigating. Otherwise it steps back in web history and re-enables the spinner. It returns
     * false when the current page is flagged as removed or there is nothing to go back to.
     */
    public boolean goBack() {
        if (isRefreshing()) {
            setRefreshing(false);
            return true;
        } else {
            if (webView.isRemoveCurrPage()) {
                return false;
            }
            if (webView.back()) {
                setShouldShowProgressBar(true); // reset
                return true;
            } else {
                return false;
            }
        }
    }

    public void setWebListener(OnWebViewEventListener webListener) {
        this.webViewListener = webListener;
    }

    public CustomWebView getWebView() {
        return webView;
    }

    protected void showErrorView() {
        Handler h = getHandler();
        if (h != null) {
            // Cancels a pending hide so that a delayed hide from an earlier event cannot remove
            // the error page shown now.
            h.removeCallbacks(hideErrorRunnable);
        }

        // A third child counts as the error view already being shown, matching the > 2 test in
        // hideErrorRunnable, so repeated errors add it only once.
        if (getChildCount() <= 2) {
            initErrorPage();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // A view can have only one parent, and addView throws IllegalStateException otherwise,
            // so any old parent is detached first.
            if (errorView.getParent() != null) {
                ((ViewGroup) errorView.getParent()).removeView(errorView);
            }
            addView(errorView, params);
        }
    }

    protected void scheduleHideErrorView() {
        Handler h = getHandler();
        if (h != null) {
            // Without a handler, which happens when the view is not attached, no hide is scheduled
            // and the error view stays.
            h.postDelayed(hideErrorRunnable, 200L);
        }
    }

    private Runnable stopRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            setRefreshing(false);
        }
    };

    private Runnable hideErrorRunnable = new Runnable() {

        @Override
        public void run() {
            // The web view's parent is this layout, so the child count checked here includes the
            // error view when it is present.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                if (parent.getChildCount() > 2) {
                    parent.removeView(errorView);
                }
                parent.postInvalidate();
            }
        }
    };

    private OnWebViewEventListener webEventListener = new OnWebViewEventListener() {
        @Override
        public void onWebViewEvent(CustomWebView view, int type, Object data) {
            switch (type) {
                case 0:
                    // load error: stop refreshing and show the error page
                    if (ActivityOnline.needClearHistory) {
                        ActivityOnline.needClearHistory = false;
                        webView.clearHistory();
                    }
                    if (isRefreshing()) {
                        // Stopping is posted rather than done inline, so the spinner stops on a
                        // later message-loop pass.
                        post(stopRefreshRunnable);
                    }
                    showErrorView();
                    break;
                case 1:
                    // Starts the spinner only when progress display is allowed and it is not
                    // already running.
                    if (shouldShowProgressBar && !isRefreshing()) setRefreshing(true);
                    break;
                case 3:
                    // page finished: stop refreshing and notify the listener
                    if (ActivityOnline.needClearHistory) {
                        ActivityOnline.needClearHistory = false;
                        webView.clearHistory();
                    }
                    if (isRefreshing()) {
                        post(stopRefreshRunnable);
                    }
                    if (onPageLoadFinishListener != null) {
                        onPageLoadFinishListener.onPageLoadFinished();
                    }
                    break;
                case 5:
                    if (isRefreshing()) {
                        post(stopRefreshRunnable);
                    }
                    break;
                case 6:
                    scheduleHideErrorView();
                    break;
                case 7:
                    // progress reported as an Integer percentage
                    if ((Integer) data >= 100) {
                        postDelayed(stopRefreshRunnable, 500L);
                    }
                    break;
                case 8:
                    if (shouldShowProgressBar && !isRefreshing()) setRefreshing(true);
                    break;
                default:
                    break;
            }

            // Runs after the internal handling for every type, including unhandled ones, so
            // outside listeners see all events.
            if (webViewListener != null) webViewListener.onWebViewEvent(view, type, data);
        }
    };

    protected void initErrorPage() {
        if (errorView == null) {
            // Inflated once and reused, so later errors keep the same view and its click
            // listeners.
            errorView = View.inflate(context, R.layout.online_error, null);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the current load before reloading, so that retry starts a fresh load.
                    webView.stopLoading();
                    webView.reload();
                }
            };
            // If a retry view id is missing from the layout, the resulting exception is logged and
            // the error page shows without retry handling.
            try {
                View errImg = errorView.findViewById(R.id.online_error_img_retry);
                View errBtn = errorView.findViewById(R.id.online_error_btn_retry);
                errBtn.setOnClickListener(onClickListener);
                errImg.setOnClickListener(onClickListener);
            } catch (Throwable e) {
                LOG.e("initErrorPage", e);
            }
        }
    }

    public void clearWebView() {
        webView.stopLoading();
        webView.clearView();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setCacheMode(int typeMode) {
        webView.setCacheMode(typeMode);
    }

    public void setShouldShowProgressBar(boolean shouldShowProgressBar) {
        this.shouldShowProgressBar = shouldShowProgressBar;
    }

    /**
     * Returns true only when a running spinner was cancelled. Any exception from stopping the load
     * is swallowed, and the method returns false.
     */
    public boolean stopLoadingAndRefresh() {
        if (webView != null) {
            try {
                webView.stopLoading();
                if (isRefreshing()) {
                    setRefreshing(false);
                    return true;
                }
            } catch (Exception e) {
                // ignored
            }
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(CustomWebView view, String url) {
        // Returns the processor's verdict. With no processor it returns false, leaving the URL to
        // the web view.
        if (loadUrlProcesser != null) {
            return loadUrlProcesser.processUrl(ProgressWebView.this, url);
        }
        return false;
    }

    public void setLoadUrlProcesser(LoadUrlProcessor loadUrlProcesser) {
        this.loadUrlProcesser = loadUrlProcesser;
    }

    @Override
    public void onThemeChanged(boolean needFullRefresh) {
        // Recolors the refresh spinner from the current theme's font color.
        this.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    public void disableRefresh() {
        // Disabling this layout turns off the pull gesture. The web view itself stays usable.
        this.setEnabled(false);
    }

    public void enableRefresh() {
        this.setEnabled(true);
    }

    public void setOnWebPageLoadFinishListener(PageLoadFinishListener l) {
        this.onPageLoadFinishListener = l;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        // This layout is the swipe-refresh layout itself, so callers get this same object.
        return ProgressWebView.this;
    }


    public OnWebViewEventListener getWebViewEventListener() {
        // Exposes the internal listener, so events passed to it get the same spinner and error
        // handling as the web view's own events.
        return webEventListener;
    }
}
