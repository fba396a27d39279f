/*
 * Takes over the check SwipeRefreshLayout makes before starting a pull, answering for every view
 * registered through setSwipeableChildren instead of the layout's single target.
 */
package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A SwipeRefreshLayout over several swipeable children (a list and its empty view, say): the pull
 * starts only when every one of them that is shown is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private final ArrayList<View> swipeableChildren = new ArrayList<View>();

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(View child) {
        // Null and already registered views are ignored, so each child is checked once; with none
        // registered the base check applies.
        if (child != null && !swipeableChildren.contains(child)) {
            swipeableChildren.add(child);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren.isEmpty()) {
            return super.canChildScrollUp();
        }
        for (View child : swipeableChildren) {
            // Hidden children are skipped, and any shown child that can still scroll up (direction
            // -1) blocks the refresh gesture.
            if (child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
