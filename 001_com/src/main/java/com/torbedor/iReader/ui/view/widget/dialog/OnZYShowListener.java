package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * 通用的对话框显示监听器
 *
 */
public interface OnZYShowListener
{
    /**
     * 对话框显示时回调
     *
     * @param dialog
     */
    void onBeforeShow(ZYDialog dialog);

    /**
     * 对话框显示后回调
     *
     * @param dialog
     */
    void onAfterShow(ZYDialog dialog);
}
