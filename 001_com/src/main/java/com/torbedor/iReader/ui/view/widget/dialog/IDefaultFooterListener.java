/*
 * Receives the button and cancel events raised by AlertDialogController's dialogs.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * 对话框底部按钮的监听器
 * <p>which: 11 确定(右), 12 取消(左), 13 中间按钮, 1 未点按钮而取消(返回键或点外部)</p>
 */
public interface IDefaultFooterListener {

    void onEvent(int which, Object obj);
}
