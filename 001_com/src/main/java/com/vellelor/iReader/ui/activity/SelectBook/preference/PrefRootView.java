/*
 * Full-screen root holding one SinglePrefContainer per top category code from PreferenceStyle.
 * Each container is stacked at the top-left, tagged with its code and set floating by a looping
 * translation. The root measures itself extendedDisplayWidth wide and display-height tall, and
 * setChildClickListener passes one listener to every container.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 分类选择首选项的根View
 */
public class PrefRootView extends FrameLayout {

    public PrefRootView(@NonNull Context context) {
        super(context);
        initPrefs(context);
    }

    public PrefRootView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPrefs(context);
    }

    public PrefRootView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPrefs(context);
    }

    private void initPrefs(Context context) {
        int[] ids = PreferenceStyle.getTopCategoryCodes();
        for (int id : ids) {
            SinglePrefContainer prefContainer = new SinglePrefContainer(context);
            // The tag must be set before init, which reads it back as an int for the description
            // and the expand view.
            prefContainer.setTag(id);
            prefContainer.init();
            addView(prefContainer, PrefConfig.extendedDisplayWidth, DeviceInfor.DisplayHeight());

            ArrayList<int[]> list = PreferenceStyle.getFloatPadding(id);
            ViewAnimHelper.playLoopingTranslation(prefContainer, 0, list.get(0), list.get(1));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is placed at the origin at its measured size; the containers position
            // their own content.
            getChildAt(i).layout(0, 0, getChildAt(i).getMeasuredWidth(), getChildAt(i).getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first; only this view's own size is replaced afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = DeviceInfor.DisplayHeight();
        if (Build.VERSION.SDK_INT < 19) {
            height -= Util.getStatusBarHeight();
        }
        setMeasuredDimension(PrefConfig.extendedDisplayWidth, height);
    }

    public void setChildClickListener(PrefActionListener listener) {
        for (int i = 0; i < getChildCount(); i++) {
            // This cast holds only while every child is a SinglePrefContainer, which is all that
            // initPrefs adds.
            SinglePrefContainer container = (SinglePrefContainer) getChildAt(i);
            container.setIClickListener(listener);
        }
    }
}
