/*
 * Applies its width, height and gravity to the window in onCreate, so whatever a subclass's two
 * hooks return takes effect once, when the dialog is first created.
 */
package com.torbedor.iReader.ui.window;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog of the reader whose window size and place are given by the subclass: by default as
 * wide as its content, at the bottom of the screen.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Subclasses override this and getDialogGravity to place the window; the height is always wrap
     * content.
     */
    protected int getDialogWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // The window's attributes are changed after super.onCreate and written back with
            // setAttributes, which is what makes the new width, height and gravity take effect.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = getDialogWidth();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = getDialogGravity();
            window.setAttributes(lp);
        }
    }
}
