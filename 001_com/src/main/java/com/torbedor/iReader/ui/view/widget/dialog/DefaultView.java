/*
 * Makes the plain TextView used as a dialog's default content, with 16sp text on the application
 * context.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;

/**
 * 对话框默认的文字内容
 */
public class DefaultView {

    /**
     * 有 spanned 时显示 spanned，否则显示 msg
     */
    public static View getDefaultContent(String msg, CharSequence spanned) {
        TextView textView = new TextView(APP.getAppContext());
        textView.setTextSize(16f);
        textView.setText(TextUtils.isEmpty(spanned) ? msg : spanned);
        // Padding scales with density from 20 units: at density 2 it is 40px left and right, 20px
        // top and 0 bottom.
        int padding = (int) (textView.getResources().getDisplayMetrics().density * 20);
        textView.setPadding(padding, padding / 2, padding, 0);
        return textView;
    }
}
