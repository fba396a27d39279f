package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.KeyEvent;

/**
 * 通用的 Key 监听器
 *
 */
public interface OnZYKeyListener
{
    /**
     * 按键被按下回调
     *
     * @param dialog   对话框
     * @param keyCode  按键 code
     * @param event    事件
     * @return 是否已消费
     */
    boolean onKeyCallback(ZYDialog dialog,int keyCode,KeyEvent event);
}
