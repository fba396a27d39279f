/*
 * Builds a two-field password form in code. On submit it checks that the first field is filled and
 * that both fields match, then hands the password to the SetPwdSubmitListener. Nothing happens
 * when no listener is set.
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
 * Set a (new) password after a phone-code check: typed twice, submitted once both agree.
 */
public class LoginViewSetPwd extends LinearLayout {

    /**
     * Receives the password once both fields agree.
     */
    public interface SetPwdSubmitListener {
        void onSubmit(String pwd);
    }

    private EditText pwdEdit;
    private EditText confirmEdit;
    private SetPwdSubmitListener listener;

    public LoginViewSetPwd(Context context) {
        this(context, null);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pwdEdit = new EditText(context);
        pwdEdit.setHint("请输入密码");
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(pwdEdit);
        confirmEdit = new EditText(context);
        confirmEdit.setHint("请再次输入密码");
        confirmEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(confirmEdit);
        TextView submitView = new TextView(context);
        submitView.setText("提交");
        addView(submitView);
        submitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = pwdEdit.getText().toString();
                // Only the first field is checked for emptiness. A filled password with an empty
                // confirm gives the mismatch toast.
                if (TextUtils.isEmpty(pwd)) {
                    APP.showToast("请输入密码");
                } else if (!pwd.equals(confirmEdit.getText().toString())) {
                    APP.showToast("两次输入的密码不一致");
                } else if (listener != null) {
                    listener.onSubmit(pwd);
                }
            }
        });
    }

    public void setOnClickSubmitPwdListener(SetPwdSubmitListener listener) {
        this.listener = listener;
    }
}
