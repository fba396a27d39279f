/*
 * Receives a submitted login: its type, the name, and the password or verify code.
 */
package com.torbedor.iReader.account.Login.ui;

import com.torbedor.iReader.account.LoginType;

/**
 * Submit of a login form: the name (phone or account) and the password or code typed in.
 */
public interface LoginListener {
    void onLogin(LoginType type, String name, String password);
}
