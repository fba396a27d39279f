/*
 * Exposes the current account to other modules by forwarding each query to the Account singleton,
 * fetched anew on every call, so the binder holds no state and reflects whatever Account holds at
 * that moment. Most getters and flags pass straight through, logout and loadAccount trigger
 * Account actions, and the remaining members return fixed values without consulting Account.
 */
package com.torbedor.iReader.module.driver.account;

import android.os.Bundle;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.account.IAccountBinder;

public class AccountBinder implements IAccountBinder {

    public AccountBinder() {
    }

    @Override
    public String getUserID() {
        return Account.getInstance().getUserID();
    }

    @Override
    public String getUserName() {
        return Account.getInstance().getUserName();
    }

    @Override
    public String getZyeid() {
        return Account.getInstance().getZyeid();
    }


    @Override
    public String getUserType() {
        return Account.getInstance().getUserType();
    }


    @Override
    public String getNickName() {
        return Account.getInstance().getNickName();
    }


    @Override
    public String getUserPhone() {
        return Account.getInstance().getUserPhone();
    }


    @Override
    public String getUserAvatar() {
        return Account.getInstance().getUserAvatar();
    }

    @Override
    public String getUserSSID() {
        return Account.getInstance().getUserSSID();
    }

    @Override
    public String getAuthInfo(String pAppId) {
        // Returns an empty string for every pAppId, unlike getAuthUID below, which delegates to
        // Account.
        return "";
    }

    @Override
    public String getAuthUID(String pAppId) {
        return Account.getInstance().getAuthUID(pAppId);
    }


    @Override
    public boolean hasToken() {
        return Account.getInstance().hasToken();
    }


    @Override
    public String getRecryptString(String pSeed) {
        return Account.getInstance().getRecryptString(pSeed);
    }


    @Override
    public boolean hasAccount() {
        return Account.getInstance().hasAccount();
    }


    @Override
    public boolean checkRealName() {
        return Account.getInstance().checkRealName();
    }


    @Override
    public boolean hasZyEid() {
        return Account.getInstance().hasZyEid();
    }


    @Override
    public boolean hasAccountFirstLoad() {
        return Account.getInstance().hasAccountFirstLoad();
    }


    @Override
    public void logout() {
        Account.getInstance().logout();
    }


    @Override
    public void loadAccount() {
        // Loads using the application instance as context and null for the second argument.
        Account.getInstance().loadAccount(IreaderApplication.getInstance(), null);
    }

    @Override
    public Bundle transact(Bundle in, Callback callback) {
        // No transaction is handled: the result is null and the callback is never invoked.
        return null;
    }

    @Override
    public Object transactObject(int type, Object in, Callback callback) {
        // Returns null for every type and never invokes the callback.
        return null;
    }
}
