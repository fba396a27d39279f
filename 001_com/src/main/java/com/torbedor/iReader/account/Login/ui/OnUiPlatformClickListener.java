/*
 * Names the sign-in choices that the login screen's platform buttons report.
 */
package com.torbedor.iReader.account.Login.ui;

/**
 * The sign-in platforms offered on the login screen; sms is the one-key login.
 */
public interface OnUiPlatformClickListener {

    enum Platform {
        weixin, qq, sina, sms
    }
}
