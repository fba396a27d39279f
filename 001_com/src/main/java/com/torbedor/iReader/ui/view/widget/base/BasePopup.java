/*
 * Base for pop-up windows that send their own events back into hooks a subclass can override. The
 * constructors make the window its own dismiss listener and install a touch interceptor, so a
 * subclass overrides only the hooks it needs. Every touch the window receives goes first to
 * onTouch, then to onOutsideTouch. dismiss runs onDismissPrepare while the window is still up, and
 * the platform calls onDismiss after it closes.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Pop-up window base: subclasses build their content in initView; they may hear clicks, every
 * touch the window gets (onTouch, onOutsideTouch) and its dismissal (onDismissPrepare before it
 * goes, onDismiss after).
 */
public abstract class BasePopup extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {

    public BasePopup(View contentView) {
        this(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public BasePopup(View contentView, int width, int height) {
        this(contentView, width, height, false);
    }

    public BasePopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        // Because the window registers itself, overriding onDismiss is enough; a later
        // setOnDismissListener call would replace this and onDismiss would no longer run.
        setOnDismissListener(this);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BasePopup.this.onTouch(v, event);
                onOutsideTouch(v, event);
                // Returning false leaves the event to the window's normal touch handling after
                // both hooks have seen it.
                return false;
            }
        });
    }

    public abstract void initView(View contentView);

    @Override
    public void onClick(View v) {
    }

    public void onTouch(View v, MotionEvent event) {
    }

    public void onOutsideTouch(View v, MotionEvent event) {
    }

    public void onDismissPrepare() {
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void dismiss() {
        onDismissPrepare();
        super.dismiss();
    }
}
