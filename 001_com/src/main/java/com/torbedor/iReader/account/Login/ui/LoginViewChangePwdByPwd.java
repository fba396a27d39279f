/*
 * Builds in code a vertical form with old, new and confirm password fields and a submit label. On
 * submit it validates locally before handing the old and new password to the ChangePwdListener.
 * Nothing is sent while no listener is set.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;

/**
 * Change the password by typing the old one and the new one twice.
 */
public class LoginViewChangePwdByPwd extends LinearLayout {

    private EditText oldEdit;
    private EditText newEdit;
    private EditText confirmEdit;
    private ChangePwdListener listener;

    public LoginViewChangePwdByPwd(Context context) {
        this(context, null);
    }

    public LoginViewChangePwdByPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        oldEdit = passwordEdit(context, "请输入原密码");
        newEdit = passwordEdit(context, "请输入新密码");
        // passwordEdit adds each field as it is made, so these calls fix the on-screen order, with
        // the submit label added after them.
        confirmEdit = passwordEdit(context, "请再次输入新密码");
        TextView submitView = new TextView(context);
        submitView.setText("提交");
        addView(submitView);
        submitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPwd = oldEdit.getText().toString();
                String newPwd = newEdit.getText().toString();
                // Only the old and new fields are checked for emptiness. An empty confirm with a
                // filled new password ends in the mismatch toast instead.
                if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
                    APP.showToast("请输入密码");
                } else if (!newPwd.equals(confirmEdit.getText().toString())) {
                    APP.showToast("两次输入的密码不一致");
                } else if (listener != null) {
                    listener.onChangePassword(oldPwd, newPwd);
                }
            }
        });
    }

    private EditText passwordEdit(Context context, String hint) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(edit);
        return edit;
    }

    public void setListener(ChangePwdListener listener) {
        this.listener = listener;
    }
}
