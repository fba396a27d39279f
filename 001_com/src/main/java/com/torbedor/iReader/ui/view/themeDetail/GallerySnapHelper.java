/*
 * Keeps LinearSnapHelper's centre snapping and adds one step: on attach, the list jumps to a
 * stored position. setSelectedPosition must therefore be called before attachToRecyclerView; later
 * calls do not move the list.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;

/**
 * Snaps the preview gallery so one picture rests in the middle, starting from the selected one.
 */
public class GallerySnapHelper extends LinearSnapHelper {

    private int selectedPosition;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public void attachToRecyclerView(@android.support.annotation.Nullable RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        // Attaching null detaches the helper, so there is nothing to scroll.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(selectedPosition);
        }
    }
}
