/*
 * Module resolved by ModuleManager for the name "main"; its implicit no-argument constructor
 * allows reflective creation, and each getBinder call builds a new MainBinder.
 */
package com.torbedor.iReader.module.driver.main;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;

import java.util.ArrayList;

public class MainModule implements IModule {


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
        // No dependencies are declared; callers receive null, not an empty list.
        return null;
    }

    public MainBinder createBinder() {
        return new MainBinder();
    }


    @Override
    public String getEnterName(String pUrl) {
        return null;
    }

}
