/*
 * Wraps a single view so that state saving and restoring stop at the wrapper: the frame's own
 * state is frozen and thawed, but dispatch never goes down to the wrapped hierarchy. wrap() builds
 * the wrapper and moves the child's layout params onto it.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Frame around a fragment's view that saves and restores only its own state, not its children's,
 * so a fragment view rebuilt by hand never receives a stale hierarchy state.
 */
public class WrapNoSaveStateFrameLayout extends FrameLayout {

    public WrapNoSaveStateFrameLayout(Context context) {
        super(context);
    }

    /**
     * The wrapper takes over the child's layout params; the child fills the wrapper. The child
     * must have no parent.
     */
    public static ViewGroup wrap(View child) {
        WrapNoSaveStateFrameLayout wrapper = new WrapNoSaveStateFrameLayout(child.getContext());
        // The wrapper takes the child's place in whatever parent it is added to, so it keeps the
        // sizing the child was given.
        ViewGroup.LayoutParams childParams = child.getLayoutParams();
        if (childParams != null) {
            wrapper.setLayoutParams(childParams);
        }
        child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // addView throws IllegalStateException if the child still has a parent.
        wrapper.addView(child);
        return wrapper;
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Only this frame's own state goes into the container; the children's states are never
        // written.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
