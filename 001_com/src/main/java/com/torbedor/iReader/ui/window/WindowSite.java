/*
 * Shows a body view as a window at a fixed left, top, width and height inside a RelativeLayout
 * root. The body view is placed only when build runs, so setBodyView and setOnClickListener must
 * be called first. It opens with a grow-and-fade-in animation and closes with a fade-out.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

public class WindowSite extends AbsWindow {
    /**
     * Used as RELATIVE_TO_SELF fractions of the body's size, so 0.5 means its centre; left at 0
     * they pivot on the top-left corner.
     */
    private float            pivotX;
    private float            pivotY;
    private int              left, top;
    private int              width, height;
    private View             bodyView;
    private OnClickListener  clickListener;

    /**
     * Only this constructor sets the geometry; the other two leave it at 0, giving a zero-size
     * body at build.
     */
    public WindowSite(Context context, int left, int top, int width, int hei) {
        super(context);
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = hei;
    }

    public WindowSite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowSite(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The first argument becomes pivotY and the second pivotX.
     */
    public void setWindowPivotY(float Y, float PivotX) {
        this.pivotY = Y;
        this.pivotX = PivotX;
    }

    public void onEnterAnimation() {
        // Scales both axes from 0 up to 1.05, so the body ends slightly larger than its laid-out
        // size.
        ScaleAnimation GrowUp = new ScaleAnimation(0.0f, 1.05f, 0.f, 1.05f, ScaleAnimation.RELATIVE_TO_SELF, pivotX, ScaleAnimation.RELATIVE_TO_SELF, pivotY);
        GrowUp.setInterpolator(new AccelerateInterpolator());
        AlphaAnimation alpha = new AlphaAnimation(0.5f, 1.0f);
        AnimationSet growup = new AnimationSet(true);
        growup.addAnimation(alpha);
        growup.addAnimation(GrowUp);
        // Set on the set, this 200 ms duration applies to both the fade and the scale.
        growup.setDuration(200);
        onOpenAnimation(bodyView, growup);
    }

    public void onCloseAnimation() {
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.10f);
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(300);
        onCloseAnimation(bodyView, alpha);
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void build(int layerId) {
        super.build(layerId);
        enableAnimation();
        RelativeLayout.LayoutParams layoutP_body = new RelativeLayout.LayoutParams(width, height);
        layoutP_body.leftMargin = left;
        layoutP_body.topMargin = top;
        // Throws if setBodyView was not called before build.
        bodyView.setLayoutParams(layoutP_body);
        addRoot(bodyView);
        // A listener set after build is stored but never attached.
        if (clickListener != null) {
            bodyView.setOnClickListener(clickListener);
        }
    }

    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }
    /**
     * Coordinates are truncated, so 10.9 becomes 10, then tested against the body's bounds in its
     * parent; Rect.contains counts the left and top edges but not the right and bottom ones.
     */
    protected boolean contains(float w, float h) {
        Rect rect = new Rect(bodyView.getLeft(), bodyView.getTop(), bodyView.getRight(), bodyView.getBottom());
        return rect.contains((int) w, (int) h);
    }
}
