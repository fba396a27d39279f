/*
 * Builds a scrolling list panel of menu rows, each with an icon, a name and an optional badge
 * count. The panel is aligned to the right edge with a 16dp margin and pushed down by the header
 * height plus a configurable top margin. The setters fill the fields that build reads, so they
 * must be called before build. The item click listener forwards each row's MenuItem to a
 * ListenerSite. The gravity field selects the top or bottom open and close animations, and the
 * animating flag keeps a second animation from starting while one runs.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * 列表式浮层，每项支持图片、数字提醒
 */
public class WindowListSite extends AbsWindow {
    private ScrollView bodyScroll;
    private ArrayList<MenuItem> items;
    private ListenerSite siteListener;
    /**
     * In build, topMargin is added to the header height. A width of 0 is passed through as is,
     * while a height of 0 becomes wrap-content.
     */
    private int topMargin, width, height;
    /**
     * Only TOP and BOTTOM have animations; any other value shows and hides the panel without one.
     */
    private int gravity = Gravity.TOP;
    private int backgroundRes;
    private boolean isTxt;
    /**
     * Set while an open or close animation runs. The open listener clears it at the end, but the
     * close path does not clear it here.
     */
    private boolean animating;
    private float textSize = 14;

    public WindowListSite(Context context) {
        super(context);
    }

    public WindowListSite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowListSite(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Stores the value without calling super, so it only picks the animation and does not change
     * this layout's own gravity.
     */
    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
    }

    public void setBackgroundBody(int res) {
        backgroundRes = res;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setIsTXT(boolean isTxt) {
        this.isTxt = isTxt;
    }

    @SuppressLint("InflateParams")
    @Override
    public void build(int gravity) {
        super.build(gravity);
        enableAnimation();
        bodyScroll = (ScrollView) mInflater.inflate(R.layout.read_class2, null);
        // A background resource of 0 means unset and falls back to the read menu background
        // colour.
        bodyScroll.setBackgroundResource(backgroundRes == 0 ? R.color.read_menu_bg : backgroundRes);
        LinearLayout body = (LinearLayout) bodyScroll.findViewById(R.id.class_body);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.gravity = Gravity.CENTER;

        int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = items.get(i);
            LinearLayout line = (LinearLayout) mInflater.inflate(R.layout.pop_read_more_item, null);
            line.setOnClickListener(itemClickListener);
            line.setTag(item);
            TextView tView = (TextView) line.findViewById(R.id.item_name);
            tView.setText(item.mName);
            tView.setTextSize(textSize);
            // Disabled items still get the click listener; only the label shows as disabled.
            tView.setEnabled(item.mEnable);
            ImageView iImage = (ImageView) line.findViewById(R.id.item_image);
            iImage.setImageResource(item.mImageId);
            // The badge appears only for positive counts, and counts over 99 are capped: 150 shows
            // "99+" and 42 shows "42".
            if (item.mRedpointNum > 0) {
                TextView redpointView = (TextView) line.findViewById(R.id.item_redpoint_num);
                redpointView.setVisibility(VISIBLE);
                redpointView.setText(item.mRedpointNum > 99 ? "99+" : String.valueOf(item.mRedpointNum));
            }
            body.addView(line, itemParams);
        }

        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(
                width,
                height == 0 ? LayoutParams.WRAP_CONTENT : height);
        // The top offset is topMargin plus the header height: with topMargin 20 and a 48 px
        // header, the list starts 68 px from the top.
        bodyParams.topMargin = topMargin +
                getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
        bodyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bodyParams.rightMargin = Util.dipToPixel(getContext(), 16);
        bodyScroll.setLayoutParams(bodyParams);

        addRoot(bodyScroll);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();
            if (siteListener != null) {
                siteListener.onSite(item);
            }
        }
    };

    @Override
    public void onEnterAnimation() {
        // Returning early while animating keeps repeated calls from restarting the panel's
        // animation.
        if (animating) {
            return;
        }
        Animation animation = null;
        if (gravity == Gravity.TOP) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_top_open);
        } else if (gravity == Gravity.BOTTOM) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_bottom_open);
        }

        if (animation != null) {
            animating = true;
            // The 200 ms duration overrides whatever the resource declares.
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
            });
            bodyScroll.startAnimation(animation);
        }
    }

    @Override
    public void onCloseAnimation() {
        if (animating) {
            return;
        }
        Animation animation = null;
        if (gravity == Gravity.TOP) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_top_close);
        } else if (gravity == Gravity.BOTTOM) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_bottom_close);
        }

        if (animation != null) {
            animating = true;
            animation.setDuration(200);
            animation.setAnimationListener(mAnimationListener);
            bodyScroll.startAnimation(animation);
        }
    }

    @Keep
    @Deprecated
    public void setMargin(int leftMargin, int topMargin) {
        // Stores the value minus the header height, which build adds back, so the panel lands at
        // the given top. For example, 100 with a 48 px header is stored as 52 and built at 100.
        // leftMargin is ignored.
        this.topMargin = topMargin - getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
    }

    @Override
    protected boolean contains(float x, float y) {
        int l = bodyScroll.getLeft();
        int t = bodyScroll.getTop();
        int height = bodyScroll.getHeight();
        // The strict comparisons exclude the border: a touch exactly on the left or top edge
        // counts as outside.
        return x > l && x < l + bodyScroll.getWidth() && y > t && y < t + height;
    }

    public void setListenerSite(ListenerSite listenerSite) {
        this.siteListener = listenerSite;
    }

    /**
     * @param topMargin
     */
    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }
}
