/*
 * Builds a web page screen: a full-size background web view sits at the bottom of a FrameLayout,
 * and above it a vertical layout holds an optional toolbar and the foreground web view. Taps on
 * the toolbar's navigation icon and menu go to a CoverViewOperationListener with one of the EVENT_
 * codes. Page-title events from the foreground web view come back through onWebViewEvent and set
 * the toolbar title. A shadow drawable below the toolbar gets its bounds in onLayout and is
 * painted in dispatchDraw when the toolbar is visible and the shadow flag is on.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.trends.AudioPlayEntryUtils;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;

public class OnlineCoverView extends FrameLayout implements OnWebViewEventListener {

    private ProgressWebView progressWebView;
    private NestedScrollWebView backgroundWebView;
    private Context context;
    private MenuItem homeMenuItem;

    private ImageMenu menuButton;
    /**
     * Kept so that refreshMenuVisibility can apply the last requested value once homeMenuItem has
     * been looked up.
     */
    private int homeIconVisibility = View.VISIBLE;
    /**
     * Only gates the shadow in dispatchDraw; shadowDrawable and shadowHeight are set only when a
     * title bar is built, so without one they stay null and 0.
     */
    private boolean titleShadowVisible = true;
    private Drawable shadowDrawable;
    private int shadowHeight;
    /**
     * Each code doubles the previous one (1, 2, 4, 8, 16, 32), so every code is a distinct bit;
     * this class sends only 1 and 2 to the listener and reacts to 4 in onWebViewEvent.
     */
    public static final int EVENT_NAVIGATION_CLICK = 1;
    public static final int EVENT_HOME_CLICK = EVENT_NAVIGATION_CLICK * 2;
    public static final int EVENT_WEB_TITLE = EVENT_HOME_CLICK * 2;
    public static final int EVENT_CODE_8 = EVENT_WEB_TITLE * 2;
    public static final int EVENT_CODE_16 = EVENT_CODE_8 * 2;
    public static final int EVENT_CODE_32 = EVENT_CODE_16 * 2;
    private CoverViewOperationListener operationListener;

    private ZYToolbar toolbar;
    private LinearLayout contentLayout;

    private PlayTrendsView playTrendsView;

    /**
     * Both layout-inflation constructors always build a title bar with the back icon and pass true
     * for the JavaScript flag.
     */
    public OnlineCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(true, true);
    }

    public OnlineCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(true, true);

    }

    /**
     * 使用js桥
     *
     * @param context
     * @param isShowTitle
     */
    public OnlineCoverView(Context context, boolean isShowTitle) {
        super(context);
        this.context = context;
        init(isShowTitle, true);
    }

    /**
     * The only constructor that can choose the close icon instead of the back icon, because it
     * calls initViews directly rather than going through init.
     */
    public OnlineCoverView(Context context, boolean isShowTitle, boolean isShowClose, boolean isShowJs) {
        super(context);
        this.context = context;
        initViews(isShowTitle, isShowClose, isShowJs);
    }

    /**
     * 是否需要标题
     *
     * @param isShowTitleBar 是否显示标题
     */
    private void setupTitleBar(boolean isShowTitleBar, boolean isClose) {
        // When false, toolbar, playTrendsView and shadowDrawable stay null, and getToolbar and
        // getPlayTrendsView return null.
        if (isShowTitleBar) {
            toolbar = new ZYToolbar(getContext());
            toolbar.setNavigationIcon(isClose ? R.drawable.off : R.drawable.titlebar_navi_back_icon);
            toolbar.setBackgroundColor(getResources().getColor(R.color.theme_bottom_bar_light));
            toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelOffset(R.dimen.general_titlebar_height)));
            toolbar.inflateMenu(R.menu.menu_online_coverview);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (operationListener != null) {
                        operationListener.onCoverViewOperation(OnlineCoverView.this, EVENT_HOME_CLICK, null);
                    }
                    return false;
                }
            });
            // A Toolbar keeps only the last menu listener set, so this one handles menu taps;
            // every menu item reports EVENT_HOME_CLICK, whichever item was tapped.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (operationListener != null) {
                        operationListener.onCoverViewOperation(OnlineCoverView.this, EVENT_HOME_CLICK, null);
                    }
                    return false;
                }
            });

            // Created only here, so it exists only when a title bar was requested.
            playTrendsView = new PlayTrendsView(getContext());
            playTrendsView.setDefaultPadding();
            toolbar.addTrendsView(playTrendsView);

            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (operationListener != null) {
                        operationListener.onCoverViewOperation(OnlineCoverView.this, EVENT_NAVIGATION_CLICK, null);
                    }
                }
            });

            // Index 0 puts the toolbar above the web view that initViews adds afterwards;
            // contentLayout must already exist when this method runs.
            contentLayout.addView(toolbar, 0);
            shadowDrawable = ThemeManager.getInstance()
                    .getDrawable(R.drawable.cloud_slid_bar_layer);
            shadowHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        }
    }


    public void init(boolean isShowTitleBar, boolean isShowJs) {
        initViews(isShowTitleBar, false, isShowJs);
    }

    public void initViews(boolean isShowTitleBar, boolean isClose, boolean isShowJs) {
        // Added to the frame first, so it is drawn beneath contentLayout and shows through only
        // where the layout above does not cover it.
        backgroundWebView = new NestedScrollWebView(context, isShowJs);
        backgroundWebView.setBackgroundColor(Color.WHITE);
        LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        backgroundWebView.setLayoutParams(lp2);
        addView(backgroundWebView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Must run after contentLayout is created and before progressWebView is added, so the
        // toolbar lands at the top of the vertical stack.
        setupTitleBar(isShowTitleBar, isClose);
        progressWebView = new NestedScrollWebView(context, isShowJs);
        progressWebView.setBackgroundColor(Color.WHITE);
        // Registers this view so that title events from the foreground page reach onWebViewEvent.
        progressWebView.setWebListener(this);
        LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progressWebView.setLayoutParams(lp);
        contentLayout.addView(progressWebView);
        addView(contentLayout);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the shadow is painted over the top edge of the web view,
        // not under it.
        super.dispatchDraw(canvas);
        if (null != toolbar
                && View.VISIBLE == toolbar.getVisibility()
                && titleShadowVisible
                && null != shadowDrawable) {
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (null != toolbar && null != shadowDrawable) {
            // The toolbar is the first child of the top-aligned vertical layout, so its measured
            // height marks its bottom edge; with a height of 48, shadowHeight 6 and width 1080 the
            // bounds are (0, 48, 1080, 54).
            shadowDrawable.setBounds(0, toolbar.getMeasuredHeight(), getMeasuredWidth(), toolbar.getMeasuredHeight() + shadowHeight);
        }
    }

    public void setBackIconVisiable(int visiable) {
        if (toolbar.getNavigationIcon() != null) {
            // Changes only the visibility flag on the icon drawable; the navigation click listener
            // is left in place.
            toolbar.getNavigationIcon().setVisible(visiable == View.VISIBLE, true);
        }
    }

    public void refreshMenuVisibility() {
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setVisible(true, true);
        }
        // The home item is looked up only here, so a setHomeIconVisiable call made earlier just
        // stores the value until this method runs.
        homeMenuItem = toolbar.getMenu().findItem(R.id.menu_online_coverview_home_id);
        homeMenuItem.setVisible(homeIconVisibility == View.VISIBLE);
    }

    public void setHomeIconVisiable(int visiable) {
        homeIconVisibility = visiable;
        if (homeMenuItem != null) {
            homeMenuItem.setVisible(visiable == View.VISIBLE);
        }
    }

    public void removePlayTrends() {
        if (playTrendsView != null) {
            // Stops the animation, hides the view, unregisters it from the audio helper and
            // detaches it from the toolbar, then clears the field so that later calls do nothing.
            playTrendsView.endAnim();
            playTrendsView.setVisibility(View.GONE);
            AudioPlayEntryUtils.removeView(playTrendsView);
            toolbar.removeView(playTrendsView);
            playTrendsView = null;
        }
    }

    public ProgressWebView getProgressWebView() {
        return progressWebView;
    }

    public NestedScrollWebView getBackgroundWebView() {
        return backgroundWebView;
    }

    public void setCoverViewOperationListener(CoverViewOperationListener listener) {
        this.operationListener = listener;
    }

    public void setLoadUrlProcesser(ProgressWebView.LoadUrlProcessor processer) {
        progressWebView.setLoadUrlProcesser(processer);
    }

    public void setShouldShowProgressBar(boolean isShow) {
        progressWebView.setShouldShowProgressBar(isShow);
    }

    public void loadUrl(String url) {
        progressWebView.loadUrl(url);
    }

    public void setWebViewCacheMode(int cacheMode) {
        progressWebView.setCacheMode(cacheMode);
    }

    @Override
    public void onWebViewEvent(CustomWebView webView, int eventCode,
                               Object tag) {
        switch (eventCode) {
            case EVENT_WEB_TITLE:
                // The cast needs the tag to be a String or null for this event code.
                String s = (String) tag;
                // Empty titles and titles containing "torbedor.com" are ignored, so the toolbar
                // keeps its previous title.
                if (toolbar != null && !TextUtils.isEmpty(s) && !s.contains("torbedor.com")) {
                    toolbar.setTitle(s);
                }
                break;
            default:
                break;
        }
    }

    public interface CoverViewOperationListener {
        /**
         * evenType is one of the EVENT_ constants; this class always passes a null tag.
         */
        void onCoverViewOperation(OnlineCoverView view, int evenType, Object tag);
    }

    public ZYToolbar getToolbar() {
        return toolbar;
    }

    public PlayTrendsView getPlayTrendsView() {
        return playTrendsView;
    }

    public void setTitleShadowVisible(boolean visible) {
        titleShadowVisible = visible;
        // Requests a redraw so that dispatchDraw re-checks the flag straight away.
        invalidate();
    }
}
