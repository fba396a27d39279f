/*
 * Module contract that ties a typed binder to lifecycle hooks, an entry-name lookup and a
 * dependency list.
 */
package com.torbedor.iReader.module.idriver;

import java.util.ArrayList;

public interface IModule<T extends IBinder> {

    public T getBinder();

    public String getEnterName(String params);

    /**
     * 模块创建的时候通知 类似 application中的 onCreate
     */
    public void attach();

    /**
     * 模块销毁的时候通知
     */
    public void dettach();

    public ArrayList<String> dependency();
}
