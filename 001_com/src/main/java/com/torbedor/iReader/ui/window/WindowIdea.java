/*
 * Places any caller-supplied view at a fixed position and size given to the constructor, and can
 * play a 300 ms fade-and-scale pop-in when built. Callers set the body view before build, and
 * optionally a click listener and scale pivot. The click listener is redirected from the window
 * itself to the body view. The enter and close hooks do nothing, so the only animation is the one
 * build starts.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

/**
 *  任意View显示在任意位置
 */
public class WindowIdea extends AbsWindow {
    private View bodyView;
    private OnClickListener clickListener;
    private int windowLeft, windowTop;
    private int windowWidth, windowHeight;
    
    //更新涟漪和其他动画区分{@isShowUpdate}，true：update 动画；false：其他动画
    private boolean showUpdate=true; 
    /**
     * Fractions of the body's own size, used as the scale center because the scale is
     * RELATIVE_TO_SELF; both default to 0, the top-left corner.
     */
    private float pivotX, pivotY; //缩放中心点
    
    /**
     * This constructor keeps showUpdate at its default of true, so build plays the pop-in.
     */
    public WindowIdea(Context context, int left, int top, int width, int height) {

        super(context);
        this.windowLeft = left;
        this.windowTop = top;

        windowWidth = width;
        windowHeight = height;
    }
    
    public WindowIdea(Context context, int left, int top, int width, int height,boolean isShowUpdate) {

        super(context);
        this.windowLeft = left;
        this.windowTop = top;
        this.windowWidth = width;
        this.windowHeight = height;
        this.showUpdate=  isShowUpdate;
    }

    public WindowIdea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowIdea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Takes Y before X.
     */
    public void setWindowPivotY(float pivotY, float pivotX) {
        this.pivotY = pivotY;
        this.pivotX = pivotX;
    }


    @Override
    public void onEnterAnimation() {

    }

    @Override
    public void onCloseAnimation() {

    }

    /**
     * 任意View显示在任意位置
     */
    public void setBodyView(View view) {
        bodyView = view;
    }

    @Override
    public void build(int gravity) {
        super.build(gravity);
        disableAnimation();//不设置动画，由自己设置动画
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(windowWidth, windowHeight);
        layoutParams.leftMargin = windowLeft;
        layoutParams.topMargin = windowTop;
        // bodyView must be set before build; its layout params are replaced with the fixed size
        // and the margin offsets.
        bodyView.setLayoutParams(layoutParams);
        addRoot(bodyView);

        if (showUpdate) {
            // The body scales from 70% to full size about the pivot while fading in. The set's 300
            // ms and overshoot interpolator apply to both animations, so the scale briefly passes
            // 100% before it settles.
            ScaleAnimation scale = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f, Animation.RELATIVE_TO_SELF,
                    pivotX, Animation.RELATIVE_TO_SELF, pivotY);
            scale.setInterpolator(new OvershootInterpolator());
            scale.setDuration(300);
            AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setDuration(300);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(aa);
            set.addAnimation(scale);
            set.setInterpolator(new OvershootInterpolator());
            set.setDuration(300);
            bodyView.startAnimation(set);
        }
        // The listener is attached only if it was set before build; setting it later does not
        // reach a body that is already built.
        if (clickListener != null) {
            bodyView.setOnClickListener(clickListener);
        }
    }

    /**
     * 最外层设置无效
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.clickListener = onClickListener;
    }

    @Override
    protected boolean contains(float x, float y) {
        Rect rect = new Rect(bodyView.getLeft(), bodyView.getTop(), bodyView.getRight(), bodyView.getBottom());
        return rect.contains((int) x, (int) y);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    /**
     * Reports the body view as the bottom view, so callers asking the window for it get the
     * caller's own view.
     */
    @Override
    public View getBottomView() {

        return this.bodyView;
    }
}
