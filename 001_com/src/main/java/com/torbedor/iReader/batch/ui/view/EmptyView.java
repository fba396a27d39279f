/*
 * Centred grey text for an empty list; the text itself is set by the caller.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 列表为空时显示的提示文字
 */
public class EmptyView extends TextView {
    public EmptyView(Context context) {
        // Delegates so both constructors apply the same gravity and colour.
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.GRAY);
    }
}
