/*
 * Adds no behaviour to ListView: both constructors forward their arguments unchanged, so the class
 * exists only to be named in code and layouts.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 阅读页想法弹窗中的想法列表
 */
public class IdeaListView extends ListView {

    public IdeaListView(Context context) {
        super(context);
    }

    public IdeaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
