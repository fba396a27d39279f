/*
 * Builds the phone and verify-code form in code and runs its small state machine. Asking for a
 * code disables the get-code label and hands the phone to the PcodeListener. The owner re-enables
 * the label through setGetCode or setCodeFailVisible, and the latter also offers the voice code.
 * Submit validates the fields, may first ask for agreement through the LoginPresenter, and then
 * hands a Phone login to the LoginListener. setChangePwdMode and initPcodeView hide the agreement
 * box, which switches that question off.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.Login.model.LoginController;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.SmsCodeSender;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.presenter.LoginPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * Phone and verify-code form: get a code (SMS, or voice after a failed SMS), then submit the
 * phone with the code through the LoginListener.
 */
public class LoginViewPcode extends LinearLayout {

    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView getCodeView;
    private TextView codeFailView;
    private CheckBox agreeBox;
    private TextView submitView;

    private LoginPresenter presenter;
    private LoginListener loginListener;
    private PcodeListener pcodeListener;

    public LoginViewPcode(Context context) {
        this(context, null);
    }

    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        phoneEdit = new EditText(context);
        phoneEdit.setHint("请输入手机号");
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(phoneEdit);
        codeEdit = new EditText(context);
        codeEdit.setHint("请输入验证码");
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(codeEdit);
        getCodeView = new TextView(context);
        addView(getCodeView);
        codeFailView = new TextView(context);
        codeFailView.setText("收不到验证码？试试语音验证码");
        // Stays hidden until setCodeFailVisible shows it.
        codeFailView.setVisibility(GONE);
        addView(codeFailView);
        agreeBox = new CheckBox(context);
        agreeBox.setText("已阅读并同意使用协议和隐私策略");
        addView(agreeBox);
        submitView = new TextView(context);
        submitView.setText("登录");
        addView(submitView);
        // Start state: default label, pressable.
        setGetCode(false, true, "");

        getCodeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginController.trackGetCodeClick();
                requestCode(SmsCodeSender.SEND_TYPE_SMS);
            }
        });
        codeFailView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The voice request goes through the same phone check and disabling as the SMS
                // request; only the send type differs.
                requestCode(SmsCodeSender.SEND_TYPE_VOICE);
            }
        });
        submitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void requestCode(int sendType) {
        String phone = getPhoneNum();
        // With no phone the label keeps its state, so the user can try again after typing one.
        if (TextUtils.isEmpty(phone)) {
            APP.showToast("请输入手机号");
            return;
        }
        // The label is disabled before the listener runs. This method never enables it again; that
        // waits for the owner's setGetCode or setCodeFailVisible call.
        setGetCode(true, false, "发送中");
        if (pcodeListener != null) {
            pcodeListener.onSendCode(phone, sendType);
        }
    }

    /**
     * On the login screen the agreement must be accepted first: the presenter's dialog asks for
     * it, and its confirm button (11) ticks the box and goes on.
     */
    public void submit() {
        final String phone = getPhoneNum();
        // The code is trimmed like the phone, so pasted spaces do not make it fail.
        final String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            APP.showToast("请输入手机号和验证码");
            return;
        }
        // Agreement is asked only when a presenter is set, the box is visible and the box is
        // unticked. Modes that hide the box skip this step.
        if (presenter != null && agreeBox.getVisibility() == VISIBLE && !agreeBox.isChecked()) {
            presenter.showAgreementDialog(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object event) {
                    if (which == 11) {
                        LoginController.trackAgreeWindowClick();
                        agreeBox.setChecked(true);
                        // Re-entry reads both fields again. With the box now ticked, the second
                        // pass goes straight on to tracking and onLogin.
                        submit();
                    } else {
                        LoginController.trackCancelWindowClick();
                    }
                }
            });
            return;
        }
        if (presenter != null) {
            // Sends 1 when the box is ticked, else 0. After the dialog's confirm path it is always
            // 1.
            LoginController.trackAgreeClick(agreeBox.isChecked() ? 1 : 0);
        }
        if (loginListener != null) {
            loginListener.onLogin(LoginType.Phone, phone, code);
        }
    }

    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    public void setLoginListener(LoginListener listener) {
        this.loginListener = listener;
    }

    public void setPcodeListener(PcodeListener listener) {
        this.pcodeListener = listener;
    }

    public String getPhoneNum() {
        return phoneEdit.getText().toString().trim();
    }

    public void setPhoneNum(String phone) {
        phoneEdit.setText(phone == null ? "" : phone);
    }

    public void setNameEditable(boolean editable) {
        phoneEdit.setEnabled(editable);
    }

    /**
     * Change-password mode: the phone is the account's own and the agreement is not asked.
     */
    public void setChangePwdMode() {
        // The phone field stays editable only when it is empty. setPhoneNum therefore has to run
        // before this call for a known phone to be locked.
        setNameEditable(TextUtils.isEmpty(getPhoneNum()));
        agreeBox.setVisibility(GONE);
        setSubmitName("下一步");
    }

    /**
     * Forget-password mode: no agreement is asked.
     */
    public void initPcodeView() {
        agreeBox.setVisibility(GONE);
    }

    public void setSubmitName(String name) {
        submitView.setText(name);
    }

    /**
     * Shown when the code did not come (the countdown ran out or sending failed): offers the voice
     * code and lets the code be asked again.
     */
    public void setCodeFailVisible(int visibility) {
        codeFailView.setVisibility(visibility);
        // Also resets the get-code label to its default, pressable state, so the code can be
        // requested again.
        setGetCode(false, true, "");
    }

    /**
     * @param isSend   a code is being sent or counted down; msg is shown in place of the label
     * @param canPcode the get-code button may be pressed
     */
    public void setGetCode(boolean isSend, boolean canPcode, String msg) {
        // msg is shown only while sending; otherwise the default label is restored and msg is
        // ignored.
        getCodeView.setText(isSend ? msg : "获取验证码");
        getCodeView.setEnabled(canPcode);
    }

    public void setSMSCode(String code) {
        // null clears the field.
        codeEdit.setText(code == null ? "" : code);
    }

    public void onSmsCodeReceived() {
        // Submits automatically through the same checks. The code must already have been put into
        // the field with setSMSCode, or the empty-field toast is shown.
        submit();
    }

    public void onShow() {
        (TextUtils.isEmpty(getPhoneNum()) ? phoneEdit : codeEdit).requestFocus();
    }
}
