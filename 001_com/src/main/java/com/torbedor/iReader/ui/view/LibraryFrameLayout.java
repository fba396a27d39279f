/*
 * Slides the second child's content vertically with an animated scrollTo, between 0 and an offset
 * given by the caller, instead of translating the view. One animator is kept, with a flag that
 * records its direction. A repeated request for the direction already running is ignored, and a
 * request for the other direction cancels it.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LibraryFrameLayout extends FrameLayout {
    private static final int ANIM_DURATION = 200;


    public LibraryFrameLayout(Context context) {
        super(context);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A new animator is created on each start, so listeners never pile up on one instance.
     */
    private ValueAnimator animator;
    /**
     * True while the last started animation heads back to 0.
     */
    private boolean animToTop = true;

    /**
     * 外部设置偏移，该View用了scroll代替平移
     * @param offset 偏移量，0表示回到顶部
     */
    public void setOffset(final int offset){
        if (getChildCount() >= 2) {
            final View topChild = getChildAt(1);
            if(topChild != null){
                //在顶
                if(offset == 0){
                    // Only a child not yet at 0 is animated back; starting from its current
                    // scrollY lets an interrupted move continue from where it is.
                    if(topChild.getScrollY() != 0){
                        if (animator != null && animator.isRunning()) {
                            if(animToTop){
                                return;
                            }
                            animator.cancel();
                        }
                        animToTop = true;
                        animator = ValueAnimator.ofInt(topChild.getScrollY(),0);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int value = (int) animation.getAnimatedValue();
                                topChild.scrollTo(0,value);
                            }
                        });
                        animator.setDuration(ANIM_DURATION);
                        animator.start();
                    }
                    //不在顶
                }else {
                    // Moving away only starts from scrollY 0, so while the child is off the top, a
                    // call with a different nonzero offset changes nothing.
                    if(topChild.getScrollY() == 0){
                        if (animator != null && animator.isRunning()) {
                            if(!animToTop){
                                return;
                            }
                            animator.cancel();
                        }
                        animToTop = false;
                        // Positive scrollY moves the child's content up: offset 300 scrolls it
                        // from 0 to 300 over 200 ms.
                        animator = ValueAnimator.ofInt(topChild.getScrollY(),offset);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int value = (int) animation.getAnimatedValue();
                                topChild.scrollTo(0,value);
                            }
                        });
                        animator.setDuration(ANIM_DURATION);
                        animator.start();
                    }

                }

            }
        }

    }

    /**
     * 顶层View是否已经在顶
     */
    public boolean isChildAtTop() {
        if (getChildCount() >= 2) {
            return getChildAt(1).getScrollY() == 0;
        }
        // Fewer than two children counts as not at top.
        return false;
    }


}
