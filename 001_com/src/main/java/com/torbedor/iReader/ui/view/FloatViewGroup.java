/*
 * Pins a single child to the bottom-right corner, above the bottom edge of the activity content,
 * and shrinks it partly off the right side while scrolling. setScrolling animates a shared
 * progress value toward 1 when scrolling starts. When scrolling stops, it posts a runnable that
 * waits 700 ms and then animates progress back to 0. Both paths reuse one ValueAnimator and the
 * same transform, which is driven by the child width cached at layout. An offset from
 * setOutsideOffset is applied at the next layout and then subtracted from every setTranslationY
 * call.
 */
package com.torbedor.iReader.ui.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * 可以做View的缩放处理，包括底部位移和大小缩放
 */
public class FloatViewGroup extends FrameLayout {
    /**
     * At progress 1 the child is drawn at 0.8 of its size, so each unit of progress removes 0.2 of
     * the scale.
     */
    private static final float SCALE_RATIO = 0.8f;
    private BaseFragment fragment;
    private int bottomMargin = IreaderApplication.getInstance().getResources()
            .getDimensionPixelOffset(R.dimen.float_view_bottome_offset);
    private int childWidth = 0;
    //滚动中标识
    private boolean scrolling = false;
    //进度
    private float progress = 0;
    //动画时长
    private static final int ANIM_DURATION = 250;
    //外部逻辑造成的偏移量
    private int outsideOffset = 0;

    public FloatViewGroup(@NonNull Context context) {
        super(context);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFragment(BaseFragment mFragment) {
        fragment = mFragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (getChildCount() == 1) {
            layoutSingleChild();
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }

    }

    /**
     * 适配伸缩
     * {@link #setTranslationY(float)}
     */
    public void layoutSingleChild() {
        if (getChildCount() == 1) {
            int bottomOffset = bottomMargin + computeBottomOffset();
            View child = getChildAt(0);
            childWidth = child.getMeasuredWidth();
            child.layout(getWidth() - childWidth,
                    getHeight() - child.getMeasuredHeight() - bottomOffset,
                    getWidth(),
                    getHeight() - bottomOffset);
            translationOffset = outsideOffset;
        }
    }

    private int translationOffset = 0;

    @Override
    public void setTranslationY(float translationY) {
        // Every requested translation is reduced by the offset captured at layout; with an outside
        // offset of 40, a request of 100 applies 60.
        super.setTranslationY(translationY - translationOffset);

    }

    private ValueAnimator animator = null;

    /**
     * 滚动中的处理：开始滚动时缩小子View，停止滚动后延迟恢复
     *
     * @param isScrolling 是否正在滚动
     */
    public void setScrolling(boolean isScrolling) {
        if (getChildCount() == 1) {
            // Only a change of state acts, so repeated calls with the same value neither restart
            // the shrink nor push back the restore delay.
            if (!isScrolling && scrolling) {
                scrolling = false;
                removeCallbacks(restoreRunnable);
                postDelayed(restoreRunnable, 700);

            } else if (isScrolling && !scrolling) {
                scrolling = true;
                removeCallbacks(restoreRunnable);

                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }
                if (animator == null) {
                    animator = ValueAnimator.ofFloat(0f, 1.0f);
                } else {
                    if (progress == 1) {
                        return;
                    }
                    animator.setFloatValues(progress, 1f);
                }
                // Duration scales with the distance left: from progress 0.4 it is 250 × 0.6 = 150
                // ms, and from 0 it is the full 250 ms.
                animator.setDuration((long) (ANIM_DURATION * (1 - progress)));
                // Earlier update listeners are removed from the reused animator, so one frame
                // runs only the listener added here.
                animator.removeAllUpdateListeners();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        progress = (float) animation.getAnimatedValue();
                        if (getChildCount() == 1) {
                            // The two terms sum to half the child width times progress. A 200 px
                            // child at progress 1 moves right by 100 px while scaled to 0.8. With
                            // the default centre pivot, its visible span then runs from 80 px
                            // inside the right edge to 80 px past it.
                            getChildAt(0).setTranslationX(childWidth * progress * (1 - SCALE_RATIO) / 2 + progress * (childWidth * SCALE_RATIO / 2));
                            getChildAt(0).setScaleX(1 - progress * (1 - SCALE_RATIO));
                            getChildAt(0).setScaleY(1 - progress * (1 - SCALE_RATIO));
                            // The vertical shift also uses the width: 200 px at progress 1 gives
                            // 20 px down.
                            getChildAt(0).setTranslationY(childWidth * progress * (1 - SCALE_RATIO) / 2);
                        }
                    }
                });
                animator.start();

            }
        }
    }

    // 停止滚动后把子View恢复到原始大小和位置
    private Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (animator == null) {
                animator = ValueAnimator.ofFloat(1.0f, 0f);
            } else {
                animator.setFloatValues(progress, 0.0f);
            }
            // Duration is proportional to the current shrink: from progress 0.6 it is 250 × 0.6 =
            // 150 ms.
            animator.setDuration((long) (ANIM_DURATION * progress));
            // Clearing first keeps the shrink listener from also running on the shared animator.
            animator.removeAllUpdateListeners();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (float) animation.getAnimatedValue();
                    if (getChildCount() == 1) {
                        getChildAt(0).setTranslationX(childWidth * progress * (1 - SCALE_RATIO) / 2 + progress * (childWidth * SCALE_RATIO / 2));
                        getChildAt(0).setScaleX(1 - progress * (1 - SCALE_RATIO));
                        getChildAt(0).setScaleY(1 - progress * (1 - SCALE_RATIO));
                        getChildAt(0).setTranslationY(childWidth * progress * (1 - SCALE_RATIO) / 2);
                    }
                }
            });
            animator.start();

        }
    };

    public long getAnimDuration() {
        return (long) (ANIM_DURATION * (1 - progress));
    }

    /**
     * Returns how far this view's bottom reaches below the bottom of the activity content area,
     * minus the current translationY.
     */
    private int computeBottomOffset() {
        float mBottomOffset;
        Activity activity;
        if (getContext() instanceof Activity) {
            activity = (Activity) getContext();
        } else {
            activity = APP.getCurrActivity();
        }
        if (activity != null) {
            View contentView = activity.findViewById(android.R.id.content);

            int[] location = new int[2];
            getLocationOnScreen(location);
            mBottomOffset = location[1];
            if (contentView != null) {
                contentView.getLocationOnScreen(location);
                // View bottom minus content bottom: a view at screen y 100 and 1000 px high ends
                // at 1100, content at y 50 and 1000 px high ends at 1050, giving 50.
                mBottomOffset = getHeight() + mBottomOffset - location[1] - contentView.getHeight();
            }
        } else {
            mBottomOffset = 0;
        }

        // The screen location includes the view's translation, so it is taken back out; 50 above
        // with a translationY of 20 gives 30.
        return (int) (mBottomOffset - getTranslationY());
    }

    public void setOutsideOffset(int mOutsideOffset) {
        this.outsideOffset = mOutsideOffset;

    }
}
