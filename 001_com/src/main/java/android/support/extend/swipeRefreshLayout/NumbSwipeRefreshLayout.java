/*
 * Takes over the single check SwipeRefreshLayout makes before starting a refresh, answering from
 * the one child last passed to setSwipeableChildren.
 */
package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;

/**
 * A SwipeRefreshLayout whose pull starts only when the given child (not the first child) is
 * scrolled to its top; a tab-linked child (ILibraryTabLinkageItem) answers that itself.
 */
public class NumbSwipeRefreshLayout extends SwipeRefreshLayout {

    private View swipeableChild;

    public NumbSwipeRefreshLayout(Context context) {
        super(context);
    }

    public NumbSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier child; passing null hands the check back to the base layout.
     */
    public void setSwipeableChildren(View child) {
        this.swipeableChild = child;
    }

    @Override
    public boolean canChildScrollUp() {
        // The instanceof test is false for null, so the tab-linked case is tried first and the
        // plain scroll check only runs on an ordinary view.
        if (swipeableChild instanceof ILibraryTabLinkageItem) {
            return ((ILibraryTabLinkageItem) swipeableChild).canScrollUp();
        }
        if (swipeableChild != null) {
            return swipeableChild.canScrollVertically(-1);
        }
        return super.canChildScrollUp();
    }
}
