/*
 * Describes an image-only title bar menu item. The nested Builder collects a drawable, margins,
 * paddings, a click listener and a background resource, and build() hands them to the constructor,
 * which passes the listener and horizontal margins on to Menu. getMenuView builds the ImageView
 * lazily from the Context in Menu's weak reference, so setContextRef must be called first, and
 * caches it in mView.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ImageMenu extends Menu<ImageView> {
    public static class Builder {
        private OnMenuItemListener onMenuItemListener;
        private Drawable drawable;
        private int marginLeft;
        private int marginRight;
        private int paddingLeft;
        private int paddingRight;
        private int backgroundResource;

        /**
         * Both paddings start at the same dipToPixel value of DEFAULT_PADDING, so a menu built
         * without padding setters still has horizontal spacing; margins start at 0.
         */
        public Builder() {
            paddingLeft = Util.dipToPixel(APP.getAppContext(), DEFAULT_PADDING);
            paddingRight = paddingLeft;
        }

        public Builder setOnMenuItemListener(OnMenuItemListener onMenuItemListener) {
            this.onMenuItemListener = onMenuItemListener;
            return this;
        }

        public Builder setDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder setDrawable(int resId) {
            // mutate() gives this drawable its own state, so a color filter applied to this menu
            // later does not change other drawables loaded from the same resource.
            drawable = APP.getResources().getDrawable(resId).mutate();
            return this;
        }

        public Builder setMarginLeft(int margin) {
            this.marginLeft = margin;
            return this;
        }

        public Builder setMarginRight(int margin) {
            this.marginRight = margin;
            return this;
        }

        public Builder setPaddingLeft(int padding) {
            this.paddingLeft = padding;
            return this;
        }

        public Builder setPaddingRight(int padding) {
            this.paddingRight = padding;
            return this;
        }

        public Builder setBackgroundResource(int backgroundResource) {
            this.backgroundResource = backgroundResource;
            return this;
        }

        public ImageMenu build() {
            return new ImageMenu(drawable, marginLeft, marginRight, paddingLeft, paddingRight, onMenuItemListener, backgroundResource);
        }
    }

    private Drawable drawable;
    private int paddingLeft;
    private int paddingRight;
    private int backgroundResource;

    public ImageMenu(Drawable drawable, int marginLeft, int marginRight, int paddingLeft,
                     int paddingRight, OnMenuItemListener onMenuItemListener, int backgroundResource) {
        super(onMenuItemListener, marginLeft, marginRight);
        this.drawable = drawable;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.backgroundResource = backgroundResource;
    }

    @Override
    public ImageView getMenuView() {
        // Returns null until setContextRef has been called, since no view can be built without a
        // Context.
        if (mContextRef != null) {
            final Context context = mContextRef.get();
            if (context != null) {
                // Later calls reuse the cached view, so the drawable, padding, listener and
                // background are applied once, at first creation.
                if (mView != null) {
                    return mView;
                }
                mView = new ImageView(context);
                mView.setImageDrawable(drawable);
                mView.setPadding(paddingLeft, 0, paddingRight, 0);
                // The click handler is attached only if a listener was given, and it passes the
                // ImageView itself to onMenuItemClick.
                if (mOnMenuItemListener != null) {
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mOnMenuItemListener.onMenuItemClick(v);
                        }
                    });
                }
                // Zero means no background resource is set.
                if (backgroundResource != 0) {
                    mView.setBackgroundResource(backgroundResource);
                }
                return mView;
            } else if (mView != null) {
                mView = null;
            }
        }
        return mView;
    }
}
