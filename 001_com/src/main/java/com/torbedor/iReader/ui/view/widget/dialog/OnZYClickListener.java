package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.View;

/**
 * 通用的对话框点击监听器
 *
 */
public interface OnZYClickListener
{
    /**
     * content view 里 tag 为 1 的 View 被点击了
     *
     * @param dialog
     * @param view
     */
    void onClick(ZYDialog dialog, View view);
}
