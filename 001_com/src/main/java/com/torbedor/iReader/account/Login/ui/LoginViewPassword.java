/*
 * Builds an account-or-phone and password form in code. Submitting hands the trimmed name and the
 * raw password to the LoginListener as a TorbedorId login. The forget link is tracked and then
 * handed to the ForgetPasswordListener. Either action does nothing beyond tracking while its
 * listener is unset.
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

import com.torbedor.iReader.account.Login.model.LoginController;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.app.APP;

/**
 * Account (or phone) and password form.
 */
public class LoginViewPassword extends LinearLayout {

    private EditText nameEdit;
    private EditText pwdEdit;
    private LoginListener loginListener;
    private ForgetPasswordListener forgetListener;

    public LoginViewPassword(Context context) {
        this(context, null);
    }

    public LoginViewPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        nameEdit = new EditText(context);
        nameEdit.setHint("手机号/账号");
        addView(nameEdit);
        pwdEdit = new EditText(context);
        pwdEdit.setHint("请输入密码");
        pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(pwdEdit);
        TextView forgetView = new TextView(context);
        forgetView.setText("忘记密码");
        addView(forgetView);
        TextView submitView = new TextView(context);
        submitView.setText("登录");
        addView(submitView);

        forgetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking runs before the listener check, so the click is counted even when no
                // listener is set.
                LoginController.trackGetPasswordClick();
                if (forgetListener != null) {
                    forgetListener.onForgetPassword();
                }
            }
        });
        submitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed but the password is not. "  138 " becomes "138", while
                // spaces inside or around the password stay part of it.
                String name = nameEdit.getText().toString().trim();
                String pwd = pwdEdit.getText().toString();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                    APP.showToast("请输入账号和密码");
                    return;
                }
                if (loginListener != null) {
                    // The type is always TorbedorId, whether a phone number or an account name was
                    // typed.
                    loginListener.onLogin(LoginType.TorbedorId, name, pwd);
                }
            }
        });
    }

    public void setLoginListener(LoginListener listener) {
        this.loginListener = listener;
    }

    public void setForgetPasswordListener(ForgetPasswordListener listener) {
        this.forgetListener = listener;
    }

    public void setPhoneNum(String phone) {
        // null clears the field instead of failing.
        nameEdit.setText(phone == null ? "" : phone);
    }
}
