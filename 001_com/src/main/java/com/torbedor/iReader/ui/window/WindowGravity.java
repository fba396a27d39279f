/*
 * Places a caller-supplied body view in the floating layer at one of five positions chosen by
 * bodyGravity, and plays slide animations for the top and bottom positions only. The caller sets
 * the body view and gravity, and optionally custom animations, before build. build then hands the
 * view to the base class's title-bar, bottom or root container. onEnterAnimation and
 * onCloseAnimation read the same bodyGravity field to pick the matching animation hook, so the
 * placement and the animation always agree.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;

/**
 * 可以修改浮层在哪个位置
 *
 */
public class WindowGravity extends WindowBase {
    
    /**自定义动画*/
    private Animation    startAnimation;
    /**
     * When null, the top or bottom close falls back to the built-in slide-out resource;
     * startAnimation works the same way for opening.
     */
    private Animation    closeAnimation;

    /**包装体显示Gravity*/
    private int         bodyGravity;
    
    /**自定义浮层，由开发者构建传入*/
    protected View mBodyView;

    /**
     *default constructor function
     * @param context
     */
    public WindowGravity(Context context){
        super(context);
    }
    
    /**
     * default constructor function and param attrs is layout file`s attr.
     * @param context * @param attrs
     */
    @SuppressWarnings("unused")
    public WindowGravity(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    
    /**
     * 打开浮层
     */
    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("RtlHardcoded")
    public void build(int gravity) {
        // Parent setup runs before the body is attached. bodyGravity, not the gravity argument,
        // decides where the body goes.
        super.build(gravity);
        enableAnimation();
        RelativeLayout.LayoutParams params = null;
        // A value not matched exactly falls to default and the body is never attached; for example
        // Gravity.LEFT alone, without CENTER_VERTICAL.
        switch (bodyGravity) {
            case Gravity.TOP :
                // Top and bottom placements set no layout params here; the view is passed to the
                // base container as is.
                addTitleBar(mBodyView);
                break;
            case Gravity.CENTER :
                // Center uses a wrap-content size, centred both ways in the root RelativeLayout.
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                mBodyView.setLayoutParams(params);
                addRoot(mBodyView);
                break;
            case Gravity.BOTTOM :
                addButtom(mBodyView);
                break;
            // Left and right both center vertically; the right case also aligns the body to the
            // parent's right edge.
            case Gravity.LEFT | Gravity.CENTER_VERTICAL :
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                mBodyView.setLayoutParams(params);
                addRoot(mBodyView);
                break;
            case Gravity.RIGHT | Gravity.CENTER_VERTICAL :
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                mBodyView.setLayoutParams(params);
                addRoot(mBodyView);
                break;
            default:break;
        }
    }

    /**
     * 进入动画
     */
    @Override
    public void onEnterAnimation() {
        // A custom startAnimation, when set, replaces the default for both top and bottom. For
        // center, left and right, no enter animation starts.
        Animation tmpAnimation = null;

        switch (bodyGravity) {
            case Gravity.TOP : {
                if (startAnimation == null) {
                    tmpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
                }else{
                    tmpAnimation = startAnimation;
                }
                onStartTitleAnimation(tmpAnimation);
            }
                break;
            case Gravity.CENTER :
                break;
            case Gravity.BOTTOM : {
                if (startAnimation == null) {
                    tmpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
                }else{
                    tmpAnimation = startAnimation;
                }
                onStartButtomAnimation(tmpAnimation);
            }
                break;
            case Gravity.LEFT | Gravity.CENTER_VERTICAL :
                break;
            case Gravity.RIGHT | Gravity.CENTER_VERTICAL :
                break;
            default:break;
        }
    }

    /**
     * Mirrors onEnterAnimation, using closeAnimation and the exit resources; center, left and
     * right start nothing here.
     */
    @Override
    public void onCloseAnimation() {
        Animation tmpAnimation = null;
        switch (bodyGravity) {
            case Gravity.TOP :
                if (closeAnimation == null) {
                    tmpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
                }else{
                    tmpAnimation = closeAnimation;
                }
                onCloseTitleAnimation(tmpAnimation);
                break;
            case Gravity.CENTER :
                break;
            case Gravity.BOTTOM : {
                if (closeAnimation == null) {
                    tmpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
                }else{
                    tmpAnimation = closeAnimation;
                }
                onCloseButtomAnimation(tmpAnimation);
            }
                break;
            case Gravity.LEFT | Gravity.CENTER_VERTICAL :
                break;
            case Gravity.RIGHT | Gravity.CENTER_VERTICAL :
                break;
            default:break;
        }
    }

    /**
     * Passing null restores the built-in resource for the top and bottom cases.
     */
    public void setStartAnimation(Animation startAnimation) {

        this.startAnimation = startAnimation;
    }

    public void setCloseAnimation(Animation closeAnimation) {

        this.closeAnimation = closeAnimation;
    }

    /**
     * Must be set before build. It is compared by exact equality against the five gravity
     * combinations in build and in both animation methods.
     */
    public void setBodyGravity(int mBodyGravity) {

        this.bodyGravity = mBodyGravity;
    }

    /**
     * 返回Body的View
     */
    public View getBodyView(){
        return mBodyView;
    }

    /**
     * 设置View
     */
    public void setBodyView(View view){
        // Must be non-null before build for the center, left and right cases, which call
        // setLayoutParams on it.
        mBodyView = view;
    }

}
