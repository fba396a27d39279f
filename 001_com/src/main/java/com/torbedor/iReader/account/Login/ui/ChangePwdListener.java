/*
 * Receives the old and new password after the change form has validated them.
 */
package com.torbedor.iReader.account.Login.ui;

public interface ChangePwdListener {
    void onChangePassword(String oldPwd, String newPwd);
}
