/*
 * Wraps a PinchImageView that starts at the given rectangle. show decodes the image through the
 * layout core and adds the view to fill the container. Touch events are forwarded to the view, and
 * BACK removes it. The listener hears onImageViewShow and onImageViewDismiss. isDragging and
 * isZooming report false after setActive(false), whatever the stored flags hold.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

import java.io.InputStream;

/**
 * Shows an image of a book page full size over the page, starting from its place on the page,
 * where it can be pinched and dragged; BACK closes it.
 */
public class ImageAdView {
    private final ViewGroup mContainer;
    private final PinchImageView mImageView;
    private final PinchImageView.onImageViewStateChangeListener mListener;
    private boolean mDragging;
    private boolean mZooming;
    private boolean mActive;

    public ImageAdView(Activity activity, ViewGroup container, Rect rect, PinchImageView.onImageViewStateChangeListener listener) {
        mContainer = container;
        mListener = listener;
        mImageView = new PinchImageView(activity);
        // The view is built once; each show only changes its bitmap.
        mImageView.setImageViewRect(rect);
        mImageView.setonImageViewStateChangeListener(listener);
    }

    /** path is the image inside the book, read through the layout core. */
    public void show(LayoutCore core, String path, String title, boolean dragging, boolean animate) {
        try {
            // A missing resource returns before anything changes, so nothing is shown and the
            // listener is not told.
            InputStream in = core.createResStream(path);
            if (in == null) {
                return;
            }
            // decodeStream gives null for data it cannot decode, which still shows an empty view.
            mImageView.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mDragging = dragging;
        // Only setActive turns this off again; BACK does not.
        mActive = true;
        // -1 for both sides fills the container.
        mContainer.addView(mImageView, new ViewGroup.LayoutParams(-1, -1));
        mListener.onImageViewShow();
    }

    public boolean isDragging() {
        return mActive && mDragging;
    }

    public boolean isZooming() {
        return mActive && mZooming;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Two or more fingers mean zooming; the flag is recomputed on every event, so lifting to
        // one finger clears it.
        mZooming = event.getPointerCount() > 1;
        return mImageView.onTouchEvent(event);
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Consumes BACK only while the view is attached, so a second BACK falls through to the
        // reader.
        if (keyCode == KeyEvent.KEYCODE_BACK && mImageView.getParent() != null) {
            mContainer.removeView(mImageView);
            mListener.onImageViewDismiss();
            return true;
        }
        return false;
    }
}
