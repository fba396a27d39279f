/*
 * Describes a text title bar menu item. The nested Builder gathers text, size, color, typeface,
 * four margins and four paddings, fills in a default color at build() time and passes everything
 * to the full constructor; a shorter constructor sets only horizontal margins and paddings. As
 * with the image menu, getMenuView needs a Context from setContextRef, builds a centered TextView
 * once, caches it in mView and returns null after the Context is collected.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class TextMenu extends Menu<TextView> {
    public static class Builder {
        private OnMenuItemListener onMenuItemListener;
        private CharSequence text;
        private float textSize;
        private ColorStateList textColor;
        private Typeface typeface;
        private int marginLeft;
        private int marginRight;
        private int marginTop;
        private int marginBottom;
        private int paddingLeft;
        private int paddingRight;
        private int paddingTop;
        private int paddingBottom;
        // 是否设置了字体颜色，未设置时使用默认颜色
        private boolean hasTextColor;

        /**
         * Only left and right padding get the dipToPixel value of DEFAULT_PADDING; top and bottom
         * padding and all margins start at 0.
         */
        public Builder() {
            paddingLeft = Util.dipToPixel(APP.getAppContext(), DEFAULT_PADDING);
            paddingRight = paddingLeft;
        }

        public Builder setOnMenuItemListener(OnMenuItemListener onMenuItemListener) {
            this.onMenuItemListener = onMenuItemListener;
            return this;
        }

        public Builder setText(CharSequence sequence) {
            this.text = sequence;
            return this;
        }

        public Builder setTextSize(float size) {
            this.textSize = size;
            return this;
        }

        /**
         * An explicit null still sets the flag, so build() keeps the null instead of applying the
         * default color.
         */
        public Builder setTextColor(ColorStateList color) {
            this.textColor = color;
            hasTextColor = true;
            return this;
        }

        /**
         * Wraps a single color into a state list with the same color for every state.
         */
        public Builder setTextColor(int color){
            this.textColor = ColorStateList.valueOf(color);
            hasTextColor = true;
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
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

        public Builder setMarginTop(int margin) {
            this.marginTop = margin;
            return this;
        }

        public Builder setMarginBottom(int margin) {
            this.marginBottom = margin;
            return this;
        }

        /**
         * Overwrites all four paddings, including the defaults; single-side setters called before
         * it are lost, so setPaddingLeft(5).setPadding(2) gives 2 on every side.
         */
        public Builder setPadding(int padding) {
            paddingLeft = paddingRight = paddingTop = paddingBottom = padding;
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

        public Builder setPaddingTop(int padding) {
            this.paddingTop = padding;
            return this;
        }

        public Builder setPaddingBottom(int padding) {
            this.paddingBottom = padding;
            return this;
        }

        /**
         * Without a setTextColor call the color becomes opaque 0xFF222222; the margin and padding
         * arguments follow the full constructor's left, top, right, bottom order.
         */
        public TextMenu build() {
            if (!hasTextColor) {
                textColor = ColorStateList.valueOf(0xFF222222);
            }
            return new TextMenu(text, textSize, marginLeft, marginTop, marginRight, marginBottom,
                    paddingLeft, paddingTop, paddingRight, paddingBottom, textColor, typeface, onMenuItemListener);
        }
    }

    public static final int DEFAULT_TEXT_SIZE = 16;

    private CharSequence text;
    private float textSize;
    private ColorStateList textColor;
    private Typeface typeface;

    /**
     * Leaves top and bottom margins and paddings at 0.
     */
    public TextMenu(CharSequence text, float textSize, int marginLeft, int marginRight, int paddingLeft,
                    int paddingRight, ColorStateList textColor, Typeface typeface, OnMenuItemListener onMenuItemListener) {
        super(onMenuItemListener, marginLeft, marginRight);
        this.mPaddingLeft = paddingLeft;
        this.mPaddingRight = paddingRight;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.typeface = typeface;
    }

    public TextMenu(CharSequence text, float textSize,
                    int marginLeft, int marginTop, int marginRight, int marginBottom,
                    int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                    ColorStateList textColor, Typeface typeface, OnMenuItemListener onMenuItemListener) {
        super(onMenuItemListener, marginLeft, marginTop, marginRight, marginBottom);
        this.mPaddingLeft = paddingLeft;
        this.mPaddingRight = paddingRight;
        this.mPaddingTop = paddingTop;
        this.mPaddingBottom = paddingBottom;
        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.typeface = typeface;
    }

    @Override
    public TextView getMenuView() {
        if (mContextRef != null) {
            final Context context = mContextRef.get();
            if (context != null) {
                // Later calls return the same view, so its settings come from the first creation
                // only.
                if (mView != null) {
                    return mView;
                }
                mView = new TextView(context);
                mView.setGravity(Gravity.CENTER);
                mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
                mView.setText(text);
                // Size is in sp; a size of 0 or less, which an unset builder size gives, falls
                // back to DEFAULT_TEXT_SIZE, so textSize 0 yields 16 sp.
                if (textSize > 0) {
                    mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                } else {
                    mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
                }
                mView.setTextColor(textColor);
                // With no typeface the TextView keeps its default one.
                if (typeface != null) {
                    mView.setTypeface(typeface);
                }

                // Clicks are forwarded with the TextView as argument, and only when a listener was
                // supplied.
                if (mOnMenuItemListener != null) {
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mOnMenuItemListener.onMenuItemClick(v);

                        }
                    });
                }
                return mView;
            } else if (mView != null) {
                mView = null;
            }
        }
        return mView;
    }
}
