package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * 通用的对话框窗口监听器
 *
 */
public interface OnZYCommonListener
{
    /**
     * 对话框窗口焦点变化时回调
     *
     * @param hasFocus
     */
    void onWindowFocusChanged(boolean hasFocus);
}
