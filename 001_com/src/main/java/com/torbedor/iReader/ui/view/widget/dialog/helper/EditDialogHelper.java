/*
 * Builds the text field used inside alert dialogs, with a hard length cap, an optional hint, 14sp
 * text, fixed padding and the dialog center margin. Every getView overload funnels into
 * createEditText. Overloads without a caller watcher add one that toasts the limit message once
 * the text reaches the cap, which defaults to 200 characters.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class EditDialogHelper {

    private static final int DEFAULT_LIMIT = 200;//输入长度限制 默认200字符

    /**
     * 带 默认输入限制 的 编辑提示 view
     *
     * @param activity
     */
    public static EditText getView(Activity activity) {
        return createLimitedEditText(activity, null, DEFAULT_LIMIT);
    }

    /**
     * 带 输入限制的 编辑提示 view
     *
     * @param activity
     * @param limit    显示字长度限制
     */
    public static EditText getView(Activity activity, int limit) {
        return createLimitedEditText(activity, null, limit);
    }


    /**
     * 带 默认输入限制的 带提示文字 编辑提示 view
     *
     * @param activity
     * @param hint     提示文字
     */
    public static EditText getView(Activity activity, String hint) {
        return createLimitedEditText(activity, hint, DEFAULT_LIMIT);
    }


    /**
     * 带 输入限制的 带提示文字 编辑提示 view
     *
     * @param activity
     * @param hint     提示文字
     * @param limit    显示字长度限制
     */
    public static EditText getView(Activity activity, String hint, int limit) {
        return createLimitedEditText(activity, hint, limit);
    }

    /**
     * 带 默认输入限制的 带提示文字 编辑提示 view
     *
     * @param activity
     * @param hint     提示文字
     * @param watcher  文字变化监听器
     */
    public static EditText getView(Activity activity, String hint, TextWatcher watcher) {
        // The caller's watcher replaces the limit toast, so the length filter enforces the 200 cap
        // without a message.
        return createEditText(activity, hint, DEFAULT_LIMIT, watcher);
    }

    /**
     * 带 长度限制和提示的 EditText
     */
    private static EditText createLimitedEditText(final Activity activity, final CharSequence hint, final int limit) {
        return createEditText(activity, hint, limit, new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter keeps the length at or below limit, so this fires when the text sits
                // exactly at the cap: for a field capped at 15, on the 15th character and on each
                // later change that leaves it at 15.
                if (s.length() >= limit) {
                    APP.showToast(buildLimitMessage(limit));
                }
            }
        });
    }

    private static String buildLimitMessage(int limit) {
        return "最多可输入" + limit + "个字哦~";
    }

    /**
     * 带长度限制，提示，和自定义监听的 EditText
     */
    private static EditText createEditText(Activity activity, final CharSequence hint, final int limit, TextWatcher watcher) {
        EditText editText = (EditText) View.inflate(activity, R.layout.alert_simple_edit_confirm, null);
        // LengthFilter drops or truncates any typed or pasted input that would pass limit
        // characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        editText.setHint(hint);
        TypedValue typedValue = new TypedValue();
        // The dimension is read with references resolved. complexToFloat takes its number, and
        // setTextSize(float) then applies that number in sp.
        APP.getResources().getValue(R.dimen.sp_14, typedValue, true);
        editText.setTextSize(TypedValue.complexToFloat(typedValue.data));
        // getDimensionPixelSize converts the dp resources to whole pixels for setPadding.
        int paddingLeftRight = APP.getResources().getDimensionPixelSize(R.dimen.dp_12);
        int paddingTopBottom = APP.getResources().getDimensionPixelSize(R.dimen.dp_11);
        editText.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
        Util.applyAlertDialogCenterMargin(editText);
        // The watcher is attached last, so setting the filter and the hint does not trigger it.
        editText.addTextChangedListener(watcher);

        return editText;
    }


}
