/*
 * Told when the user taps the forgotten-password link on the password form.
 */
package com.torbedor.iReader.account.Login.ui;

public interface ForgetPasswordListener {
    void onForgetPassword();
}
