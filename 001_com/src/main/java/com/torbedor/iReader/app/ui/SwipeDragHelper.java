/*
 * Wraps a support-library ViewDragHelper for a back-swipe gesture and keeps its settings in fields
 * so the wrapped helper can be rebuilt. Touch events pass through shouldInterceptTouchEvent or
 * processTouchEvent. Each first records which tracked edges every new pointer landed on, then
 * delegates. The Callback holds a back-reference to this helper, so each drag step it receives
 * also shifts the overlay view by the same amount. Settling and sliding calls go unchanged to the
 * current helper.
 */
package com.torbedor.iReader.app.ui;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * The support library's ViewDragHelper for the back-swipe gesture, with what that gesture needs
 * on top: an edge as wide as asked (the whole screen if need be), a cap on the fling speed, a
 * touch sensitivity, and an overlay view over the window (the decor's second child) moved along
 * with the dragged content.
 */
public class SwipeDragHelper {

    /**
     * The drag callback; it moves the overlay along with the captured view.
     */
    public static abstract class Callback extends ViewDragHelper.Callback {

        /**
         * Set by the helper's constructor; while it is null, position changes move nothing extra.
         */
        SwipeDragHelper helper;

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            View overlay = helper == null ? null : helper.overlayView;
            if (overlay != null) {
                // Shifts by the deltas rather than to left/top, so the overlay keeps whatever
                // offset it already had from the content.
                overlay.offsetLeftAndRight(dx);
                overlay.offsetTopAndBottom(dy);
            }
        }
    }

    private final ViewGroup parent;
    private final Callback callback;
    private ViewDragHelper dragHelper;
    private View overlayView;
    private int trackingEdges;
    private int edgeSize;
    private float minVelocity;
    private float maxVelocity;
    /**
     * Edges each pointer went down on.
     */
    private final SparseIntArray edgesTouched = new SparseIntArray();

    private SwipeDragHelper(ViewGroup parent, float sensitivity, Callback callback) {
        this.parent = parent;
        this.callback = callback;
        // Linked before the drag helper is created, so the first position change already finds
        // this helper and its overlay.
        callback.helper = this;
        dragHelper = ViewDragHelper.create(parent, sensitivity, callback);
        // Starts from the drag helper's own default; here edgeSize feeds only recordEdges, and
        // setEdgeSize never changes the drag helper's value.
        edgeSize = dragHelper.getEdgeSize();
        minVelocity = dragHelper.getMinVelocity();
        maxVelocity = ViewConfiguration.get(parent.getContext()).getScaledMaximumFlingVelocity();
    }

    public static SwipeDragHelper create(ViewGroup parent, Callback callback) {
        return new SwipeDragHelper(parent, 1.0f, callback);
    }

    /**
     * Rebuilds the helper with the touch slop divided by sensitivity.
     */
    public void setSensitivity(Context context, float sensitivity) {
        // A new instance starts without any of the earlier settings, so tracked edges, minimum
        // velocity and the reflected maximum velocity are applied again from the stored fields.
        dragHelper = ViewDragHelper.create(parent, sensitivity, callback);
        dragHelper.setEdgeTrackingEnabled(trackingEdges);
        dragHelper.setMinVelocity(minVelocity);
        setMaxVelocity(maxVelocity);
    }

    public void setMinVelocity(float velocity) {
        minVelocity = velocity;
        dragHelper.setMinVelocity(velocity);
    }

    /**
     * Caps the speed handed to onViewReleased; ViewDragHelper keeps it in a private field.
     */
    public void setMaxVelocity(float velocity) {
        // Stored before the reflective write, so if the write fails the error is only printed and
        // the value is still reapplied on the next rebuild.
        maxVelocity = velocity;
        try {
            Field field = ViewDragHelper.class.getDeclaredField("mMaxVelocity");
            field.setAccessible(true);
            field.setFloat(dragHelper, velocity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setEdgeTrackingEnabled(int edges) {
        trackingEdges = edges;
        dragHelper.setEdgeTrackingEnabled(edges);
    }

    public void setEdgeSize(int size) {
        edgeSize = size;
    }

    public void setDecorOverlayView(View view) {
        overlayView = view;
    }

    /**
     * Whether the pointer went down on one of edges (within the edge size of that side).
     */
    public boolean isEdgeTouched(int edges, int pointerId) {
        // A pointer that was never recorded reads as 0 from the SparseIntArray, so it counts as
        // touching no edge.
        return (edgesTouched.get(pointerId) & edges) != 0;
    }

    public int getViewDragState() {
        return dragHelper.getViewDragState();
    }

    public boolean shouldInterceptTouchEvent(MotionEvent event) {
        // Recording comes first so that callback code run during this same event can already ask
        // isEdgeTouched about the new pointer.
        recordEdges(event);
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    public void processTouchEvent(MotionEvent event) {
        recordEdges(event);
        dragHelper.processTouchEvent(event);
    }

    public boolean smoothSlideViewTo(View child, int left, int top) {
        return dragHelper.smoothSlideViewTo(child, left, top);
    }

    public boolean settleCapturedViewAt(int left, int top) {
        return dragHelper.settleCapturedViewAt(left, top);
    }

    public boolean continueSettling(boolean deferCallbacks) {
        return dragHelper.continueSettling(deferCallbacks);
    }

    private void recordEdges(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A fresh gesture forgets every pointer of the last one; later pointers of the same
            // gesture are added alongside the first.
            edgesTouched.clear();
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int index = event.getActionIndex();
            float x = event.getX(index);
            float y = event.getY(index);
            int edges = 0;
            // Example: with edgeSize 20 and the parent spanning 0 to 400, a down at x 10 marks
            // EDGE_LEFT and one at x 390 marks EDGE_RIGHT; only left, right and bottom are tested.
            if (x < parent.getLeft() + edgeSize) {
                edges |= ViewDragHelper.EDGE_LEFT;
            }
            if (x > parent.getRight() - edgeSize) {
                edges |= ViewDragHelper.EDGE_RIGHT;
            }
            if (y > parent.getBottom() - edgeSize) {
                edges |= ViewDragHelper.EDGE_BOTTOM;
            }
            // Masked by trackingEdges, so an edge that is not tracked is never reported even when
            // the pointer landed on it.
            edgesTouched.put(event.getPointerId(index), edges & trackingEdges);
        }
    }
}
