/*
 * Module resolved by ModuleManager for the name "account"; its implicit no-argument constructor
 * allows reflective creation, and every getBinder call builds a new AccountBinder.
 */
package com.torbedor.iReader.module.driver.account;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;

import java.util.ArrayList;

public class AccountModule implements IModule {


    @Override
    public IBinder getBinder() {
        return createBinder();
    }
    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

    @Override
    public ArrayList<String> dependency() {
        // No dependencies are declared; callers receive null rather than an empty list.
        return null;
    }

    public AccountBinder createBinder() {
        return new AccountBinder();
    }


    @Override
    public String getEnterName(String pUrl) {
        return null;
    }

}
