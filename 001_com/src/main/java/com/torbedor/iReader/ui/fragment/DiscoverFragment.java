/*
 * Builds the discover tab: a themed header, a scrolling list of line items supplied by
 * DiscoverPresenter, and an audio play entry. showLineItems rebuilds the list from a DiscoverItems
 * object, and each row carries its LineItemData as its tag. Taps reach the presenter only while
 * the fragment is resumed. Theme changes and every onCreateView redraw the content and header
 * backgrounds. The play entry view is registered with AudioPlayEntryUtils on first inflate and
 * removed in onDestroy.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.discover.DiscoverItems;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DiscoverPresenter;
import com.torbedor.iReader.ui.view.WaveDrawable;
import com.torbedor.iReader.ui.view.discover.DiscoverItemLineView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import app.trends.AudioPlayEntryUtils;

public class DiscoverFragment extends BaseFragment<DiscoverPresenter> implements OnThemeChangedListener, ItemLineView.OnItemListener {

    /**
     * Kept across view recreation so the layout is inflated only once per fragment instance.
     */
    private View rootView;
    private ViewGroup itemContainer;
    /**
     * Set to true in onResume and false in onPause; onClick ignores taps while it is false.
     */
    private boolean isResumed;

    private ScrollView scrollView;
    private View scrollContent;

    private View titleView;
    private PlayTrendsView playTrendsView;

    public DiscoverFragment() {
        DiscoverPresenter presenter = new DiscoverPresenter(this);
        setPresenter(presenter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are found, the play entry is registered and the status bar height is added to the
        // top padding only on the first inflate. Later calls reuse them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_discover, container, false);
            scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);
            titleView = rootView.findViewById(R.id.tv_discover);
            scrollContent = rootView.findViewById(R.id.scroll_content);
            playTrendsView = (PlayTrendsView) rootView.findViewById(R.id.audio_playentry_discover);
            AudioPlayEntryUtils.addView(playTrendsView);
            itemContainer = (ViewGroup) rootView.findViewById(R.id.content);

            // The padding grows by the status bar height only on the first inflate, so content is
            // not drawn under a transparent status bar. Doing this on every onCreateView would
            // keep adding to the padding.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                scrollView.setPadding(scrollView.getPaddingLeft(),
                        scrollView.getPaddingTop() + Util.getStatusBarHeight(),
                        scrollView.getPaddingRight(), scrollView.getPaddingBottom());
            }
        }
        updateBackground();
        return rootView;
    }


    /**
     * Called on every onCreateView and theme change. If the theme's waveAnimate flag is true, the
     * header gets a new WaveDrawable in the theme wave color; otherwise it gets the theme's header
     * drawable. The wave only animates once onResume calls start on it.
     */
    private void updateBackground() {
        scrollContent.setBackgroundDrawable(ThemeUtil.getContentBackground());
        Drawable bg = ThemeManager.getInstance().getBoolean(R.bool.waveAnimate) ?
                new WaveDrawable(ThemeManager.getInstance()
                        .getColor(R.color.theme_wave_color)) :
                ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);

        // On API level 19 and below, the title view is switched to a software layer before the
        // drawable is set.
        if (Build.VERSION.SDK_INT <= 19) {
            ViewCompat.setLayerType(titleView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        titleView.setBackgroundDrawable(bg);
    }

    @Override
    public void onThemeChanged(boolean fullTheme) {
        super.onThemeChanged(fullTheme);
        updateBackground();
    }

    @Override
    public void onClick(View v) {
        // Only a resumed fragment reacts. The view must be an ItemLineView tagged with
        // LineItemData, so dividers and other views are ignored.
        if (isResumed) {
            if (v instanceof ItemLineView) {
                if (v.getTag() != null && v.getTag() instanceof LineItemData) {
                    // The row's indicators and right text are cleared before the presenter handles
                    // the click, so the badge disappears as soon as the item is opened.
                    resetItem((ItemLineView) v);
                    mPresenter.onDiscoverItemClick((LineItemData) v.getTag());
                }
            }
        }
    }

    @Override
    public void onSwitchChanged(View v, boolean isChecked) {

    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a WaveDrawable is started; a static header drawable needs nothing.
        if (titleView.getBackground() != null && titleView.getBackground() instanceof WaveDrawable) {
            ((WaveDrawable) titleView.getBackground()).start();
        }
        isResumed = true;

    }

    @Override
    public void onDestroy() {
        // Pairs with the addView in onCreateView so the play entry is unregistered when the
        // fragment goes away.
        AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroy();
    }

    /**
     * Old rows are removed first, so calling this again replaces the list instead of appending to
     * it. Each item is followed by a divider, including the last.
     */
    public void showLineItems(DiscoverItems discoverItems) {
        itemContainer.removeAllViews();
        for (LineItemData lineItemData : discoverItems.items) {
            addItemView(lineItemData);
            addDivider();
        }
    }

    private void addItemView(LineItemData lineItemData) {
        DiscoverItemLineView item = new DiscoverItemLineView(getActivity());
        item.setTitle(lineItemData.title);
        // A non-empty icon string wins, with a transparent placeholder set before setLeftIcon.
        // Otherwise a nonzero resId is used, and failing both the icon is a fully transparent
        // color.
        if (!TextUtils.isEmpty(lineItemData.icon)) {
            item.setIconDrawable(new ColorDrawable(0));
            item.setLeftIcon(lineItemData.icon);
        } else if (lineItemData.resId != 0) {
            item.setIconDrawable(getResources().getDrawable(lineItemData.resId));
        } else {
            item.setIconDrawable(new ColorDrawable(0));
        }

        item.setContentDescription("ceshiyixiaha");
        item.setArrowDrawable(getResources().getDrawable(R.drawable.arrow_next));
        item.setTag(lineItemData);
        item.setOnItemListener(this);
        // The badge key comes from the presenter; an empty key leaves the row's badge untouched.
        applyFocusStyle(item, lineItemData.focus, mPresenter.redPointKey(lineItemData));

        // Each row is 60dp tall and padded 20dp on the left and right.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixelRounded(getActivity(), 60));
        item.setPadding(Util.dipToPixelRounded(getActivity(), 20), 0, Util.dipToPixelRounded(getActivity(), 20), 0);
        // The row's background is registered with the theme helper using the item selector
        // drawable, and then the row itself is registered.
        addThemeView(item, "background", R.drawable.theme_item_bg_selector);
        addThemeView(item);
        itemContainer.addView(item, layoutParams);
    }

    private void addDivider() {
        View divider = new View(getActivity());
        divider.setBackgroundResource(R.drawable.drawable_common_divide_line);
        // The divider is 1 pixel tall and inset 15dp from each side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.leftMargin = Util.dipToPixelRounded(getActivity(), 15);
        layoutParams.rightMargin = Util.dipToPixelRounded(getActivity(), 15);
        itemContainer.addView(divider, layoutParams);
    }

    /**
     * Does nothing when redKey is empty. Otherwise the presenter decides whether to show the
     * badge, and that result is written back into the Focus object. When hidden, there is no dot
     * and no text. focus_style_3 shows a red dot only, focus_style_4 shows the Focus paper string
     * as right text, and any other style shows neither.
     */
    public void applyFocusStyle(final DiscoverItemLineView discoverItemLineView, final LineItemData.Focus redPoint, String redKey) {
        if (!TextUtils.isEmpty(redKey)) {
            redPoint.show = mPresenter.shouldShowRedPoint(redKey, redPoint);
            if (!redPoint.show) {
                discoverItemLineView.setNewRedPointVisibility(false);
                discoverItemLineView.setRightText("");
            } else if ("focus_style_3".equals(redPoint.style)) {
                discoverItemLineView.setNewRedPointVisibility(true);
                discoverItemLineView.setRightText("");
            } else if ("focus_style_4".equals(redPoint.style)) {
                discoverItemLineView.setNewRedPointVisibility(false);
                discoverItemLineView.setRightText(redPoint.paper);
            } else {
                discoverItemLineView.setNewRedPointVisibility(false);
                discoverItemLineView.setRightText("");
            }
        }
    }

    private void resetItem(ItemLineView itemLineView) {
        itemLineView.clearIndicators();
        itemLineView.setRightText("");
    }

    public void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

}
