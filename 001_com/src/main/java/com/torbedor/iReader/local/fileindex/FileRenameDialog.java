/*
 * Shows a rename prompt for one file as soon as it is constructed, using the activity's
 * AlertDialogController and an EditText prefilled with the current name. On confirm it builds the
 * target path in the same directory with the original extension. It refuses empty, unchanged or
 * already existing names, renames through BookFileManager, and reports the new path to the
 * listener only on success.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.EditDialogHelper;

import app.bookshelf.BookFileManager;

public class FileRenameDialog {

    public interface RenameListener {
        public void onRenamed(String dst);
    }

    private String filePath;
    private String fileDir;
    private String showName;
    private Context context;
    private RenameListener callback;

    public FileRenameDialog(Context context, String filePath, String fileDir, String showName, RenameListener callback) {
        this.context = context;
        this.filePath = filePath;
        this.fileDir = fileDir;
        this.showName = showName;
        this.callback = callback;
        showRenameDialog();
    }

    private void showRenameDialog() {
        // If any argument is null, no dialog is shown and the listener is never called.
        if (this.filePath == null || this.fileDir == null || this.showName == null) {
            return;
        }
        // The context must be an ActivityBase, since this cast and the Activity cast below both
        // assume it.
        AlertDialogController dialogControl = ((ActivityBase)context).getAlertDialogController();
        final EditText editText = EditDialogHelper.getView((Activity) context,50);
        IDefaultFooterListener newListener = new IDefaultFooterListener() {

            @Override
            public void onEvent(int event, Object extInfo) {
                // The keyboard is hidden for every event, cancel included.
                UiUtil.hideVirtualKeyboard(context, editText);
                if (event == 1) {
                    return;
                } else if (event == 11) {
                    String text = editText.getText().toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        APP.showToast(APP.getString(R.string.tip_input_null));
                        return;
                    } else if (showName.equals(text)) {
                        return;
                    } else {
                        BookFileManager book = new BookFileManager();
                        String typeName = FILE.getName(filePath);
                        // For example, filePath "/sdcard/books/old.txt", fileDir "/sdcard/books/"
                        // and text "new" give "/sdcard/books/new.txt".
                        String dst = fileDir + text + "." + FILE.getExt(typeName);
                        if (FILE.isExist(dst)) {
                            APP.showToast(APP.getString(R.string.tip_local_file_rename_fail));
                            return;
                        }
                        boolean flag = book.renameBook(filePath, dst);
                        if (!flag) {
                            APP.showToast(R.string.tip_local_file_rename_fail);
                        } else if (callback != null) {
                            callback.onRenamed(dst);
                        }
                    }
                }
            }


        };
        editText.setText(showName);
        dialogControl.setListenerResult(newListener);
        dialogControl.showDialog(context, editText,APP.getString(R.string.rename));
        // Posted to the handler instead of run inline, so the cursor placement and keyboard
        // request happen in a later message, after the dialog has been shown. The cursor goes to
        // the end of the name, capped at edit_Length.
        APP.getCurrHandler().post(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(showName)) {
                    editText.setSelection(showName.length() <= APP.getResources().getInteger(R.integer.edit_Length) ? showName.length() : APP.getResources()
                            .getInteger(R.integer.edit_Length));
                } else {
                    editText.setSelection(0);
                }
                UiUtil.requestVirtualKeyboard(context, editText);
            }
        });
    }

}
