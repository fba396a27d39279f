/*
 * Supplies the two edge curves a tab strip uses to move its indicator; each fromType call returns
 * a fresh instance with either linear or accelerate and decelerate curves.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * How a tab strip's indicator follows the pager between two tabs: for a page offset in 0..1, the
 * fractions of the way its left and right edges have moved toward the next tab.
 */
public abstract class TabIndicationInterpolator {

    public static final int TYPE_LINEAR = 0;
    public static final int TYPE_SMART = 1;

    public abstract float getLeftFraction(float offset);

    public abstract float getRightFraction(float offset);

    /**
     * TYPE_SMART (also any unknown type): the leading edge runs ahead and the trailing edge
     * follows, so the indicator stretches mid-way; TYPE_LINEAR: both edges move with the page.
     */
    public static TabIndicationInterpolator fromType(int type) {
        if (type == TYPE_LINEAR) {
            return new TabIndicationInterpolator() {
                @Override
                public float getLeftFraction(float offset) {
                    // Both edges move at the page's pace, so the indicator keeps a constant width.
                    return offset;
                }

                @Override
                public float getRightFraction(float offset) {
                    return offset;
                }
            };
        }
        return new TabIndicationInterpolator() {
            // Traced at offset 0.5: AccelerateInterpolator(3) gives 0.5^6 ≈ 0.016 for the left
            // edge and DecelerateInterpolator(3) gives 1 − 0.5^6 ≈ 0.984 for the right. At
            // mid-page the indicator therefore spans almost both tabs, and at offsets 0 and 1 both
            // curves meet the linear ends.
            private final Interpolator left = new AccelerateInterpolator(3f);
            private final Interpolator right = new DecelerateInterpolator(3f);

            @Override
            public float getLeftFraction(float offset) {
                return left.getInterpolation(offset);
            }

            @Override
            public float getRightFraction(float offset) {
                return right.getInterpolation(offset);
            }
        };
    }
}
