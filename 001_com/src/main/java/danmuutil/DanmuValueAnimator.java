/*
 * ValueAnimator subclass whose ofFloat returns this type; it adds no behaviour of its own.
 */
package danmuutil;

import android.animation.ValueAnimator;

/**
 * 弹幕轨道用的属性动画,用法同ValueAnimator
 */
public class DanmuValueAnimator extends ValueAnimator {

    public static DanmuValueAnimator ofFloat(float... values) {
        DanmuValueAnimator animator = new DanmuValueAnimator();
        animator.setFloatValues(values);
        return animator;
    }
}
