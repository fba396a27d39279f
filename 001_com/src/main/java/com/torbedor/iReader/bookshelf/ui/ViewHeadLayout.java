/*
 * A header frame that holds a DigestLayout and slides it down by a fraction of the header height.
 * That distance, headHeight, is the title bar height plus the default top padding, plus the status
 * bar height when the activity supports a transparent status bar. A disabled layout takes every
 * touch from its children.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.Util;

public class ViewHeadLayout extends FrameLayout {
    /**
     * Starts at STATUS_BOOK; resetStatus restores it.
     */
    public Status status = Status.STATUS_BOOK;
    private int headHeight;
    private DigestLayout digestLayout;
    private boolean disabled;
    private ActivityBase activity;

    public ViewHeadLayout(Context context) {
        super(context);
        init(context);
    }

    public ViewHeadLayout(Context context, AttributeSet attrs) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // The context must be an ActivityBase, otherwise the cast throws.
        activity = (ActivityBase) context;
        if (activity.isTransparentStatusBarAble()) {
            headHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height)
                    + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding)
                    + Util.getStatusBarHeight();
        } else {
            headHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height)
                    + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding);
        }
        /**
         * 签到样式
         */
        digestLayout = new DigestLayout(context);
        // The digest view is as high as sign_layout_height minus 20 dp, so its height plus its 20
        // dp bottom margin equals that dimension.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.sign_layout_height) - Util.dipToPixel(getContext(), 20));
        lp.leftMargin = Util.dipToPixel(getContext(), 11);
        lp.rightMargin = Util.dipToPixel(getContext(), 19);
        lp.bottomMargin = Util.dipToPixel(getContext(), 20);
        digestLayout.setId(R.id.bookshelf_sign);
        addView(digestLayout, lp);
    }

    public void resetStatus() {
        status = Status.STATUS_BOOK;
    }

    private void setDefaultStatus() {
        status = Status.STATUS_DEFAULT;
    }

    /**
     * Moves the digest view by headHeight times transition, capped at 1 but not floored: with
     * headHeight 200, 0.5 gives 100 and 1.5 gives 200.
     */
    public void translateHeader(float transition) {
        transition = (transition > 1) ? 1 : transition;
        digestLayout.setTranslationY((int) (headHeight * transition));
    }

    public void setScrollRatio(float percent) {
    }

    public void onReset() {
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // When disabled, every touch is intercepted, so the digest view receives none.
        return disabled ? true : super.onInterceptTouchEvent(ev);
    }

    public void setDisable(boolean disable) {
        this.disabled = disable;

    }

    public enum Status {
        STATUS_DEFAULT, STATUS_BOOK
    }
}
