/*
 * Exposes NetBinder as a module. getBinder builds a new NetBinder on each call, so each caller
 * gets its own session map. The lifecycle hooks do nothing, and getEnterName and dependency both
 * return null.
 */
package com.torbedor.iReader.module.driver.net;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;

import java.util.ArrayList;

public class NetModule implements IModule {
    @Override
    public IBinder getBinder() {
        return createBinder();
    }

    public NetBinder createBinder() {
        return new NetBinder();
    }

    @Override
    public String getEnterName(String key) {
        return null;
    }

    @Override
    public void attach() {
    }

    @Override
    public ArrayList<String> dependency() {
        return null;
    }

    @Override
    public void dettach() {
    }

}
