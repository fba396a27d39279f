/*
 * Pauses and resumes bitmap loading in the shared VolleyLoader as a RecyclerView's scroll state
 * changes, and forwards every scroll event to an optional wrapped listener. Returning to idle
 * always resumes loading. Dragging and flinging pause it only when their own constructor flags are
 * set.
 */
package com.torbedor.iReader.ui.view.widget;

import android.support.v7.widget.RecyclerView;

import com.torbedor.iReader.cache.VolleyLoader;

public class PauseOnScrollListener extends RecyclerView.OnScrollListener {
    private boolean pauseOnScroll;
    private boolean pauseOnFling;
    private RecyclerView.OnScrollListener customListener;

    /**
     * With no wrapped listener, scroll events only drive the loader.
     */
    public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        this(pauseOnScroll, pauseOnFling, null);
    }

    public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling, RecyclerView.OnScrollListener customListener) {
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
        this.customListener = customListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Other states are ignored; the wrapped listener is called after the loader has been
        // paused or resumed.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                VolleyLoader.getInstance().resumeLoadBitmap();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (pauseOnScroll) {
                    VolleyLoader.getInstance().pauseLoadBitmap();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (pauseOnFling) {
                    VolleyLoader.getInstance().pauseLoadBitmap();
                }
                break;
        }
        if (customListener != null) {
            customListener.onScrollStateChanged(recyclerView, newState);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (customListener != null) {
            customListener.onScrolled(recyclerView, dx, dy);
        }
    }
}
