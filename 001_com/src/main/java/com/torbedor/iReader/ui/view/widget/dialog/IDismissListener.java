/*
 * Called by AlertDialogController each time one of its dialogs closes.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.DialogInterface;

/**
 * 对话框关闭监听器
 */
public interface IDismissListener {

    void onDismiss(DialogInterface dialog, Object obj);
}
