/*
 * Hosts a window's content between a title bar and a bottom bar, both taken from the window_base
 * layout that init inflates. Callers fill the bars with addTitleBar and addButtom, which make each
 * bar visible. contains reports whether a point lies outside the strip between the two bars. The
 * enter and close animations run on the bottom bar and share the animing flag, so a new one starts
 * only while animing is false.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

public abstract class WindowBase extends AbsWindow {
    protected LinearLayout mTitleBarLayout;
    protected LinearLayout mButtomLayout;
    /**
     * Background resource set through setButtomBackground; 0 means none was set, and the default
     * menu colour is used instead.
     */
    private int buttomBackgroundRes;
    /**
     * Set when an enter or close animation starts. Only the enter animation's own listener clears
     * it.
     */
    public boolean animing = false;

    public WindowBase(Context context) {
        super(context);
    }

    public WindowBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean contains(float x, float y) {
        // The strip starts below the title bar only while that bar is visible. With a title bar
        // 120 px tall and a bottom bar whose top plus padding is 1800, y=100 and y=1800 return
        // true and y=500 returns false.
        int start = 0;
        if (mTitleBarLayout.getVisibility() == VISIBLE) {
            start = mTitleBarLayout.getMeasuredHeight();
        }
        int end = mButtomLayout.getTop() + mButtomLayout.getPaddingTop();
        return !(y > start) || !(y < end);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mInflater.inflate(R.layout.window_base, this, true);
        mTitleBarLayout = (LinearLayout) findViewById(R.id.window_title_bar);
        mButtomLayout = (LinearLayout) findViewById(R.id.window_buttom_bar);
    }

    @Override
    public void build(int start) {
        // A LinearLayout skips onDraw by default, so drawing is switched on before the base build
        // runs. Subclasses that paint in onDraw rely on this.
        setWillNotDraw(false);
        super.build(start);
        addBottomBackground();
    }

    protected void addBottomBackground() {
        // A resource given to setButtomBackground takes precedence, so the default colour is
        // applied only when none was set.
        if (buttomBackgroundRes == 0) {
            mButtomLayout.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        }
    }

    /**
     * Gives a single button the same default colour, under the same rule as the whole bar.
     */
    protected void addBottomBackground(View button) {
        if (buttomBackgroundRes == 0) {
            button.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
        }
    }

    @Override
    public void onEnterAnimation() {
        if (!animing) {
            animing = true;
            Animation inAnimation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.options_panel_enter);
            inAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animing = false;
                }
            });
            // The listener above ends the animing state when the bar finishes sliding in.
            onStartButtomAnimation(inAnimation);
        }
    }

    @Override
    public void onCloseAnimation() {
        if (!animing) {
            animing = true;
            Animation exitAnimation = AnimationUtils.loadAnimation(getContext(),
                    R.anim.options_panel_exit);
            // onCloseButtomAnimation attaches the base class's mAnimationListener to this
            // animation.
            onCloseButtomAnimation(exitAnimation);
        }
    }


    public void setTitleBarBackground(int id) {
        mTitleBarLayout.setBackgroundResource(id);
    }

    public void setButtomBackground(int id) {
        buttomBackgroundRes = id;
        mButtomLayout.setBackgroundResource(id);
    }

    /**
     * An index of -1 makes the LinearLayout append the view after the existing buttons.
     */
    public void addButtom(View v) {
        addButtom(v, -1);
    }

    public void addButtom(View v, int index) {
        mButtomLayout.setVisibility(VISIBLE);
        mButtomLayout.addView(v, index);
    }

    public void addTitleBar(View v) {
        mTitleBarLayout.setVisibility(VISIBLE);
        // Old views are removed first, so the title bar holds only the newest view plus its
        // shadow.
        mTitleBarLayout.removeAllViews();
        mTitleBarLayout.addView(v);
    }

    public void addTitleBar(View v, LinearLayout.LayoutParams param) {
        mTitleBarLayout.setVisibility(VISIBLE);
        mTitleBarLayout.removeAllViews();
        mTitleBarLayout.addView(v, param);
        if (isNeedShadow()) {
            // The shadow is a low-alpha black fading to transparent from top to bottom, sized by
            // the dp_6 dimension and placed under the title view.
            int[] color = {0x19000000, 0x00000000};
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
            View shadow = new View(getContext());
            shadow.setBackgroundDrawable(gd);

            LinearLayout.LayoutParams pshadow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    APP.getResources().getDimensionPixelSize(R.dimen.dp_6));
            mTitleBarLayout.addView(shadow,pshadow);
        }
    }

    protected void onStartTitleAnimation(Animation anim) {
        mTitleBarLayout.startAnimation(anim);
    }

    protected void onCloseTitleAnimation(Animation anim) {
        mTitleBarLayout.startAnimation(anim);
    }

    protected void onStartButtomAnimation(Animation anim) {
        mButtomLayout.startAnimation(anim);
    }

    protected void onCloseButtomAnimation(Animation anim) {
        anim.setAnimationListener(mAnimationListener);
        mButtomLayout.startAnimation(anim);
    }


    @Override
    public View getBottomView() {
        return mButtomLayout;
    }

    /**
     * Subclasses return false to leave the shadow out of addTitleBar.
     */
    protected boolean isNeedShadow() {
        return true;
    }

    public View getTopView() {
        return mTitleBarLayout;
    }

}
