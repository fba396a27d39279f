/*
 * Adds nothing to LinearLayout: both constructors pass straight through, and the Context and
 * AttributeSet one is what XML inflation calls.
 */
package com.torbedor.iReader.handwrite.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 笔记本页面加载失败时显示的布局
 */
public class LinearLayoutGestureDetector extends LinearLayout {

    public LinearLayoutGestureDetector(Context context) {
        super(context);
    }

    public LinearLayoutGestureDetector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
